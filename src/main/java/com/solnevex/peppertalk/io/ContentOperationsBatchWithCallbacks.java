/*
 * Pairs a list of ContentProviderOperations with Runnables, so a handler can queue provider writes
 * together with follow-up actions; both lists are returned directly to callers.
 */
package com.solnevex.peppertalk.io;

import android.content.ContentProviderOperation;

import java.util.ArrayList;

public class ContentOperationsBatchWithCallbacks {
    private ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
    private ArrayList<Runnable> callbacks = new ArrayList<Runnable>();

    public ArrayList<ContentProviderOperation> getBatch() {
        return batch;
    }

    public ArrayList<Runnable> getCallbacks() {
        return callbacks;
    }

    public void addCallback(Runnable callback) {
        callbacks.add(callback);
    }
}
