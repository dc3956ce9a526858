/*
 * Keeps analytics events in local storage in two tiers. Single events go into the event
 * preferences keyed by event id, with a running count under "currentcount". Batches are flushed to
 * files whose paths are appended to a "#"-terminated "file_index" string in the info preferences.
 * A flush writes the file, records its path, then clears the event preferences and resets the
 * count to zero. The index is read back as a path list in append order, which drives sending,
 * deleting and trimming of cached files. Most methods are synchronized on the handler instance.
 */
package com.talderex.amonsul.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.talderex.amonsul.constant.AppInfo;
import com.talderex.amonsul.constant.DeviceInfo;
import com.talderex.amonsul.model.StatEvent;
import com.talderex.amonsul.util.EventUtils;
import com.talderex.amonsul.util.ToolUtils;
import com.talderex.amonsul.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MobileStatEventHandler {

    /**
     * Stores the event, then raises the count. The count is tracked separately, so an event whose
     * id is already stored replaces the old value but still adds one.
     */
    public synchronized void saveEvent(Context context, StatEvent statEvent) {
        // write event to SP
        writeEvent(context, statEvent);
        // write event count in SP
        increaseEventCount(context);
    }

    /**
     * Order matters: write the file, append its path to the index, and only then clear the stored
     * events and the count. The path is appended even when nothing was written, for example for a
     * null list or after a JSONException.
     */
    public synchronized void writeEvents2File(Context context,
                                              ArrayList<StatEvent> events) {
        String filePath = EventUtils.generateFilePath();
        this.writeEvent2File(context, events, filePath);
        // write local filepath in SP
        this.saveFilesInSP(context, filePath);
        // reset eventSP and countSP
        this.resetEventSP(context);

    }

    /**
     * Same flush sequence for a payload that is already serialized, as used when an upload of
     * stored events fails.
     */
    public synchronized void writeEvents2File(Context context, byte[] events) {
        String filePath = EventUtils.generateFilePath();
        this.writeEvent2File(context, events, filePath);
        // write local filepath in SP
        this.saveFilesInSP(context, filePath);
        // reset eventSP and countSP
        this.resetEventSP(context);
    }

    /**
     * Keyed by event id, so an event with an id that is already stored replaces the earlier entry;
     * commit writes synchronously.
     */
    private synchronized void writeEvent(Context context, StatEvent statEvent) {
        String data = statEvent.toJson(context, true).toString();
        ToolUtils.debug("write event =" + data);
        SharedPreferences sp = Utils.getEventSharedPreferences(context);
        sp.edit().putString(statEvent.getId(), data).commit();
    }

    /**
     * Read, add one, write. Because the method is synchronized, two calls on the same handler
     * cannot read the same count.
     */
    private synchronized void increaseEventCount(Context context) {
        int num = numberOfEventsInSP(context);
        num++;
        this.writeEventCountSP(context, num);
    }

    /**
     * App info goes under "ai", device info under "di" and the events under "ets" in one object.
     * That object becomes the only element of a "logs" array in the outer object:
     * {"logs":[{"ai":…,"di":…,"ets":[…]}]}. On a JSONException the error is printed and no file is
     * written.
     */
    private void writeEvent2File(Context context, ArrayList<StatEvent> events,
                                 String filename) {
        JSONObject json = new JSONObject();
        try {
            if (events != null) {

                json.put("ai", AppInfo.toJson(context));
                json.put("di", DeviceInfo.toJson(context));
                json.put("ets", EventUtils.arrayEventToJsonArray(context, events));
                JSONObject result = new JSONObject();
                JSONArray array = new JSONArray();
                array.put(json);
                result.put("logs", array);
                String data = result.toString();
                EventUtils.writeFileData(context, filename, data);

            }
        } catch (JSONException e) {
            e.printStackTrace();
            ToolUtils.debug("error");
        }
    }

    /**
     * The bytes are written unchanged; a null array writes nothing.
     */
    private void writeEvent2File(Context context, byte[] events, String filename) {
        JSONObject json = new JSONObject();
        if (events != null) {
            EventUtils.writeFileData(context, filename, events);

        }
    }

    /**
     * Overwrites the stored count directly with whatever value the caller passes.
     */
    public synchronized void writeEventCountSP(Context context, int num) {
        SharedPreferences spf = Utils.getInfoSharedPreferences(context);
        spf.edit().putInt("currentcount", num).commit();
    }

    /**
     * Deletes each indexed file; the "file_index" string is left as it is.
     */
    public synchronized void resetLocalFiles(Context context) {
        ArrayList<String> arrays = this.arrayOfLocalFilePath(context);
        if (arrays != null) {
            for (String path : arrays) {
                EventUtils.deleteFileByPath(context, path);
            }
        }
    }

    /**
     * Keeps only the newest 20 indexed files; if none are indexed,
     * removes everything in the stat directory.
     */
    public synchronized void fixFiles(Context context) {

        ArrayList<String> filepaths = this.arrayOfLocalFilePath(context);
        File[] files = null;
        File statdir = ToolUtils.getMobileStatDir(context);
        // When the stat directory is null, files stays null and the fallback branch below deletes
        // nothing.
        if (statdir != null) {
            files = statdir.listFiles();
        }
        if (filepaths != null && filepaths.size() > 0) {
            // The subList is taken from the oldest-first index. With more than 20 paths it removes
            // the oldest, for example 25 paths delete the first 5; with 20 or fewer it removes
            // none. The "file_index" string is not updated here.
            List<String> subarray = filepaths.subList(0, Math.max(0, filepaths.size() - 20));
            for (String path : subarray) {
                this.deleteLocalFiles(context, path);
            }
        } else {
            // Reached when the index is missing or empty. Every entry in the directory listing is
            // deleted, whether or not it was ever indexed.
            if (files != null) {
                for (File file : files) {
                    file.delete();
                }
            }
        }
    }

    /**
     * Exceptions from deletion are printed and swallowed, so one failing path does not stop a loop
     * that deletes several files.
     */
    public synchronized void deleteLocalFiles(Context context, String filepath) {
        try {
            EventUtils.deleteFileByPath(context, filepath);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears every stored event and sets "currentcount" to 0, using two separate commits on the
     * two preference stores.
     */
    public void resetEventSP(Context context) {
        SharedPreferences spf = Utils.getEventSharedPreferences(context);
        spf.edit().clear().commit();

        SharedPreferences pro = Utils.getInfoSharedPreferences(context);
        pro.edit().putInt("currentcount", 0).commit();

    }

    /**
     * Appends the path followed by a "#" terminator: an index "a#" with a new path "b" becomes
     * "a#b#". Paths must therefore not contain "#", or they split into pieces when read back.
     */
    private synchronized void saveFilesInSP(Context context, String filename) {
        SharedPreferences spf = Utils.getInfoSharedPreferences(context);
        String arr = spf.getString("file_index", "");
        arr += filename + "#";
        spf.edit().putString("file_index", arr).commit();
    }

    /**
     * Counts the pieces after splitting on "#". Java's split drops trailing empty strings, so
     * "a#b#" counts 2, while "a##b#" counts 3 because the empty middle piece stays. An absent or
     * empty index counts 0.
     */
    public int numberOfLocalFiles(Context context) {
        SharedPreferences spf = Utils.getInfoSharedPreferences(context);
        String arr = spf.getString("file_index", "");
        int nCount = 0;
        if (arr != null && !arr.equals("")) {
            try {
                String splits[] = arr.split("#");
                if (splits != null) {
                    nCount = splits.length;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return nCount;
    }

    /**
     * Returns paths in append order, oldest first, and drops empty pieces: "a##b#" gives [a, b].
     * Returns null, not an empty list, when the index is absent or empty.
     */
    public ArrayList<String> arrayOfLocalFilePath(Context context) {
        SharedPreferences spf = Utils.getInfoSharedPreferences(context);
        String arr = spf.getString("file_index", null);
        ArrayList<String> ret = null;
        if (arr != null && !arr.equals("")) {
            try {
                String splits[] = arr.split("#");
                if (splits != null) {
                    int nCount = splits.length;
                    for (int i = 0; i < nCount; i++) {
                        if (ret == null) {
                            ret = new ArrayList<String>();
                        }
                        if (!splits[i].equals("")) {
                            ret.add(splits[i]);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * Reads the counter in the info store, not the number of keys in the event store; it is 0 when
     * the counter was never written.
     */
    public int numberOfEventsInSP(Context context) {
        int num = 0;
        SharedPreferences spf = Utils.getInfoSharedPreferences(context);
        num = spf.getInt("currentcount", 0);
        return num;
    }
}
