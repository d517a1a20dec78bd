/*
 * Lazily creates one process-wide Handler on the main looper and forwards each message to the
 * callback set most recently; with no callback set, messages are dropped.
 */
package com.beldavia.common.handle;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 *描述:应用唯一的主线程Handler，消息交给主程序设置的回调处理
 */
public class MyHandle extends Handler {
    private static MyHandle myHandle;
    private Handler.Callback callback;

    private MyHandle() {
        super(Looper.getMainLooper());
    }

    public static synchronized MyHandle getMyHandle() {
        if (myHandle == null) {
            myHandle = new MyHandle();
        }
        return myHandle;
    }

    /**
     * Replaces any earlier callback, so only one receiver gets messages at a time.
     */
    public void setCallback(Handler.Callback callback) {
        this.callback = callback;
    }

    @Override
    public void handleMessage(Message msg) {
        if (callback != null) {
            callback.handleMessage(msg);
        }
    }
}
