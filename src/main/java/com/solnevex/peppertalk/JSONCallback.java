package com.solnevex.peppertalk;

import org.json.JSONObject;

/**
 * Callback for results delivered as an org.json JSONObject rather than a Gson JsonObject.
 */
public abstract class JSONCallback extends TalkCallback<JSONObject> {

    /**
     * Called when an event is executed successfully.
     *
     * @param object JsonObject
     */
    @Override
    public abstract void onSuccess(JSONObject object);

    /**
     * Called when an operation failed to execute.
     *
     * @param error The error
     */
    @Override
    public abstract void onFail(PepperTalkError error);
}
