package com.talderex.amonsul.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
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
     * @param paramContext 上下文
     * @param permission 权限
     * @return 如果有权限就返回ture否则返回false
     */
    public static boolean hasPermission(Context paramContext,String permission) {
        PackageManager packageManager = paramContext.getPackageManager();
        int i = packageManager.checkPermission(permission,
                paramContext.getPackageName());
        if (i != PackageManager.PERMISSION_GRANTED)
            return false;
        return true;
    }
    
    /**
     * 获取在AndroidManifest中配置的meta标签数据
     * @param paramContext 上下文
     * @param key 标签名称
     * @return 对应标签的内容
     */
    public static String getAppMetaData(Context paramContext,String key){
        // Returns null, not "", when the key is absent from meta-data, because Bundle.getString
        // gives null; "" is returned only on exception.
        String ret = "";
        try{
            PackageManager packageManager = paramContext.getPackageManager();
            ApplicationInfo appInfo = packageManager.getApplicationInfo(
                paramContext.getPackageName(), PackageManager.GET_META_DATA);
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
    public static String getAppName(Context paramContext){
        String ret = "";
        try{
            ret = paramContext.getPackageName();
        }catch(Exception e){
            e.printStackTrace();
        }
        return ret;
    }
    
    
    /**
     * 获取当前的网络类型
     * @param paramContext 上下文
     * @return 网络类型
     * <br/>0:获取失败
     * <br/>1:wifi
     * <br/>2:3g
     * <br/>3:2g
     * <br/>4:unknown
     */
    public static int getAppNetType(Context paramContext) {
        try {
            // Without the network-state permission the type is reported as 4 (unknown), not 0; 0
            // is returned only on exception.
            if (!ToolUtils.hasPermission(paramContext,
                    android.Manifest.permission.ACCESS_NETWORK_STATE))
                return 4;
            ConnectivityManager cm = (ConnectivityManager) paramContext
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            if (netInfo == null) {
                return 4;
            }
            // Type 1 is ConnectivityManager.TYPE_WIFI.
            if (netInfo.getType() == 1) {
                return 1;
            }
            int subtype = netInfo.getSubtype();

            // The subtype numbers are TelephonyManager NETWORK_TYPE values; any subtype not listed
            // here, including LTE, falls through to 4.
            if (subtype == 1 || subtype == 4 || subtype == 7 || subtype == 2) { // 2G:CDMA//1xRTT//GPRS//EDGE
                return 3;
            } else if (subtype == 5 || subtype == 6 || subtype == 3
                    || subtype == 8 || subtype == 10 || subtype == 15
                    || subtype == 9) {// 3G:EVDO//UMTS//HPSA//HSPA//HSUPA//EVDO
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
     * @param paramContext 上下文
     * @return 获取当前的网络
     */
    public static String getAppNet(Context paramContext) {
        try {
            if (!ToolUtils.hasPermission(paramContext,
                    android.Manifest.permission.ACCESS_NETWORK_STATE))
                return null;
            ConnectivityManager cm = (ConnectivityManager) paramContext
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            if (netInfo == null) {
                return null;
            }
            if (netInfo.getType() == 1) {
                return "wifi";
            }
            // For non-wifi networks this is the extra info, such as an APN name, which may be
            // null.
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
        // Starts true so that missing permission or an exception is treated as "network available"
        // and sending still goes ahead.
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
        // Seconds, not milliseconds, since the epoch, e.g. 1700000000123 ms gives "1700000000".
        return "" + System.currentTimeMillis() / 1000;
    }

    /**
     * 调试使用，发布版本不开放
     * @param str 调试字段
     */
    public static void debug(String str) {
        if (ToolUtils.debugable)
            Log.d("amonsul.debug", str);
    }

    /**
     * 创建文件
     * @param noteName 文件名称
     * @return 返回创建后的文件
     */
    public static final File createMobileStatFile(Context context,String noteName){
        File dir = ToolUtils.getMobileStatDir(context);
        File ret = new File(dir,noteName);
        // A failed createNewFile is only logged, so the returned File may not exist.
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
     * @param paramContext 上下文
     * @return 返回文件目录
     */
    public static File getFileDirectory(Context paramContext) {
        File fileDirFile = null;
        // External storage is used only with write permission and mounted media; otherwise, or if
        // the external directory cannot be made, it falls back to internal files.
        if (hasPermission(paramContext,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                && Environment.getExternalStorageState().equals(
                        Environment.MEDIA_MOUNTED)) {
            fileDirFile = getExternalDir(paramContext);
        }
        if (fileDirFile == null) {
            fileDirFile = paramContext.getFilesDir();
        }
        return fileDirFile;
    }
    
    private static File getExternalDir(Context paramContext) {
        File fileMStatExtDir = null;
        File localFile1 = new File(
                Environment.getExternalStorageDirectory(), "Android");
        File localFile2 = new File(localFile1, "data");
        File localFile3 = new File(localFile2, paramContext.getPackageName());
        // Path is <external>/Android/data/<package>/file.
        fileMStatExtDir = new File(localFile3, "file");
        if (!fileMStatExtDir.exists()) {
            if (!fileMStatExtDir.mkdirs())
                return null;
            try {
                // The .nomedia marker goes in the data directory, not in the package directory,
                // and is made only when the directory is first created.
                new File(localFile2, ".nomedia").createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return fileMStatExtDir;
    }
    
}
