/*
 * Carries one plugin message to TalkRequest, which hands its Message and raw org.json data to
 * every CustomDataListener. Both fields are set once, in the constructor.
 */
package com.solnevex.peppertalk.events;

import com.solnevex.peppertalk.Message;

import org.json.JSONObject;

/**
 * A plugin (custom data) message sent by another participant, with its plugin JSON.
 */
public class TalkPluginEvent {
    Message message;
    JSONObject customData;

    public TalkPluginEvent(Message message, JSONObject customData) {
        this.message = message;
        this.customData = customData;
    }

    public Message getMessage() {
        return message;
    }

    public JSONObject getCustomData() {
        return customData;
    }
}
