/*
 * Gives each handler subclass the context and the one Gson instance from GsonProvider. The
 * subclass parses its JSON element in process and adds the resulting operations to a batch that
 * also carries callbacks.
 */
package com.solnevex.peppertalk.io;

import android.content.Context;

import com.solnevex.peppertalk.events.GsonProvider;
import com.google.gson.Gson;
import com.google.gson.JsonElement;

/**
 * Base of the handlers that turn one JSON element into content provider operations: process parses
 * the element, makeContentProviderOperations adds the insert or update to a batch.
 */
abstract class JSONHandler {

    protected final Context mContext;
    protected final Gson mGson;

    public JSONHandler(Context context) {
        mContext = context;
        mGson = GsonProvider.getGson();
    }

    public abstract void process(JsonElement element);

    public abstract void makeContentProviderOperations(ContentOperationsBatchWithCallbacks batch);
}
