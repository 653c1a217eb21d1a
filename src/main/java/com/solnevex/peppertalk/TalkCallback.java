/*
 * Delivers success and failure on the main thread when the operation began there.
 * setFlagForMainThread must run on the caller's thread first. onPreSuccess and onPreFail then post
 * to the main looper, or otherwise call the result method directly.
 */
package com.solnevex.peppertalk;

import android.os.Handler;
import android.os.Looper;

public abstract class TalkCallback<T> {
    /**
     * False until setFlagForMainThread runs, so by default both pre-methods call the result method
     * directly on the current thread.
     */
    boolean isOnMainThread;

    protected abstract void onSuccess(T object);

    protected abstract void onFail(PepperTalkError error);

    protected void setFlagForMainThread() {
        isOnMainThread = Looper.getMainLooper() == Looper.myLooper();
    }

    protected void onPreSuccess(final T object) {
        if (isOnMainThread) {
            Handler handler = PepperTalk.getMainHandler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onSuccess(object);
                }
            });
        } else {
            onSuccess(object);
        }
    }

    protected void onPreFail(final PepperTalkError error) {
        if (isOnMainThread) {
            Handler handler = PepperTalk.getMainHandler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onFail(error);
                }
            });
        } else {
            onFail(error);
        }

    }
}
