/*
 * Sends every session and event to two analytics libraries, MobileStat and MobclickAgent, so
 * callers log each once. init sets them up: it picks between plain and user-tagged MobileStat
 * setup from the stored login state, then refreshes MobclickAgent's online config.
 */
package com.talderex.event.utils;

import android.content.Context;
import android.text.TextUtils;

import com.talderex.amonsul.MobileStat;
import com.talderex.event.config.DataPreferenceManager;
import com.umeng.analytics.MobclickAgent;

public class Event {
    private static final String TAG = "Event";

    /**
     * Event names passed to recordEvent.
     */
    public static final String SHOW_AD = "show_ad";
    public static final String CLICK_AD_IMAGE = "click_ad_image";
    public static final String CLICK_AD_BUTTON = "click_ad_button";

    public static void init(Context context) {
        DataPreferenceManager dataPreferenceManager = DataPreferenceManager.getInstance(context);
        boolean isLogin = dataPreferenceManager.isLogined();
        String user_id = dataPreferenceManager.loadUserId();

        if (!isLogin || TextUtils.isEmpty(user_id)) {
            MobileStat.init(context);
        } else {
            // uid stays 0 when the stored id does not parse, so e.g. "abc" or "-5" fall back to
            // plain init, while "42" tags stats with 42.
            long uid = 0;
            try {
                uid = Long.parseLong(user_id);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            if (uid > 0) {
                MobileStat.initWithInfo(context, uid);
            } else {
                MobileStat.init(context);
            }
        }

        MobclickAgent.updateOnlineConfig(context);
    }

    /**
     * 设置统计session开始的时间，一般在onResume中使用。
     */
    public static void recordOnResume(Context context) {
        MobileStat.onResume(context);
        MobclickAgent.onResume(context);
    }

    /**
     * 设置统计session结束的时间，一般在onPause中使用。
     */
    public static void recordOnPause(Context context) {
        MobileStat.onPause(context);
        MobclickAgent.onPause(context);
    }

    public static void recordEvent(Context context, String event, String label) {
        MobileStat.onEvent(context, event, label);
        MobclickAgent.onEvent(context, event, label);
    }

}
