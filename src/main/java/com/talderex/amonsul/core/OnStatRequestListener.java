package com.talderex.amonsul.core;

import com.talderex.amonsul.model.StatEvent;

import java.util.ArrayList;

/**
 * 数据发送结果的回调接口
 */
public interface OnStatRequestListener {
        /**
         * 发送文件完毕回调
         * @param ret 是否成功
         * @param path 文件路径
         */
        public void onStatRequestFileCompleted(boolean ret, String path);
        /**
         * 发送事件列表完毕回调
         * @param ret 是否成功
         * @param event 事件列表
         */
        public void onStatRequestEventsCompleted(boolean ret, ArrayList<StatEvent> event);
        /**
         * 发送单个事件完毕回调
         * @param ret 是否成功
         * @param event event事件
         */
        public void onStatRequestEventCompleted(boolean ret, StatEvent event);
}
