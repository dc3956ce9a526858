/*
 * Installs itself as the process-wide default uncaught-exception handler. For each crash it builds
 * an "error" StatEvent and stores it in the error preferences under a timestamp key, then passes
 * the crash to the handler that was installed before it. A separate "errors" counter in the info
 * preferences rises by one for each stored record. init must run before any crash so the context
 * and the previous handler are set. getErrors, writeErrorsToSP and clearErrors let the upload code
 * read the stored records newest first, put back records that failed to send, and wipe the store
 * once the records are taken.
 */
package com.talderex.amonsul.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.talderex.amonsul.model.StatEvent;
import com.talderex.amonsul.util.ToolUtils;
import com.talderex.amonsul.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

    /**
     * Created when the class loads, so getInstance never returns null; the private constructor
     * keeps this the only instance.
     */
    private static CrashHandler INSTANCE = new CrashHandler();

    /**
     * Handler that was the default before init ran; uncaughtException forwards every crash to it
     * after recording, so the platform's normal crash handling still happens.
     */
    private Thread.UncaughtExceptionHandler mDefaultHandler;

    /**
     * Context for every preferences lookup; only init sets it, so the store and read methods
     * depend on init having been called.
     */
    private Context mContext;

    private CrashHandler() {
    }

    public static CrashHandler getInstance() {
        return INSTANCE;
    }

    /**
     * The current default is saved before this object replaces it; reversing the two steps would
     * capture this object as its own fallback, and forwarding would call back into itself.
     */
    public void init(Context ctx) {
        mContext = ctx;
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        // The record is stored with synchronous commits before the crash is handed on, because the
        // previous handler may end the process.
        handleException(e);
        mDefaultHandler.uncaughtException(t, e);
    }

    private void handleException(Throwable ex) {
        if (ex == null) {
            return;
        }
        // The text holds the crashing throwable's frames, a newline and tab, then the chain of
        // causes; it contains only frames, not the exception class or message.
        StringBuffer sb = new StringBuffer();
        if (ex.getStackTrace() != null) {
            sb.append(stackTraceToString(ex.getStackTrace()));
            sb.append("\n\t");
        }
        sb.append(getCauseTrace(ex));
        // Uses the same event shape as the other StatEvents, with name "error", the trace as extra
        // info and usage 1, so errors can share the event upload format.
        StatEvent event = StatEvent.setupEvent(mContext, "error", sb.toString(), 1);
        writetoSP(event);

        // The callback gets the same trace text, after the record is saved; with no callback set,
        // nothing more happens.
        if (mCallback != null)
            mCallback.onCrash(sb.toString());

    }

    /**
     * Recurses down getCause and prefixes each cause's frames with "Caused by: ". For example, A
     * caused by B caused by C gives B's frames, then C's frames, then the empty string that ends
     * the recursion.
     */
    private String getCauseTrace(Throwable e) {
        if (e.getCause() == null) {
            return "";
        } else {
            return "Caused by: " + stackTraceToString(e.getCause().getStackTrace()) + "\n\t" + getCauseTrace(e.getCause());
        }
    }

    /**
     * Each frame is followed by a newline and tab, so the result ends with that separator; an
     * empty array gives an empty string.
     */
    private String stackTraceToString(StackTraceElement[] stackTraces) {
        StringBuffer exception = new StringBuffer();
        for (StackTraceElement stackTraceElement : stackTraces) {
            exception.append(stackTraceElement.toString());
            exception.append("\n\t");
        }
        return exception.toString();
    }

    /**
     * The key is the event's timestamp, or the current time when that timestamp is 0, so getErrors
     * can parse every key as a long; two records with the same millisecond key overwrite each
     * other.
     */
    private void writetoSP(StatEvent event) {
        SharedPreferences sp = Utils.getErrorSharedPreferences(mContext);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(event.getTimeStamp() != 0 ? String.valueOf(event
                .getTimeStamp()) : String.valueOf(System.currentTimeMillis()),
                event.toJson(mContext, true).toString());
        // commit writes before returning, unlike apply, which matters when the process may end
        // right after the crash.
        editor.commit();

        SharedPreferences pro = Utils.getInfoSharedPreferences(mContext);
        int count = pro.getInt("errors", 0);
        count++;
        ToolUtils.debug("error count:" + count);
        pro.edit().putInt("errors", count).commit();
    }

    /**
     * Batch form of writetoSP, used to put back errors whose upload failed. All records go through
     * one editor and one commit, and the counter rises by the list size: 3 events on a count of 2
     * give 5. An empty list leaves the count unchanged.
     */
    public void writeErrorsToSP(List<StatEvent> events) {
        SharedPreferences sp = Utils.getErrorSharedPreferences(mContext);
        SharedPreferences.Editor editor = sp.edit();
        for (StatEvent event : events) {
            editor.putString(event.getTimeStamp() != 0 ? String.valueOf(event
                    .getTimeStamp()) : String.valueOf(System
                    .currentTimeMillis()), event.toJson(mContext, true).toString());
        }
        editor.commit();

        SharedPreferences pro = Utils.getInfoSharedPreferences(mContext);
        int count = pro.getInt("errors", 0);
        count += events.size();
        ToolUtils.debug("error count:" + count);
        pro.edit().putInt("errors", count).commit();
    }

    /**
     * Returns stored error records newest first, at most 100 of them, or null rather than an empty
     * list when the store has no keys.
     */
    public List<StatEvent> getErrors() {

        SharedPreferences sp = Utils.getErrorSharedPreferences(mContext);
        List<String> keys = new ArrayList<String>(sp.getAll().keySet());

        if (keys.size() > 0) {

            Collections.sort(keys, new Comparator<String>() {

                @Override
                public int compare(String lhs, String rhs) {
                    // Both keys are parsed as longs and larger values sort first: keys 1500 and
                    // 1700 come out as 1700, then 1500.
                    return Long.parseLong(lhs) >= Long.parseLong(rhs) ? -1 : 1;
                }
            });

            List<StatEvent> mErrors = new ArrayList<StatEvent>();

            // With more than 100 keys, only the 100 newest are kept.
            if (keys.size() > 100) {
                keys = keys.subList(0, 100);
            }

            for (String key : keys) {
                // A key whose value is null is skipped; each other value is parsed into a fresh
                // StatEvent.
                String eventstring = sp.getString(key, null);
                if (eventstring != null) {
                    StatEvent event = new StatEvent();
                    event.parseJson(eventstring);
                    mErrors.add(event);
                }
            }
            return mErrors;

        }
        return null;
    }

    /**
     * Wipes every error record and sets the counter to 0. The upload path calls this before
     * sending and puts records back through writeErrorsToSP if the send fails.
     */
    public void clearErrors() {
        SharedPreferences sp = Utils.getErrorSharedPreferences(mContext);
        sp.edit().clear().commit();

        SharedPreferences pro = Utils.getInfoSharedPreferences(mContext);
        pro.edit().putInt("errors", 0).commit();

    }

    /**
     * Optional listener, null until setCallback is called; handleException checks for null before
     * using it.
     */
    private CrashCallback mCallback;

    public void setCallback(CrashCallback callback) {
        this.mCallback = callback;
    }

    public interface CrashCallback {
        public void onCrash(String traceback);
    }

}
