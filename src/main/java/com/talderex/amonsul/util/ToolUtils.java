/*
 * Groups static helpers for permissions, manifest metadata, network state, debug logging and the
 * storage directory on the device. Storage is resolved in a chain. getFileDirectory picks
 * app-specific external storage when it is writable and otherwise falls back to internal files.
 * getMobileStatDir then adds an amonsul subfolder, and getMobileStatFile or createMobileStatFile
 * picks a named file inside it; EventUtils resolves its files through this chain. The debugable
 * flag is shared global state that turns debug output on for every caller.
 */
package com.talderex.amonsul.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * 工具类
 */
public class ToolUtils {

    //默认是不打开调试模式的
    public static boolean debugable = false;
    
    /**
     * 判断是否拥有指定权限
     * @param context 上下文
     * @param permission 权限
     * @return 如果有权限就返回ture否则返回false
     */
    public static boolean hasPermission(Context context,String permission) {
        // Checks whether the app's own package holds the permission, as reported by
        // PackageManager.
        PackageManager packageManager = context.getPackageManager();
        int i = packageManager.checkPermission(permission,
                context.getPackageName());
        if (i != PackageManager.PERMISSION_GRANTED)
            return false;
        return true;
    }
    
    /**
     * 获取在AndroidManifest中配置的meta标签数据
     * @param context 上下文
     * @param key 标签名称
     * @return 对应标签的内容
     */
    public static String getAppMetaData(Context context,String key){
        String ret = "";
        try{
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo appInfo = packageManager.getApplicationInfo(
                context.getPackageName(), PackageManager.GET_META_DATA);
            // The result is the stored value, null when the key is absent, or an empty string when
            // the manifest has no metadata at all, because the null metaData throws and the
            // exception is caught.
            ret = appInfo.metaData.getString(key);
        }catch(Exception e){
            e.printStackTrace();
        }
        return ret;
    }
    
    
    
    /**
     * 获取app的name
     * @return APP的name
     */
    public static String getAppName(Context context){
        String ret = "";
        try{
            ret = context.getPackageName();
        }catch(Exception e){
            e.printStackTrace();
        }
        return ret;
    }
    
    
    /**
     * 获取当前的网络类型
     * @param context 上下文
     * @return 网络类型
     * <br/>0:获取失败
     * <br/>1:wifi
     * <br/>2:3g
     * <br/>3:2g
     * <br/>4:unknown
     */
    public static int getAppNetType(Context context) {
        try {
            // Without ACCESS_NETWORK_STATE the type is reported as 4 (unknown), the same as with
            // no active network; 0 comes back only from an exception.
            if (!ToolUtils.hasPermission(context,
                    android.Manifest.permission.ACCESS_NETWORK_STATE))
                return 4;
            ConnectivityManager cm = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            if (netInfo == null) {
                return 4;
            }
            if (netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                return 1;
            }
            // After the Wi-Fi check, the subtype decides the class; NETWORK_TYPE_EDGE gives 3 and
            // NETWORK_TYPE_HSDPA gives 2.
            int subtype = netInfo.getSubtype();

            // Any subtype not listed here, including LTE, falls through to 4.
            if (subtype == TelephonyManager.NETWORK_TYPE_GPRS
                    || subtype == TelephonyManager.NETWORK_TYPE_CDMA
                    || subtype == TelephonyManager.NETWORK_TYPE_1xRTT
                    || subtype == TelephonyManager.NETWORK_TYPE_EDGE) { // 2G
                return 3;
            } else if (subtype == TelephonyManager.NETWORK_TYPE_EVDO_0
                    || subtype == TelephonyManager.NETWORK_TYPE_EVDO_A
                    || subtype == TelephonyManager.NETWORK_TYPE_UMTS
                    || subtype == TelephonyManager.NETWORK_TYPE_HSDPA
                    || subtype == TelephonyManager.NETWORK_TYPE_HSPA
                    || subtype == TelephonyManager.NETWORK_TYPE_HSPAP
                    || subtype == TelephonyManager.NETWORK_TYPE_HSUPA) { // 3G
                return 2;

            }
            return 4;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * 
     * @param context 上下文
     * @return 获取当前的网络
     */
    public static String getAppNet(Context context) {
        try {
            // Returns null without the permission or without an active network, and wifi for
            // Wi-Fi. Otherwise it returns whatever extra info the NetworkInfo carries, which may
            // also be null.
            if (!ToolUtils.hasPermission(context,
                    android.Manifest.permission.ACCESS_NETWORK_STATE))
                return null;
            ConnectivityManager cm = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            if (netInfo == null) {
                return null;
            }
            if (netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                return "wifi";
            }
            return netInfo.getExtraInfo();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    
    /**
     * 判断当前是否有网络可用
     * @param context APP上下文
     * @return returns true when connected
     */
    public static final boolean isNetworkAvailable(Context context) {
        // Starts as true, so a missing ACCESS_NETWORK_STATE permission or an exception reports the
        // network as available; only a missing or unavailable active network returns false.
        boolean status = true;
        try {
            if (!ToolUtils.hasPermission(context,
                    android.Manifest.permission.ACCESS_NETWORK_STATE))
                return status;
            ConnectivityManager cm = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info == null || !info.isAvailable()) {
                status = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return status;
    }

    /**
     * 获取时间戳
     * @return 返回时间戳
     */
    public static String getLocalTimeStamp() {
        // Milliseconds are divided by 1000 with integer division, so 1700000123456 becomes the
        // string 1700000123.
        return "" + System.currentTimeMillis() / 1000;
    }

    /**
     * 调试使用，发布版本不开放
     * @param str 调试字段
     */
    public static void debug(String str) {
        // Logs under the tag amonsul.debug only when the shared debugable flag is true.
        if (ToolUtils.debugable)
            Log.d("amonsul.debug", str);
    }

    /**
     * 创建文件
     * @param noteName 文件名称
     * @return 返回创建后的文件
     */
    public static final File createMobileStatFile(Context context,String noteName){
        // Creates the directory and the file when they are missing. A failed creation is printed
        // and the File is still returned, so callers may get a path that does not exist.
        File dir = ToolUtils.getMobileStatDir(context);
        File ret = new File(dir,noteName);
        if(!ret.exists()){
            try {
                ret.createNewFile();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return ret;
    }
    
    /**
     * 根据文件名称，获取存储在本地的文件
     * @param context 上下文
     * @param noteName 文件名称
     * @return 存储在本地的文件
     */
    public static final File getMobileStatFile(Context context,String noteName){
        File dir = ToolUtils.getMobileStatDir(context);
        // Only builds the path and, unlike createMobileStatFile, never creates the file; the only
        // side effect is the directory creation in getMobileStatDir.
        File ret = new File(dir,noteName);
        return ret;
    }
    
    /**
     * 获取MobileStat在手机中存储的路径的根目录
     * @param context APP上下文
     * @return 存储的路径
     */
    public static final File getMobileStatDir(Context context){
        File fileDirFile = ToolUtils.getFileDirectory(context);
        // Resolves to an amonsul subfolder of getFileDirectory. The result of mkdirs is not
        // checked, so the directory may still be missing if creation fails.
        File ret = new File(fileDirFile,"amonsul");
        if(!ret.exists()){
            try {
                ret.mkdirs();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return ret;
    }
    

  
    
    /**
     * 获取文件目录
     * @param context 上下文
     * @return 返回文件目录
     */
    public static File getFileDirectory(Context context) {
        File fileDirFile = null;
        // External storage is used only when WRITE_EXTERNAL_STORAGE is granted and the card is
        // mounted; if getExternalDir returns null, the internal files directory is used instead.
        if (hasPermission(context,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                && Environment.getExternalStorageState().equals(
                        Environment.MEDIA_MOUNTED)) {
            fileDirFile = getExternalDir(context);
        }
        if (fileDirFile == null) {
            fileDirFile = context.getFilesDir();
        }
        return fileDirFile;
    }
    
    private static File getExternalDir(Context context) {
        File fileMStatExtDir = null;
        // Builds the Android, data, package name and file folders on external storage; for package
        // p the path ends in Android/data/p/file.
        File androidDir = new File(
                Environment.getExternalStorageDirectory(), "Android");
        File dataDir = new File(androidDir, "data");
        File packageDir = new File(dataDir, context.getPackageName());
        fileMStatExtDir = new File(packageDir, "file");
        if (!fileMStatExtDir.exists()) {
            // Returning null when the folders cannot be made lets getFileDirectory fall back to
            // internal storage.
            if (!fileMStatExtDir.mkdirs())
                return null;
            try {
                // The .nomedia marker goes into the data folder, the parent of the package folder,
                // and is written only on the call that first creates the folders.
                new File(dataDir, ".nomedia").createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return fileMStatExtDir;
    }
    
}
