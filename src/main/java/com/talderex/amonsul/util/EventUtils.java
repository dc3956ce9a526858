/*
 * Moves stat data between SharedPreferences, JSON and files in the MobileStat directory. Events
 * are read from the event SharedPreferences as entries mapping an id to a JSON string, and are
 * turned into StatEvent objects or raw JSON arrays. Event lists are converted to JSON arrays, and
 * getEventsBytes wraps app info, device info and events into a logs envelope ready for upload. The
 * file helpers write, read and delete named files under ToolUtils.getMobileStatDir, and
 * deleteFileByPath also removes the name from the file_index string in the info preferences.
 */
package com.talderex.amonsul.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.talderex.amonsul.constant.AppInfo;
import com.talderex.amonsul.constant.DeviceInfo;
import com.talderex.amonsul.model.StatEvent;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 事件数据处理方法集合
 */
public class EventUtils {

    
    /**
     * 获取SP中保存的所有Events
     * @param context 程序上下文
     * @return 返回事件集合
     */
    public static ArrayList<StatEvent> getAllEventsInSP(Context context){
        // Each entry's key becomes the event id and its value must be a JSON string. An entry
        // whose value is not a String, or that fails to parse, is skipped, so the result can be
        // shorter than the preference map. The order follows the map's iteration, which is not
        // guaranteed.
        ArrayList<StatEvent> events = new ArrayList<StatEvent>();
        SharedPreferences sp = Utils.getEventSharedPreferences(context);
        Map<String,?> eventMap = sp.getAll();
        for(String key : eventMap.keySet()){
            try{
                StatEvent event = new StatEvent();
                event.setId(key);
                event.parseJson((String)eventMap.get(key));
                events.add(event);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        return events;
    }
    
    

  

    /**
     * 从sharepreferences读取所有消息到json对象的数组
     * 
     * @param context 程序上下文
     */
    public static JSONArray getJsonArrayFromSP(Context context) {
        SharedPreferences sp = Utils.getEventSharedPreferences(context);
        Map<String, ?> eventMap = sp.getAll();
        JSONArray jsonArray = new JSONArray();
        // Convert them to JSON object
        for (String key : eventMap.keySet()) {
            try {
                // Values are turned into text first, so a non-String value is kept only if its
                // text parses as a JSON object. Unparseable entries are dropped, and the keys are
                // not stored in the array.
                jsonArray.put(new JSONObject(eventMap.get(key).toString()));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jsonArray;
    }
    
    /**
     * 把StatEvent 数据列表转换成JSONArray
     * @param context 程序上下文
     * @param eventList 数据集
     * @return 返回JSONArray的数据
     */
    public static JSONArray arrayEventToJsonArray(Context context, List<StatEvent> eventList){
        // Returns null both for a null list and for an empty one, because the array is created
        // only when the first element is added.
        if(eventList == null){
            return null;
        }
        JSONArray jArr = null;
        try{
            int nCount = eventList.size();
            for (int nIndex = 0; nIndex < nCount; nIndex++) {
                StatEvent evt = eventList.get(nIndex);
                JSONObject evtJson = evt.toJson(context, false);
                if (jArr == null) {
                    jArr = new JSONArray();
                }
                // The index-based put keeps list positions. If a JSONException is raised, the loop
                // stops and the elements already added are returned; a throw on the third of five
                // events gives a two-element array.
                jArr.put(nIndex, evtJson);
            }
        }catch(JSONException ex){
            //do nothing
        }
        return jArr;
    }

    /**
     * 将输入的字符串message写入文件filename
     * @param filename 文件名称
     * @param message 文件内容
     */
    public static void writeFileData(Context context, String filename,
            String message) {
        try {
            // createMobileStatFile makes sure the directory and the file exist before writing. Any
            // failure is printed and ignored, so callers get no signal.
            String file = ToolUtils.createMobileStatFile(context, filename)
                    .getAbsolutePath();
            ToolUtils.debug("write file:" + file);
            // FileWriter truncates, so this replaces any existing content; the stream is closed
            // also if write throws.
            BufferedWriter out = new BufferedWriter(new FileWriter(file));
            try {
                out.write(message);
                out.flush();
            } finally {
                out.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 将输入的数据message写入文件filename
     * @param filename 文件名称
     * @param message 文件内容
     */
    public static void writeFileData(Context context, String filename,
            byte[] message) {
        try {
            String file = ToolUtils.createMobileStatFile(context, filename)
                    .getAbsolutePath();
            ToolUtils.debug("write file:" + file);
            // FileOutputStream truncates as well, so this overload also replaces the file's
            // content; closing in finally releases the stream even when write fails.
            BufferedOutputStream out = new BufferedOutputStream(
                    new FileOutputStream(file));
            try {
                out.write(message);
                out.flush();
            } finally {
                out.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 读取SD卡中文本文件
     * @param file 文件名称
     * @return 返回数据
     */
    public static byte[] readFileSdcard(Context context, String file) {
        byte[] ret = null;
        try {
            BufferedReader reader = new BufferedReader(new FileReader(
                    ToolUtils.createMobileStatFile(context, file)));
            StringBuilder fileData = new StringBuilder();
            char[] buf = new char[1024];
            int numRead = 0;
            try {
                while ((numRead = reader.read(buf)) != -1) {
                    String readData = String.valueOf(buf, 0, numRead);
                    fileData.append(readData);
                }
            } finally {
                reader.close();
            }
            ret = fileData.toString().getBytes();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    
    /**
     * 读取本地文件
     * @param context 程序上下文
     * @param filename 文件路径
     * @return 返回文件内容，或者为空
     */
    public static byte[] loadLocalFile(Context context, String filename) {
        // Gives the same result as readFileSdcard, including an empty array for a missing file.
        return EventUtils.readFileSdcard(context, filename);
    }

    /**
     * 从sp中移除.
     * 
     * @param context 上下文
     * @param filename 文件名
     */
    private static void deleteFilePreference(Context context, String filename) {
        SharedPreferences spf = Utils.getInfoSharedPreferences(context);
        String arr = spf.getString("file_index", "");
        if (arr != null) {
            // file_index holds names that each end in #, so removing the name plus # drops one
            // entry; dat_1.dat#dat_2.dat# without dat_1.dat becomes dat_2.dat#.
            arr = arr.replaceAll(filename + "#", "");
        }
        spf.edit().putString("file_index", arr).commit();
        EventUtils.deleteFile(context, filename);
    }

    /**
     * 删除上下文目录下的文件.
     * 
     * @param context 上下文
     * @param filename 文件名
     */
    private static void deleteFile(Context context, String filename) {
        try {
            // getMobileStatFile only builds the path and does not create the file. The result of
            // delete is ignored, so a failed delete is silent.
            File f = ToolUtils.getMobileStatFile(context, filename);
            if (f.exists()) {
                f.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 判断文件是否存在
     * 
     * @param context 上下文
     * @param filePath 文件名
     * @return 存在（true），不存在（false）.
     */
    public static boolean isFileExists(Context context, String filePath) {
        // Uses getMobileStatFile rather than createMobileStatFile, so checking for a file does not
        // create it.
        File f = ToolUtils.getMobileStatFile(context, filePath);
        return f.exists();
    }


    /**
     * 生成数据文件路径
     * @return 返回生成的数据路径
     */
    public static String generateFilePath() {
        // The name comes from the current time in milliseconds, giving for example
        // dat_1700000000000.dat. Two calls in the same millisecond return the same name. It is a
        // bare file name that must be resolved under the MobileStat directory.
        String stufix = "dat_"
                + String.valueOf(System.currentTimeMillis()) + ".dat";
        return stufix;
    }

    /**
     * 根据文件路径，删除sp配置和数据文件.
     * 
     * @param context 上下文
     * @param path 文件路径
     */
    public static void deleteFileByPath(Context context, String path) {
        // remove file path infomation which saved in sharepreference
        EventUtils.deleteFilePreference(context, path);
        // remove file from directory
        EventUtils.deleteFile(context, path);
    }

    /**
     * 
     * @param events 设备事件
     * @return 返回数据二进制形式
     */
    public static byte[] getEventsBytes(Context context, JSONObject events){
        try{
            // Builds an object whose logs key holds a one-element array; that single element
            // carries ai for app info, di for device info and ets for the given events. Returns
            // null if any put fails.
            JSONObject json = new JSONObject();
            //app
            json.put("ai", AppInfo.toJson(context));
            //device
            json.put("di",DeviceInfo.toJson(context));
            //events
            json.put("ets", events);
            JSONObject j = new JSONObject();
            //put
            JSONArray json1 = new JSONArray();
            json1.put(json);
            j.put("logs", json1);
            return j.toString().getBytes();
        }catch(JSONException e){
            e.printStackTrace();
        }

        return null;
    }
    
    
    /**
     * 
     * @param appInfo 应用信息
     * @param events 设备事件
     * @return 返回数据二进制形式
     */
    public static byte[] getEventsBytes(Context context, JSONArray events,JSONObject appInfo){
        try{
            // Builds the same envelope as the other overload, but app info comes from the caller
            // instead of AppInfo.toJson, and the events are an array. The JSON text is also logged
            // when debugging is on.
            JSONObject json = new JSONObject();
            //app
            json.put("ai", appInfo);
            //device
            json.put("di",DeviceInfo.toJson(context));
            //events
            json.put("ets", events);
            JSONObject j = new JSONObject();
            //put
            JSONArray json1 = new JSONArray();
            json1.put(json);
            j.put("logs", json1);
            ToolUtils.debug(j.toString());
            return j.toString().getBytes();
        }catch(JSONException e){
            e.printStackTrace();
        }
        return null;
    }

}
