/*
 * Sits between the public PepperTalk API and the service. Connection, logout and GCM requests are
 * posted on the bus with the user id encoded, and answers return through onEvent, which matches
 * each one to its callback by uuid and decodes ids before handing results on. Incoming chat and
 * plugin messages fan out to every registered listener. Reads go straight to TalkData, with unread
 * counts summed here where the stored rows lack them.
 */
package com.solnevex.peppertalk;

import android.content.Context;
import android.content.Intent;

import com.solnevex.peppertalk.events.BusProvider;
import com.solnevex.peppertalk.events.GcmRegisterEvent;
import com.solnevex.peppertalk.events.LogoutEvent;
import com.solnevex.peppertalk.events.ResponseEvent;
import com.solnevex.peppertalk.events.TalkConnectionEvent;
import com.solnevex.peppertalk.events.TalkMessageEvent;
import com.solnevex.peppertalk.events.TalkPluginEvent;
import com.solnevex.peppertalk.io.ChatService;
import com.solnevex.peppertalk.io.TalkData;
import com.solnevex.peppertalk.io.model.TalkConversation;
import com.solnevex.peppertalk.io.model.TalkMessage;
import com.solnevex.peppertalk.util.Utils;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * PepperTalk's link to the chat service and the event bus. Requests go out as bus events that
 * ChatService handles; responses come back as ResponseEvents and reach the callback registered
 * under their uuid, once. Conversation queries and unread counts are read from local data.
 */
public class TalkRequest {

    private final Context mContext;
    private final TalkData mTalkData;
    /**
     * Concurrent, so callbacks can be added by callers while responses remove them on the bus's
     * thread.
     */
    private final Map<String, TalkCallback> mCallbacks = new ConcurrentHashMap<>();
    /**
     * Copy-on-write lists let a listener be added while an event is being dispatched, without a
     * ConcurrentModificationException.
     */
    private final List<PepperTalk.MessageListener> mMessageListeners = new CopyOnWriteArrayList<>();
    private final List<PepperTalk.CustomDataListener> mCustomDataListeners = new CopyOnWriteArrayList<>();

    TalkRequest(Context context) {
        mContext = context;
        mTalkData = new TalkData(context);
        // Registering in the constructor means every instance receives the bus events handled
        // below for as long as it lives.
        BusProvider.getEventBus().register(this);
    }

    /**
     * Starts ChatService with the action it answers by reviving the connection.
     */
    void startService() {
        Intent intent = new Intent(mContext, ChatService.class);
        intent.setAction("ChatService");
        mContext.startService(intent);
    }

    void connect(String clientId, String clientSecret, String userId, PepperTalk.ConnectionListener listener) {
        postConnection(clientId, clientSecret, userId, false, true, listener);
    }

    /**
     * The single sign-on form: no secret is sent and the event is flagged sso; disconnect mirrors
     * the pair with connect set to false.
     */
    void connect(String clientId, String userId, PepperTalk.ConnectionListener listener) {
        postConnection(clientId, null, userId, true, true, listener);
    }

    void disconnect(String clientId, String clientSecret, String userId, PepperTalk.ConnectionListener listener) {
        postConnection(clientId, clientSecret, userId, false, false, listener);
    }

    void disconnect(String clientId, String userId, PepperTalk.ConnectionListener listener) {
        postConnection(clientId, null, userId, true, false, listener);
    }

    /**
     * Sticky, so a service that registers later still receives the latest request; the service
     * removes it once applied.
     */
    private void postConnection(String clientId, String clientSecret, String userId, boolean sso,
                                boolean connect, PepperTalk.ConnectionListener listener) {
        // The id is encoded before it leaves; ids come back decoded in onEvent and the message
        // handlers.
        TalkConnectionEvent event = new TalkConnectionEvent(mContext, clientId, clientSecret, Utils.encode(userId), sso);
        event.setConnect(connect);
        event.setConnectionListener(listener);
        BusProvider.getEventBus().postSticky(event);
    }

    /**
     * The callback is already registered under uuid; the service answers through a ResponseEvent
     * with that uuid once the server confirms remove_device.
     */
    void logout(String uuid, String clientId, String clientSecret, String userId, TalkCallback<Void> callback) {
        BusProvider.getEventBus().post(new LogoutEvent(uuid, clientId, clientSecret, Utils.encode(userId)));
    }

    /**
     * Takes an id that is already encoded, unlike connect and logout, which encode it themselves.
     */
    void registerGcm(String encodedUserId, String gcmId) {
        BusProvider.getEventBus().post(new GcmRegisterEvent(encodedUserId, gcmId));
    }

    void addTalkCallback(String uuid, TalkCallback callback) {
        // A second callback under the same uuid replaces the first, so only the last one is
        // answered.
        mCallbacks.put(uuid, callback);
    }

    void addMessageListener(PepperTalk.MessageListener listener) {
        // Null is ignored; the same listener added twice is called twice for each message.
        if (listener != null) mMessageListeners.add(listener);
    }

    void addCustomDataListener(PepperTalk.CustomDataListener listener) {
        if (listener != null) mCustomDataListeners.add(listener);
    }

    /**
     * Receives every ResponseEvent subclass too. Groups and users are handed on with decoded ids.
     */
    public void onEvent(ResponseEvent event) {
        // Events with no uuid answer no request and are dropped.
        if (event.getUuid() == null) return;
        // remove, not get, so each callback fires at most once; a second event with the same uuid
        // finds nothing.
        TalkCallback callback = mCallbacks.remove(event.getUuid());
        if (callback == null) return;
        if (!event.isSuccess()) {
            // A failure goes to onPreFail with the event's error and skips building a result.
            callback.onPreFail(event.getError());
            return;
        }
        // For a plain ResponseEvent, or any subclass not listed, onPreSuccess receives null.
        Object result = null;
        if (event instanceof ResponseEvent.TalkJsonEvent) {
            result = ((ResponseEvent.TalkJsonEvent) event).getObject();
        } else if (event instanceof ResponseEvent.TalkGroupEvent) {
            result = Utils.getParticipantDecoded(((ResponseEvent.TalkGroupEvent) event).getGroup());
        } else if (event instanceof ResponseEvent.TalkUserEvent) {
            // decoded in place, as getRegisteredUser does, so the blocked and muted lists stay
            User user = ((ResponseEvent.TalkUserEvent) event).getUser();
            if (user != null) user.setId(Utils.getParticipantIdDecoded(user.getId()));
            result = user;
        }
        //noinspection unchecked
        callback.onPreSuccess(result);
    }

    public void onEventMainThread(TalkPluginEvent event) {
        // Each custom data listener receives every plugin event, with the parsed Message and its
        // raw plugin JSON.
        for (PepperTalk.CustomDataListener listener : mCustomDataListeners) {
            listener.onNewCustomMessage(event.getMessage(), event.getCustomData());
        }
    }

    /**
     * Calls each MessageListener once for every new incoming message, with its text, the sender's
     * decoded participant id, and its type: the ordinal of TalkMessage.MESSAGE_TYPE, which the
     * message's data decides (0 text, 1 image, 2 location, 3 plugin).
     */
    public void onEventMainThread(TalkMessageEvent.Incoming event) {
        TalkMessage message = event.getMessage();
        for (PepperTalk.MessageListener listener : mMessageListeners) {
            listener.onNewMessage(message.getText(), Utils.getParticipantIdDecoded(message.getFrom()),
                    message.getMessageType().ordinal());
        }
    }

    List<Conversation> getAllConversations() {
        return mTalkData.getAllConversations();
    }

    List<Conversation> getConversationsForTopicId(String topicId) {
        return mTalkData.getConversationTopicId(topicId);
    }

    List<Conversation> getConversationsForParticipantId(String participantId) {
        return mTalkData.getConversationParticipantId(participantId);
    }

    /**
     * Picked from the participant's conversations so that it comes with the participant and topic
     * attached. Null when there is none.
     */
    Conversation getConversationForParticipantTopic(String participantId, String topicId) {
        // The first match wins; topicId must not be null, since equals is called on it.
        for (Conversation conversation : getConversationsForParticipantId(participantId)) {
            if (topicId.equals(conversation.getTopicId())) return conversation;
        }
        return null;
    }

    /**
     * The sum over the topic's conversations: the topic rows themselves keep no count.
     */
    int getUnreadForTopic(String topicId) {
        // Example: a topic whose conversations hold 2 and 3 unread gives 5; a topic with no
        // conversations gives 0.
        int count = 0;
        for (Conversation conversation : getConversationsForTopicId(topicId)) {
            count += conversation.getUnRead();
        }
        return count;
    }

    int getUnReadForUserTopic(String participantId, String topicId) {
        // Reads the single row straight from TalkData; a missing conversation counts as 0 unread.
        TalkConversation conversation = mTalkData.getConversationForParticipantTopic(participantId, topicId);
        return conversation == null ? 0 : conversation.getUnRead();
    }
}
