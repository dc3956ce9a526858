/*
 * Opens the three private SharedPreferences files the SDK uses, each named with a fixed prefix
 * plus the package name. The class also writes the upload time and the cloud config into the info
 * file, and hashes strings to hex with SHA-1. EventUtils reads events and the file index from
 * these same files, so the names here must stay in step with it.
 */
package com.talderex.amonsul.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.talderex.amonsul.model.StatConfig;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Formatter;

/**
 * APP工具集合
 */
public class Utils {

    /**
     * 获取本地配置信息sp
     * @param context 程序上下文
     * @return 配置信息
     */
    public static final SharedPreferences getInfoSharedPreferences(
            Context context) {
        // For package p this is mobilestat_info_p; it holds file_index, last_upload and the saved
        // cloud config.
        return context.getSharedPreferences("mobilestat_info_"
                + context.getPackageName(), Context.MODE_PRIVATE);
    }
    
    /**
     * 获取事件sp
     * @param context 程序上下文
     * @return 事件信息
     */
    public static final SharedPreferences getEventSharedPreferences(
            Context context) {
        return context.getSharedPreferences("mobilestat_e_"
                + context.getPackageName(), Context.MODE_PRIVATE);
    }
    
    /**
     * 获取错误sp
     * @param context 程序上下文
     * @return 错误信息
     */
    public static final SharedPreferences getErrorSharedPreferences(
            Context context) {
        return context.getSharedPreferences("mobilestat_t_"
                + context.getPackageName(), Context.MODE_PRIVATE);
    }

    /**
     * 计算字符串的SHA-1摘要
     * @param md5string 输入字符串
     * @return 十六进制形式的摘要
     * @throws NoSuchAlgorithmException 抛出异常
     */
    public static final String getMD5String(String md5string)
            throws NoSuchAlgorithmException {
        // The 20-byte SHA-1 digest is printed as two lowercase hex digits per byte, giving 40
        // characters. A byte of -1 is printed as ff, because Formatter treats a Byte as unsigned
        // for %x. The input is encoded with the platform default charset.
        MessageDigest localMessageDigest = MessageDigest.getInstance("SHA-1");
        byte[] arrayOfByte = localMessageDigest.digest(md5string.getBytes());
        Formatter localFormatter = new Formatter();
        for (byte b : arrayOfByte) {
            localFormatter.format("%02x", new Object[] { Byte.valueOf(b) });
        }
        String str = localFormatter.toString();
        return str;
    }

    /**
     * 更新最后上传时间
     * @param context 程序上下文
     */
    public static void updateLastUploadTime(Context context) {
        SharedPreferences preferences = Utils.getInfoSharedPreferences(context);
        // Stores wall-clock milliseconds under last_upload; commit writes synchronously.
        preferences.edit()
                .putLong("last_upload",
                        System.currentTimeMillis()).commit();
    }

    
    /**
     * 保存最近的云端配置
     * @param context 程序上下文
     * @param config 云端配置
     */
    public static void saveStatConfig(Context context,StatConfig config){
        SharedPreferences sp = Utils.getInfoSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        // All three values are written through one editor and committed together; a null config
        // throws here before anything is saved.
        editor.putBoolean("stat_available", config.isAvailable());
        editor.putInt("max_event_count", config.getNumLimit());
        editor.putLong("max_upload_time", config.getTimeLimit());
        editor.commit();
    }
    
}
