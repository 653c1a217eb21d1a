/*
 * Connects server traffic, the local message store and the event bus. Incoming and cross-device
 * payloads become stored topics and messages. Read events become read-receipt payloads posted as
 * outgoing events. Server responses and system messages about users and groups are written to the
 * store before matching events are posted. Stored messages are fetched through content URIs
 * filtered by state and sender, and TalkData rebuilds each one from a cursor row. Bus handlers on
 * this object receive events only between registerEventBus and unregisterEventBus, so an owner
 * must pair those calls.
 */
package com.solnevex.peppertalk.io;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.solnevex.peppertalk.Group;
import com.solnevex.peppertalk.events.BusProvider;
import com.solnevex.peppertalk.events.GcmRegisterEvent;
import com.solnevex.peppertalk.events.GsonProvider;
import com.solnevex.peppertalk.events.ParticipantEvent;
import com.solnevex.peppertalk.events.ResponseEvent;
import com.solnevex.peppertalk.events.TalkMessageEvent;
import com.solnevex.peppertalk.io.model.TalkGroup;
import com.solnevex.peppertalk.io.model.TalkMessage;
import com.solnevex.peppertalk.io.model.TalkPayload;
import com.solnevex.peppertalk.io.model.TalkTopic;
import com.solnevex.peppertalk.io.model.TalkUser;
import com.solnevex.peppertalk.util.Utils;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class ServerDataHandler {
    private static String TAG = "ServerDataHandler.class";
    /**
     * Created per handler from the given context; every read and write of messages, topics, users
     * and groups here goes through it.
     */
    TalkData mTalkData;
    Context mContext;
    String mUserId;
    final Gson mGson = GsonProvider.getGson();

    public ServerDataHandler(Context context) {
        this.mContext = context;
        this.mTalkData = new TalkData(context);
        mUserId = DataUtils.getUserId(context);
    }

    public void registerEventBus(){
        BusProvider.getEventBus().register(this);
    }

    public void unregisterEventBus(){
        BusProvider.getEventBus().unregister(this);
    }

    public TalkMessage getMessage(String uuid){
        return mTalkData.getMessage(uuid);
    }

    /**
     * Returns each in-process message as its JSON snapshot, with no sender filter, so messages of
     * any sender in that state are included.
     */
    public List<String> getInProcessMessages() {
        Uri uri = AbstractTalkContract.Messages.with(mContext).buildMessageState(
                TalkMessage.MESSAGE_STATE.IN_PROCESS.getValue());
        return getMessagesAsStringArray(uri, null, null);
    }

    /**
     * Uses the same failed-state query as getFailedMessageForOthers but keeps only rows whose
     * sender column equals the current user id, and returns JSON strings rather than objects.
     */
    public List<String> getFailedMessageForCurrent() {
        Uri uri = AbstractTalkContract.Messages.with(mContext)
                .buildMessageState(TalkMessage.MESSAGE_STATE.FAILED.getValue());
        String selection = "message_from=?";
        String[] selectArgs = new String[]{DataUtils.getUserId(mContext)};
        return getMessagesAsStringArray(uri, selection, selectArgs);
    }

    /**
     * Returns failed messages from anyone but the current user; sendFailedReadReceipts sends a
     * read receipt for each of them.
     */
    public List<TalkMessage> getFailedMessageForOthers() {
        Uri uri = AbstractTalkContract.Messages.with(mContext)
                .buildMessageState(TalkMessage.MESSAGE_STATE.FAILED.getValue());
        String selection = "message_from!=?";
        String[] selectArgs = new String[]{DataUtils.getUserId(mContext)};
        return getMessages(uri, selection, selectArgs);
    }

    /**
     * Returns delivered messages for one participant in one topic; the ReadUserTopic handler below
     * sends a read receipt for each.
     */
    public List<TalkMessage> getSentReadReceiptsForUser(String partId, String topicId) {
        Uri uri = AbstractTalkContract.Messages.with(mContext).buildMessageUserTopicState(
                partId, topicId, TalkMessage.MESSAGE_STATE.DELIVERED.getValue());
        return getMessages(uri, null, null);
    }

    private List<String> getMessagesAsStringArray(Uri uri, String selection, String[] selectionArgs) {
        final ContentResolver cr = mContext.getContentResolver();
        Cursor messageCr = cr.query(uri, AbstractTalkContract.Messages.PROJECTION, selection,
                selectionArgs, null);
        List<String> snapShots = new ArrayList<>();
        // The count check must come before moveToFirst, because the do-while reads a row before it
        // tests moveToNext and an empty cursor has no row. A null cursor yields an empty list.
        if(messageCr != null && messageCr.getCount() > 0) {
            messageCr.moveToFirst();
            do {
                TalkMessage message = mTalkData.getMessage(messageCr);
                String snapShot = mGson.toJson(message);
                if(snapShot != null)
                    snapShots.add(snapShot);
            }while(messageCr.moveToNext());
        }
        // The cursor is closed only after all rows are read, so the returned list does not depend
        // on it.
        if(messageCr != null && ! messageCr.isClosed())
            messageCr.close();
        return snapShots;
    }

    private List<TalkMessage> getMessages(Uri uri, String selection, String[] selectionArgs) {
        final ContentResolver cr = mContext.getContentResolver();
        Cursor messageCr = cr.query(uri, AbstractTalkContract.Messages.PROJECTION, selection,
                selectionArgs, null);
        List<TalkMessage> messages = new ArrayList<>();
        if(messageCr != null && messageCr.getCount() > 0) {
            messageCr.moveToFirst();
            do {
                TalkMessage message = mTalkData.getMessage(messageCr);
                messages.add(message);
            }while(messageCr.moveToNext());
        }
        if(messageCr != null && ! messageCr.isClosed())
            messageCr.close();
        return messages;
    }

    /**
     * Runs the receipts query for the event's participant and topic and sends one read receipt per
     * message; when nothing matches, nothing is posted.
     */
    public void onEventMainThread(TalkMessageEvent.ReadUserTopic event) {
        for (TalkMessage message : getSentReadReceiptsForUser(event.getParticipantId(), event.getTopicId())) {
            onRead(message);
        }
    }

    public void sendFailedReadReceipts() {
        for (TalkMessage msg : getFailedMessageForOthers()) {
            onRead(msg);
        }

    }


    /**
     * Handles a copy of a message this user sent from another device. The recipient id becomes
     * both the delivered-to value and the topic fallback, so when no topic id is sent it lands in
     * the same topic as incoming messages from that recipient.
     */
    private void addCrossDeviceMessage(TalkPayload payload) {
        addMessage(payload, payload.getTo(), TalkMessage.MESSAGE_STATE.ACKNOWLEDGED);
    }

    public void addIncomingMessage(TalkPayload payload) {
        // The message is stored first and posted afterwards, so subscribers find it already in the
        // store.
        TalkMessage message = addMessage(payload, payload.getFrom(), TalkMessage.MESSAGE_STATE.ACKNOWLEDGED);
        BusProvider.getEventBus().post(new TalkMessageEvent.Incoming(message));
    }

    private TalkMessage addMessage(TalkPayload payload, String usrId, TalkMessage.MESSAGE_STATE state) {
        String topicId = payload.getTopicId();
        // A payload without a topic id is keyed by the hash of usrId. The id is written back into
        // the payload, so later code reading the payload sees the same topic.
        if(topicId == null) {
            topicId = IOUtils.getHash(usrId);
            payload.setTopicId(topicId);
        }
        TalkTopic topic = mTalkData.getTopic(topicId);
        // A topic not yet stored is created with an unread count of zero, and with an empty title
        // when none was sent. An existing topic keeps its title and count.
        if (topic == null) {
            if(payload.getTopicTitle() == null)
                payload.setTopicTitle("");
            topic = new TalkTopic();
            topic.setId(topicId);
            topic.setTitle(payload.getTopicTitle());
            topic.setUnRead(0);
        }
        // Each stored message becomes the topic's last message and sets the topic timestamp to the
        // current time, not to the payload time.
        topic.setLastMessageId(payload.getUuid());
        topic.setTimestamp(IOUtils.getCurrentTimeInMillisAsString());
        mTalkData.addOrUpdateTopic(topic);
        TalkMessage msg = new TalkMessage.Builder().setTo(payload.getTo())
                .setText(payload.getText())
                .setFrom(payload.getFrom())
                .setUuid(payload.getUuid())
                .setTimeStamp(String.valueOf(payload.getTimestamp()))
                .setData(mGson.fromJson(payload.getData(), JsonObject.class))
                .setTopicId(topicId)
                .setType("text")
                .setState(state)
                .setDeliveredTo(usrId).build();
        // The snapshot is serialized before setSnapShot is called, so it holds the message fields
        // without a snapshot of its own.
        String json = mGson.toJson(msg);
        msg.setSnapShot(json);
        mTalkData.addOrUpdateMessage(msg);
        return msg;
    }

    /**
     * On device registration, builds an add_device request addressed from the user to the same
     * user and posts it as an Outgoing event for sending.
     */
    public void onEvent(GcmRegisterEvent event) {

        TalkPayload payload = addDevice(event.getUserId(), event.getGcmId());
        BusProvider.getEventBus().post(new TalkMessageEvent.Outgoing(payload));

    }

    private TalkPayload addDevice(String userId, String token) {
        JsonObject deviceInfo = new JsonObject();
        deviceInfo.addProperty("command", "add_device");
        deviceInfo.addProperty("id", IOUtils.getDeviceId(mContext));
        deviceInfo.addProperty("type", "android");
        deviceInfo.addProperty("token", token);
        return new TalkPayload.Builder()
                .setFrom(userId)
                .setTo(userId)
                .setTimeStamp(IOUtils.getCurrentTimeInMillis())
                .setType("request")
                .setRequest(deviceInfo)
                .setText("Add Device token")
                .setUuid(IOUtils.getUUID())
                .build();
    }

    private TalkPayload removeDevice(String userId) {
        JsonObject deviceInfo = new JsonObject();
        deviceInfo.addProperty("command", "remove_device");
        deviceInfo.addProperty("id", IOUtils.getDeviceId(mContext));
        deviceInfo.addProperty("type", "android");
        return new TalkPayload.Builder()
                .setFrom(userId)
                .setTo(userId)
                .setTimeStamp(IOUtils.getCurrentTimeInMillis())
                .setType("request")
                .setRequest(deviceInfo)
                .setText("Remove Device token")
                .setUuid(IOUtils.getUUID())
                .build();
    }

    public void onEventMainThread(TalkMessageEvent.Read event) {
        onRead(event.getMessage());
    }

    private void onRead(TalkMessage message) {
        // Receipts are built only while the app is in the foreground; in the background this call
        // does nothing.
        if (!Utils.isApplicationBackground(mContext)) {//check if app is in background
            JsonObject status = new JsonObject();
            status.addProperty("command", "read_receipt");
            String uuid = IOUtils.getUUID();
            // It goes from the reader, the current user, to the original sender. refUuid ties the
            // receipt to the message that was read.
            TalkPayload statusMessage = new TalkPayload.Builder()
                    .setFrom(DataUtils.getUserId(mContext))
                    .setTo(message.getFrom())
                    .setTimeStamp(IOUtils.getCurrentTimeInMillis())
                    .setType("status")
                    .setStatus(status)
                    .setText("Read receipt")
                    .setUuid(uuid)
                    .setRefUuid(message.getUuid())
                    .build();
            BusProvider.getEventBus().post(new TalkMessageEvent.Outgoing(statusMessage));
        }
    }

    /**
     * An acknowledgement payload is stored through the cross-device path, as an acknowledged
     * message whose delivered-to value is the recipient.
     */
    public void updateMessageAsAck(TalkPayload payload) {
        addCrossDeviceMessage(payload);
    }

    public void updateMessageStatus(String refUuid, TalkMessage.MESSAGE_STATE state) {
        TalkMessage message = mTalkData.getMessage(refUuid);
        // The state only moves forward. A status that arrives with a value lower than or equal to
        // the stored one leaves the message unchanged, and an unknown refUuid is ignored.
        if(message != null && message.getState() < state.getValue()) {
            message.setState(state.getValue());
            mTalkData.addOrUpdateMessage(message);
        }

    }

    /**
     * Unlike updateMessageStatus, this sets FAILED whatever the current state is.
     */
    public void updateMessageAsFailed(String messageId) {
        TalkMessage message = mTalkData.getMessage(messageId);
        if (null != message) {
            message.setState(TalkMessage.MESSAGE_STATE.FAILED.getValue());
            mTalkData.addOrUpdateMessage(message);
        }
    }

    public void handleGroupResponseMessage(TalkConstants.COMMAND cmd, TalkPayload payload) {
        // The response is parsed once as a TalkGroup for the store. The shared branch below parses
        // it again as a Group for the response event.
        TalkGroup talkGroup = mGson.fromJson(payload.getResponse(), TalkGroup.class);
        switch(cmd) {
            case INFO: {
                mTalkData.addOrUpdateGroup(talkGroup);
                BusProvider.getEventBus().post(new ParticipantEvent.Found(talkGroup, payload.getRefUuid()));
                break;
            }
            case UPDATE_GROUP: {
                // Updated is posted only when some subscriber listens for it. There is no break,
                // so UPDATE_GROUP continues into the shared branch below, which also stores the
                // group and posts the response event.
                if(BusProvider.getEventBus().hasSubscriberForEvent(ParticipantEvent.Updated.class)) {
                    BusProvider.getEventBus().post(new ParticipantEvent.Updated(talkGroup));
                }
            }
            // Stores the group, then answers the request tied to refUuid with a success flag of
            // true.
            case CREATE_GROUP:
            case LEAVE_GROUP:
            case DELETE_GROUP:
            case JOIN_GROUP: {
                mTalkData.addOrUpdateGroup(talkGroup);
                String refUuid = payload.getRefUuid();
                Group group = mGson.fromJson(payload.getResponse(), Group.class);
                BusProvider.getEventBus().post(new ResponseEvent.TalkGroupEvent(refUuid, group, true));
                break;
            }
        }
    }

    public void handleUserResponseMessage(TalkConstants.COMMAND cmd, TalkPayload payload) {
        TalkUser talkUser = mGson.fromJson(payload.getResponse(), TalkUser.class);
        switch (cmd) {
            case UPDATE_USER: {
                mTalkData.addOrUpdateUser(talkUser);
                // For UPDATE_USER the request id comes from the response body's uuid field, while
                // INFO below uses the payload's refUuid.
                String refUuid = payload.getResponse().get("uuid").getAsString();
                BusProvider.getEventBus().post(new ResponseEvent.TalkUserEvent(refUuid, talkUser, true));
                break;
            }
            case INFO: {
                mTalkData.addOrUpdateUser(talkUser);
                BusProvider.getEventBus().post(new ParticipantEvent.Found(talkUser, payload.getRefUuid()));
                break;
            }

        }
    }


    public void handleGroupSystemMessage(TalkConstants.SYS_MSG_COMMAND type, TalkPayload payload) {
        JsonObject system = payload.getSystem();
        // Payloads without a system object, or without group_id, return before anything is stored.
        if(system == null) return;
        if(!system.has("group_id")) return;
        String from = system.get("group_id").getAsString();
        switch(type) {
            case ADDED_TO_GROUP:
            case GROUP_UPDATED:
            case DELETE_GROUP:
            // Only these four commands store the group parsed from the system object; any other
            // command skips storage.
            case LEFT_GROUP: {
                TalkGroup tg = mGson.fromJson(payload.getSystem(), TalkGroup.class);
                mTalkData.addOrUpdateGroup(tg);
                break;
            }
        }
        new TalkMessage.Builder().setTo(payload.getTo())
                .setText(payload.getText())
                .setFrom(from)
                .setUuid(payload.getUuid())
                .setTimeStamp(String.valueOf(payload.getTimestamp()))
                .setData(mGson.fromJson(payload.getData(), JsonObject.class))
                .setTopicId(IOUtils.getHash(payload.getTo()))
                .setType(payload.getType())
                .setState(TalkMessage.MESSAGE_STATE.ACKNOWLEDGED)
                .setDeliveredTo(from).build();
    }

    /**
     * Only PROFILE_UPDATE is handled: the user is stored, then Updated is posted if any subscriber
     * listens for it. Other commands do nothing.
     */
    public void handleUserSystemMessage(TalkConstants.SYS_MSG_COMMAND sysCmd, JsonObject sysObj) {
        switch(sysCmd) {
            case PROFILE_UPDATE: {
                TalkUser talkUser = mGson.fromJson(sysObj, TalkUser.class);
                mTalkData.addOrUpdateUser(talkUser);
                if(BusProvider.getEventBus().hasSubscriberForEvent(ParticipantEvent.Updated.class)) {
                    BusProvider.getEventBus().post(new ParticipantEvent.Updated(talkUser));
                }
                break;
            }
        }
    }
}
