/*
 * Wraps a TalkData store for UI code. It returns the conversation for a participant and topic, and
 * returns a stored topic or creates and saves one when none exists. It can also register itself on
 * the event bus.
 */
package com.solnevex.peppertalk.ui;

import android.content.Context;

import com.solnevex.peppertalk.events.BusProvider;
import com.solnevex.peppertalk.io.IOUtils;
import com.solnevex.peppertalk.io.TalkData;
import com.solnevex.peppertalk.io.model.TalkConversation;
import com.solnevex.peppertalk.io.model.TalkTopic;

class UiDataHandler {

    private final String TAG = "PepperDataHandler.class";

    Context mContext;
    /**
     * Static, so each new instance overwrites the user id that every instance sees.
     */
    static String mUserId;

    TalkData mTalkData;

    /**
     * Constructor
     * @param context used to instantiate the database instance
     */
    public UiDataHandler (Context context, String userId) {
        mContext = context;
        mTalkData = new TalkData(context);
        mUserId = userId;
    }

    public void registerEventBus() {
        BusProvider.getEventBus().register(this);
    }

    public void unregisterEventBus() {
        BusProvider.getEventBus().unregister(this);
    }
    /**
     * Returns null without touching the store when either id is null.
     */
    public TalkConversation getConversation(String userParticipantId, String topicId) {
        if (userParticipantId == null || topicId == null) {
            return null;
        }
        return mTalkData.getConversationForParticipantTopic(userParticipantId, topicId);
    }
    /**
     * A missing topic is created with the given title (empty when null), zero unread messages, an
     * empty last message id and the current time as text, then saved before it is returned.
     */
    public TalkTopic getTopic(String topicId, String topicTitle) {
        TalkTopic topic = mTalkData.getTopic(topicId);
        if (topic == null) {
            topic = new TalkTopic();
            if (topicTitle == null) {
                topicTitle = "";
            }
            topic.setId(topicId);
            topic.setTitle(topicTitle);
            topic.setUnRead(0);
            topic.setLastMessageId("");
            topic.setTimestamp(IOUtils.getCurrentTimeInMillisAsString());
            mTalkData.addOrUpdateTopic(topic);
        }

        return topic;
    }

}
