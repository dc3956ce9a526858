/*
 * Entry point of the statistics library. Lifecycle callbacks and custom events become StatEvents,
 * which dispatchEvent either sends at once on a one-thread request pool or stores through the
 * event handler. Stored events, crash records and cached files are uploaded in batches when a
 * count limit or a calendar-day change is reached, or when the app version changes. A failed
 * upload falls back to local storage: events go into a cached file and errors go back into the
 * crash store. A StatConfig, loaded from preferences and replaced by a remotely fetched one, gates
 * all sending; the first onCreate or onResume requests it.
 */
package com.talderex.amonsul.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;

import com.talderex.amonsul.constant.AppInfo;
import com.talderex.amonsul.model.StatConfig;
import com.talderex.amonsul.model.StatEvent;
import com.talderex.amonsul.util.EventUtils;
import com.talderex.amonsul.util.ToolUtils;
import com.talderex.amonsul.util.Utils;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Public methods run on the caller's thread and queue network work. statConfig, first and the
 * preference stores are shared between that thread and the pool workers.
 */
public class MobileStatImp {

    /**
     * 事件发生接口类 singleton
     */
    public static MobileStatImp instance = null;
    /* strategy config 仅在线 or 本地进行统计 */
    private int statStrategy = 2;
    /**
     * 用于处理本地事件
     */
    private MobileStatEventHandler mEventHandler;
    /**
     * 用于处理网络请求
     */
    private MobileStatRequest mRequest;
    /**
     * Active configuration. requestConfig replaces it as a whole on the request thread, and the
     * send tasks on both pools read it.
     */
    private StatConfig statConfig;
    /**
     * 是否已请求过云控配置
     */
    private boolean first = false;
    private String apiKey;
    private String appName;

    /**
     * Loads the stored config, builds the two pools and the helpers, then installs the crash
     * handler, whose init keeps the previous default handler for forwarding.
     */
    private MobileStatImp(Context context) {
        statConfig = new StatConfig();
        initConfig(context);

        // One worker per pool, so tasks on each pool run one at a time in submission order. This
        // keeps the config request ahead of any sends queued after it on the same pool.
        requestThreadPool = (ThreadPoolExecutor) Executors
                .newFixedThreadPool(1);

        errorThreadPool = (ThreadPoolExecutor) Executors
                .newFixedThreadPool(1);

        mRequest = new MobileStatRequest(context);
        mEventHandler = new MobileStatEventHandler();

        CrashHandler.getInstance().init(context);
        Thread.setDefaultUncaughtExceptionHandler(CrashHandler.getInstance());

    }

    /**
     * Lazily creates the single instance from the first context passed in; later calls ignore
     * their context argument.
     */
    public static MobileStatImp getInstance(Context context) {
        if (instance == null) {
            instance = new MobileStatImp(context);
        }
        return instance;
    }

    /**
     * 初始化函数 当应用的version name发生变化时，执行如下动作
     * 1、发送所有的本地事件至服务请求 2、记录新的appInfo& version 至sharedpreference中
     * 该函数的执行将在oncreate中执行
     */
    private void init(Context context) {

        try {
            SharedPreferences sharedPreferences = Utils
                    .getInfoSharedPreferences(context);
            String appVersion = sharedPreferences.getString("last_version",
                    null);

            // A missing "last_version" counts as a change, so the first start with an empty store
            // also flushes; when the stored name equals the current one, the whole block is
            // skipped.
            if (appVersion == null
                    || !appVersion.equals(AppInfo.getAppVersionName(context))) {

                // The app info saved under the previous version labels the flushed events. If it
                // is absent or cannot be parsed, it stays null and the send tasks use the current
                // app info.
                String appInfoStr = sharedPreferences.getString(
                        "last_app_info", null);
                JSONObject appInfo = null;
                if (appInfoStr != null) {
                    try {
                        appInfo = new JSONObject(appInfoStr);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if (appInfo != null)
                    ToolUtils.debug("AI=" + appInfo.toString());

                /**
                 * 发送版本更新前，所有的本地事件、本地缓存文件
                 */
                sendAllLocalEvents(context, appInfo);

                //Save new appInfo & appVersion
                ToolUtils.debug("appVersion="
                        + AppInfo.getAppVersionName(context));
                ToolUtils.debug("appInfo="
                        + AppInfo.toJson(context).toString());

                // The new version and app info are saved right after the flush is queued; the
                // uploads themselves finish later on the pools.
                SharedPreferences.Editor edit = sharedPreferences.edit();
                edit.putString("last_version",
                        AppInfo.getAppVersionName(context));
                edit.putString("last_app_info",
                        AppInfo.toJson(context).toString());
                edit.commit();
            }
        } catch (Exception e) {
            // Any exception is printed and swallowed, so the caller's startup continues.
            e.printStackTrace();
            ToolUtils.debug("error");
        }
    }

    /**
     * 初始化统计参数
     */
    public void initConfig(Context context) {
        SharedPreferences sharedPreferences = Utils.getInfoSharedPreferences(context);
        // Defaults when nothing is stored: a limit of 500 events, a time limit of 24*60*60 =
        // 86400, and sending enabled.
        statConfig.setNumLimit(sharedPreferences.getInt("max_event_count", 500));
        statConfig.setTimeLimit(sharedPreferences.getLong("max_upload_time", 24 * 60 * 60));
        statConfig.setAvailable(sharedPreferences.getBoolean("stat_available", true));
    }

    /**
     * Called on Activity Foreground
     *
     * @param context
     */
    public void onResume(final Context context) {
        try {
            if (context == null)
                return;

            // Only the first lifecycle call requests the config, because requestConfig sets first
            // before queuing its task.
            if (!first) {
                requestConfig(context);
            }

            // dispatchEvent never starts a batch send for an event named "resume"; other names can
            // start one.
            StatEvent evt = StatEvent.setupEvent(context, "resume", "", 1);
            dispatchEvent(context, evt);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onPause(final Context context) {
        try {
            if (context == null)
                return;
            StatEvent evt = StatEvent.setupEvent(context, "pause", "", 1);
            dispatchEvent(context, evt);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onCreate(final Context context) {
        if (context == null)
            return;
        ToolUtils.debug("on Create, is first" + first);
        try {
            if (!first) {
                requestConfig(context);
                // init is skipped when onResume ran first, because first is already true by then.
                init(context);//init & send updated appinfo & local events
            }
            StatEvent evt = StatEvent.setupEvent(context, "onLaunch", "", 1);
            ToolUtils.debug("init " + evt.toString());
            dispatchEvent(context, evt);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onEvent(final Context context, final String eventid,
                        final String extinfo, final int usage) {
        try {
            if (context == null)
                return;
            StatEvent evt = StatEvent.setupEvent(context, eventid, extinfo, usage);
            dispatchEvent(context, evt);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onEventBegin(final Context context, final String eventid,
                             final String extinfo) {
        // Unlike onEvent, this has no try/catch, so an exception from building or dispatching the
        // event reaches the caller.
        if (context == null)
            return;
        StatEvent evt = StatEvent.setupBeginEvent(context, eventid, extinfo, 1);
        dispatchEvent(context, evt);

    }

    public void onEventEnd(final Context context, final String eventid,
                           final String extinfo) {
        if (context == null)
            return;
        StatEvent evt = StatEvent.setupEndEvent(context, eventid, extinfo, 1);
        dispatchEvent(context, evt);
    }

    /**
     * The last-upload time is stamped before anything is queued, so isTimeToSend stays false for
     * the rest of that day even if every upload fails. Events, errors and files are handed to the
     * pools, and this method returns without waiting for them.
     */
    public synchronized void sendAllLocalEvents(Context context,
                                                JSONObject appInfo) {
        //更新最后一次上传的时间 避免重复发送
        Utils.updateLastUploadTime(context);
        //发送本地事件&错误&文件
        sendAllEventsInSP(context, appInfo);
        sendAllErrors(context, appInfo);
        sendAllLocalFiles(context);
    }

    private ThreadPoolExecutor requestThreadPool;
    private ThreadPoolExecutor errorThreadPool;
    /**
     * The no-argument Handler binds to the looper of the thread that constructs this object, so
     * that thread needs a looper.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int flag = msg.what;
            ToolUtils.debug("msg");
        }
    };

    /**
     * 发送错误
     *
     * @param context
     * @param appInfo
     */
    public void sendAllErrors(final Context context, final JSONObject appInfo) {
        // Errors are read and cleared on the calling thread before the task runs, so a second call
        // does not pick up the same records; a failed send writes them back.
        final List<StatEvent> errors = CrashHandler.getInstance().getErrors();
        // null or an empty list means nothing is stored, and no task is queued.
        if (errors != null && errors.size() > 0) {
            ToolUtils.debug("errors Count:" + errors.size());
            CrashHandler.getInstance().clearErrors();
            errorThreadPool.execute(new Runnable() {

                @Override
                public void run() {

                    try {

                        JSONObject ai = null;
                        if (appInfo == null) {
                            ai = AppInfo.toJson(context);
                        } else {
                            ai = appInfo;
                        }
                        // Serializes all errors with the chosen app info. When this returns null,
                        // the records are neither sent nor written back.
                        byte[] errorbyte = EventUtils.getEventsBytes(context, EventUtils.arrayEventToJsonArray(context, errors), ai);
                        if (errorbyte != null) {
                            // A disabled config or no network skips the request entirely. In each
                            // failure case the same list goes back to the crash store, and the
                            // error counter rises by its size.
                            if (!statConfig.isAvailable() || !ToolUtils.isNetworkAvailable(context)
                                    || !mRequest.sendErrors(context, errorbyte, ai.toString())) {
                                CrashHandler.getInstance().writeErrorsToSP(errors);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });
        }
    }

    /**
     * 发送当前未上传的事件&本地文件
     *
     * @param context
     * @param appInfo
     */
    public void sendAllEventsInSP(final Context context, final JSONObject appInfo) {
        if (this.statConfig.isAvailable()) {
            // The stored events are taken, and the store and count reset, on the calling thread,
            // so events saved while the upload runs start a new batch. When evts is null, nothing
            // is queued but the store has already been reset.
            final JSONArray evts = EventUtils.getJsonArrayFromSP(context);
            mEventHandler.resetEventSP(context);
            if (evts != null) {
                requestThreadPool.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject ai = null;
                            if (appInfo == null) {
                                ai = AppInfo.toJson(context);
                            } else {
                                ai = appInfo;
                            }
                            byte[] events = EventUtils.getEventsBytes(
                                    context, evts, ai);
                            if (events != null) {
                                // On any failure the whole batch becomes one cached file. When
                                // more than 20 paths are indexed, fixFiles first deletes the
                                // oldest beyond the newest 20: 23 indexed paths lose the first 3.
                                if (!statConfig.isAvailable() || !ToolUtils.isNetworkAvailable(context)
                                        || !mRequest.sendEventsRequest(context, events)) {//在线未成功，则写入本地文件
                                    ArrayList<String> filepaths = mEventHandler
                                            .arrayOfLocalFilePath(context);
                                    if (filepaths != null
                                            && filepaths.size() > 20) {
                                        mEventHandler.fixFiles(context);
                                    }
                                    mEventHandler.writeEvents2File(context, events);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
    }

    /**
     * 发送当前本地缓存文件
     *
     * @param context
     */
    public void sendAllLocalFiles(final Context context) {
        if (this.statConfig.isAvailable()) {
            requestThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    try {

                        // The path list is read inside the task, so files written by tasks queued
                        // earlier on the same pool are included.
                        ArrayList<String> sendFilePathArray = mEventHandler
                                .arrayOfLocalFilePath(context);
                        if (sendFilePathArray != null) {
                            for (String aSendFilePath : sendFilePathArray) {
                                byte[] events = EventUtils.loadLocalFile(
                                        context, aSendFilePath);
                                ToolUtils.debug(events.toString());
                                // A file is deleted only when sending is enabled, the network is
                                // up, and the file is empty or was sent successfully; otherwise it
                                // stays for a later attempt.
                                if (statConfig.isAvailable() && ToolUtils.isNetworkAvailable(context)) {
                                    if (events.length == 0
                                            || mRequest.sendEventsRequest(context, events)) {
                                        mEventHandler
                                                .deleteLocalFiles(
                                                        context, aSendFilePath);
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });
        }
    }

    /**
     * 发送单事件
     * @param context
     * @param event
     */
    private void sendEvent(final Context context, final StatEvent event) {

        // When the config is disabled at call time, the event is neither sent nor stored.
        if (this.statConfig.isAvailable()) {
            requestThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The upload time is stamped before the send, even if the send then fails.
                        Utils.updateLastUploadTime(context);
                        // Any failure, including a disabled config or no network, stores the event
                        // through saveEvent so that a later batch carries it.
                        if (!statConfig.isAvailable() || !ToolUtils.isNetworkAvailable(context)
                                || !mRequest.sendEventsRequest(context,
                                EventUtils.getEventsBytes(context,
                                        event.toJson(context, false)))) {
                            mEventHandler.saveEvent(context, event);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * 获取云控配置信息
     * @param context
     */
    private void requestConfig(final Context context) {
        // first is set before the task is queued, so a second lifecycle call made before the
        // response arrives does not request again. A failed or null response keeps the current
        // config and leaves first set.
        this.first = true;
        requestThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    StatConfig newConfig = mRequest.requestConfig();
                    if (newConfig != null) {
                        // The new config is saved to preferences, then swapped in for later sends
                        // and checks.
                        Utils.saveStatConfig(context, newConfig);
                        statConfig = newConfig;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

        });

    }

    /**
     * 分发单事件，判断当前配置信息&策略『在线or本地』 && 网络状态，直接发送or记录至SP
     * @param context
     * @param evt
     */
    private void dispatchEvent(Context context, StatEvent evt) {
        ToolUtils.debug("dispatchEvent evt:" + evt.toString());
        ToolUtils.debug("dispatchEvent evt:" + evt.toJson(context, true).toString());
        // Strategy 1 sends every event at once. Strategy 2, the default, stores events and sends
        // them in batches. Any other value drops the event.
        if (statStrategy == 1) {//在线模式
            this.sendEvent(context, evt);//发送『在线』
        } else if (statStrategy == 2) {
            // While "run_first" is unset, the event is sent immediately and the flag is cleared,
            // so later events take the batching path.
            if (this.firstRun(context)) {
                ToolUtils.debug("first Run");
                this.saveFirstRun(context, false);//记录一下状态
                this.sendEvent(context, evt);
            } else {
                ToolUtils.debug("dispetch event:" + evt.toString());
                mEventHandler.saveEvent(context, evt); //记录至本地SP
                if (!evt.getName().equals("resume")) {//非resume事件时，再判断、发送当前本地数据、事件、文件
                    // A batch send starts when the stored count reaches the limit, or when the
                    // network is up and the last upload was on another calendar day. With the
                    // default limit of 500, a count going from 499 to 500 triggers it.
                    if (this.isEventsToSend(context) || (ToolUtils.isNetworkAvailable(context) && isTimeToSend(context))) {
                        ToolUtils.debug("send all log");
                        this.sendAllLocalEvents(context, null);
                    }
                }
            }
        }
    }

    /**
     * 判断是否到了发送事件数
     * @param context
     * @return
     */
    private boolean isEventsToSend(Context context) {
        ToolUtils.debug("events count:" + mEventHandler.numberOfEventsInSP(context));
        return mEventHandler.numberOfEventsInSP(context) >= statConfig.getNumLimit();
    }

    /**
     * 是否到了事件发送间隔
     * 如果日期或月份与上次上传时不同，则发送本地事件、文件、错误
     * @param context
     * @return
     */
    private boolean isTimeToSend(Context context) {
        SharedPreferences info = Utils.getInfoSharedPreferences(context);
        long last = info.getLong("last_upload", 0l);
        boolean sendStatus = true;
        if (last != 0l) { // 初次发送的时候，last_upload=0 ，直接发送
            // Calendar.getInstance uses the default time zone, so day boundaries are local ones.
            Calendar cal_last = Calendar.getInstance();
            cal_last.setTimeInMillis(last);
            Calendar now = Calendar.getInstance();
            now.setTimeInMillis(System.currentTimeMillis());
            // The day of month, the month and the year are compared: only the same day does not
            // trigger a send.
            if (cal_last.get(Calendar.DATE) == now.get(Calendar.DATE) && cal_last.get(Calendar.MONTH) == now.get(Calendar.MONTH)
                    && cal_last.get(Calendar.YEAR) == now.get(Calendar.YEAR)) {
                sendStatus = false;
            }
        }

        return sendStatus;
    }

    /**
     * 设置请求策略
     *
     * @param context
     * @param strategy
     */
    public static void setReqStrategy(Context context, int strategy) {
        // Stores the value under "req_strategy", where getReqStrategy reads it; statStrategy is
        // not changed here.
        SharedPreferences sp = Utils.getInfoSharedPreferences(context);
        if (sp != null)
            sp.edit().putInt("req_strategy", strategy).commit();
    }

    /**
     * 获取请求策略
     *
     * @param context
     * @return
     */
    private int getReqStrategy(Context context) {
        // Returns 0 when the key is absent or holds 0, otherwise the stored value.
        int ret = 0;
        SharedPreferences sp = Utils.getInfoSharedPreferences(context);
        if (sp != null && sp.contains("req_strategy")) {
            int tmp = sp.getInt("req_strategy", 0);
            if (tmp == 0) return ret;
            else ret = sp.getInt("req_strategy", 0);
        }
        return ret;
    }

    /**
     * 是否第一次启动
     *
     * @param context
     * @return
     */
    private boolean firstRun(Context context) {
        SharedPreferences info = Utils.getInfoSharedPreferences(context);
        // Defaults to true, so a fresh store counts as a first run until saveFirstRun stores
        // false.
        return info.getBoolean("run_first", true);

    }

    /**
     * 记录是否第一次启动
     *
     * @param context
     * @param flag
     */
    private void saveFirstRun(Context context, boolean flag) {
        SharedPreferences sharedPreferences = Utils
                .getInfoSharedPreferences(context);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putBoolean("run_first", flag);
        edit.commit();
    }

    public int getStatStrategy() {
        return statStrategy;
    }

    /**
     * 设置请求策略 在线or本地
     *
     * @param statStrategy
     */
    public void setStatStrategy(int statStrategy) {
        // Takes effect on the next dispatchEvent; values other than 1 and 2 stop all dispatching.
        this.statStrategy = statStrategy;
    }

    /**
     * 获取API Key
     *
     * @return
     */
    public String getApiKey() {
        return apiKey;
    }

    /**
     * 设置API Key
     *
     * @param apiKey
     */
    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    /**
     * 获取App Name
     *
     * @return
     */
    public String getAppName() {
        return appName;
    }

    /**
     * @param appName the appName to set
     */
    public void setAppName(String appName) {
        this.appName = appName;
    }

    /**
     * @return the userid
     */
    public String getUserid() {
        // Held in a static field of AppInfo, shared by every caller rather than by this instance.
        return AppInfo.userid;
    }

    public void setUserid(String userid) {
        AppInfo.userid = userid;
    }

    /**
     * @return the token
     */
    public String getToken() {
        return AppInfo.token;
    }

    /**
     * @param token the token to set
     */
    public void setToken(String token) {
        try {
            // Stores the MD5 digest of the token, not the token itself, so getToken returns the
            // digest. If MD5 is unavailable, the previous token is kept.
            AppInfo.token = Utils.getMD5String(token);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
    }

}
