/*
 * Turns one JSON message into a content-provider insert or update and keeps the matching
 * conversation record in step. process parses the message and fills in its participant;
 * makeContentProviderOperations then queries the provider, where isMessageNew may also raise the
 * message's state to the stored one before buildMessage writes it. A new message adds an insert
 * and updates the conversation's last message, unread count and possibly a notification right
 * away. An existing one adds an update, may lower the unread count, and can queue a state-update
 * event as a batch callback.
 */
package com.solnevex.peppertalk.io;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.solnevex.peppertalk.Conversation;
import com.solnevex.peppertalk.PepperTalk;
import com.solnevex.peppertalk.events.BusProvider;
import com.solnevex.peppertalk.events.TalkMessageEvent;
import com.solnevex.peppertalk.io.model.TalkConversation;
import com.solnevex.peppertalk.io.model.TalkMessage;
import com.solnevex.peppertalk.util.Utils;
import com.google.gson.JsonElement;

import java.util.ArrayList;

class MessagesHandler extends JSONHandler {

    /**
     * Holds only the message from the latest process call; buildMessage and the queued callback
     * both read this field.
     */
    TalkMessage mMessage;

    public MessagesHandler(Context context) {
        super(context);
    }

    @Override
    public void process(JsonElement element) {
        mMessage = mGson.fromJson(element, TalkMessage.class);
        // The snapshot is reset on every parse, so both the insert and the update write it as
        // empty text.
        mMessage.setSnapShot("");
        String uid = getParticipant(mMessage);
        // getParticipant returns null when no user id is stored and the recipient is not a group;
        // that case is stored as empty text.
        mMessage.setParticipant(uid == null ? "" : uid);
    }

    @Override
    public void makeContentProviderOperations(ContentOperationsBatchWithCallbacks operations) {
        if(mMessage == null)
            return;
        // isMessageNew must run before buildMessage because it can change the message's state,
        // which both branches write.
        boolean isNew = isMessageNew(mMessage.getUuid());
        buildMessage(isNew, operations);
    }

    private void buildMessage(boolean isNew, ContentOperationsBatchWithCallbacks operations) {
        ArrayList<ContentProviderOperation> list = operations.getBatch();
        final Uri messageUri = TalkContract.addCallerIsSyncAdapterParameter(AbstractTalkContract.Messages.with(mContext).getContentUri());
        Uri thisMessageUri = TalkContract.addCallerIsSyncAdapterParameter(AbstractTalkContract.Messages.with(mContext).buildMessageUri(mMessage.getUuid()));

        ContentProviderOperation.Builder builder = null;

        if (isNew) {
            builder = ContentProviderOperation.newInsert(messageUri);

            list.add(builder.withValue("updated", IOUtils.getCurrentTimeInMillis())
                    .withValue("message_uuid", mMessage.getUuid())
                    .withValue("message_from", mMessage.getFrom())
                    .withValue("message_to", mMessage.getTo())
                    .withValue("message_text", mMessage.getText())
                    .withValue("message_type", mMessage.getType())
                    .withValue("message_topic_id", mMessage.getTopicId())
                    .withValue("message_system", mMessage.getSystem())
                    .withValue("message_timestamp", mMessage.getTimestamp())
                    .withValue("message_data", mGson.toJson(mMessage.getData()))
                    .withValue("message_delivered_to", mMessage.getDeliveredTo())
                    .withValue("message_read_by", mMessage.getReadBy())
                    .withValue("message_snapshot", mMessage.getSnapShot())
                    .withValue("message_state", mMessage.getMessageState().getValue())
                    .withValue("message_participant", mMessage.getParticipant())
                    .build());
            // Conversation changes are made through TalkData directly, not added to this batch.
            addToConversation(mMessage); //add conversation
        } else {
            // Updates touch only the changeable columns; sender, recipient, text and the other
            // identity fields keep their inserted values.
            builder = ContentProviderOperation.newUpdate(thisMessageUri);
            list.add(builder.withValue("updated", IOUtils.getCurrentTimeInMillis())
                    .withValue("message_timestamp", mMessage.getTimestamp())
                    .withValue("message_snapshot", mMessage.getSnapShot())
                    .withValue("message_data", mGson.toJson(mMessage.getData()))
                    .withValue("message_state", mMessage.getMessageState().getValue())
                    .build());
            decrementConversationCount(mMessage); //modify conversation

            // The callback is queued only if a StateUpdate subscriber exists at build time; it
            // posts the uuid and state read from mMessage when it runs.
            if(BusProvider.getEventBus().hasSubscriberForEvent(TalkMessageEvent.StateUpdate.class)){
                operations.addCallback(new Runnable() {
                    @Override
                    public void run() {
                        BusProvider.getEventBus().post(new TalkMessageEvent.StateUpdate(mMessage.getUuid(), mMessage.getMessageState()));
                    }
                });
            }
        }
    }

    /**
     * Besides answering existence, this reconciles state: column 4 of the single-message
     * projection holds the stored state, and if the incoming value is lower, the stored one is
     * copied in unless the incoming state is FAILED. For instance, stored 3 with incoming 1 makes
     * the message 3, while stored 1 with incoming 3 keeps 3.
     */
    public boolean isMessageNew(String uuid) {
        final Uri uri = AbstractTalkContract.Messages.with(mContext).buildMessageUri(uuid); //has information on state
        Cursor cursor = mContext.getContentResolver().query(uri, AbstractTalkContract.Messages.PROJECTION_SINGLE, null, null, null);
        try {
            if(cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                int state = cursor.getInt(4); //keep the newer stored state
                if(mMessage.getMessageState().getValue() < state){
                    if(mMessage.getMessageState() != TalkMessage.MESSAGE_STATE.FAILED) //a failed message keeps its state
                        mMessage.setState(state);
                }
                return false;
            }
        }
        finally {
            if(cursor != null && !cursor.isClosed())
                cursor.close();
        }
        return true;
    }

    /**
     * Looks up the conversation by decoded participant id and topic, creating one keyed by the raw
     * participant id if none exists. Only an incoming message in ACKNOWLEDGED state raises the
     * unread count and can notify; every new message, outgoing ones included, becomes the
     * conversation's last message with its timestamp.
     */
    private void addToConversation(TalkMessage message){
        String uid = message.getParticipant();
        TalkData talkData = new TalkData(mContext);
        talkData.getParticipant(uid);
        TalkConversation conversation = talkData.getConversationForParticipantTopic(Utils.getParticipantIdDecoded(uid), message.getTopicId());
        int count = 0;
        if(conversation != null){
            count = conversation.getUnRead();
        }else {
            conversation = new TalkConversation();
            conversation.setUserId(uid);
            conversation.setTopicId(message.getTopicId());
        }

        if(isIncoming(message) && message.getState() == TalkMessage.MESSAGE_STATE.ACKNOWLEDGED.getValue()) {
            boolean showNotification = false;

            // Notifications are considered only with in-app notifications enabled. They are then
            // skipped when the active conversation has the same participant and topic, or when
            // Utils.getGcmId returns a value while the app is in the background.
            if (PepperTalk.getInstance(mContext).isInAppNotificationsEnabled()) {
                Conversation activeConv = Utils.getActiveConversation(mContext);
                if (activeConv != null) {
                    if (uid.equals(activeConv.getUserId()) && message.getTopicId().equals(activeConv.getTopicId()))
                        showNotification = false;
                     else
                        showNotification = true;
                } else
                    showNotification = true;

                if(Utils.getGcmId(mContext) != null && Utils.isApplicationBackground(mContext))
                    showNotification = false;
            }

            if(showNotification) {
                Intent intent = new Intent();
                intent.putExtra("sender", "pepper");
                intent.putExtra("pid", getParticipant(message));
                intent.putExtra("tid", message.getTopicId());
                intent.putExtra("message", message.getText());
                PepperTalk.getInstance(mContext).handleNotification(intent);
            }

            // The unread count rises even when no notification is shown.
            count++;
            conversation.setUnRead(count);
        }

        conversation.setLastMessageId(message.getUuid());
        conversation.setTimestamp(message.getTimestamp());
        talkData.addOrUpdateConversation(conversation);
    }

    /**
     * Continues only for an incoming message or one in READ state. The unread count drops by one
     * and is clamped at zero, so 0 stays 0 rather than becoming -1; a missing conversation leaves
     * nothing to change.
     */
    private void decrementConversationCount(TalkMessage message){
        if(!isIncoming(message) && message.getState() != TalkMessage.MESSAGE_STATE.READ.getValue())
            return;
        String uid = message.getParticipant();
        TalkData talkData = new TalkData(mContext);
        talkData.getParticipant(uid);
        TalkConversation conversation = talkData.getConversationForParticipantTopic(Utils.getParticipantIdDecoded(uid), message.getTopicId());
        if(conversation == null)
            return;
        int count = conversation.getUnRead();
        count--;
        count = count <= 0 ? 0 : count;
        conversation.setUnRead(count);
        talkData.addOrUpdateConversation(conversation);
    }

    /**
     * For a group recipient the group id is the participant; otherwise it is whichever of sender
     * and recipient is not the stored user id, and null when no user id is stored.
     */
    private String getParticipant(TalkMessage message){
        String uid = null;
            if (Utils.isGroupId(message.getTo()))
                uid = message.getTo();
            else {
                String myId = DataUtils.getUserId(mContext);
                if(myId != null) {
                    if (message.getFrom().equals(myId))
                        uid = message.getTo();
                    else
                        uid = message.getFrom();
                }
            }
        return uid;
    }

    /**
     * With no user id stored, equals(null) is false, so every message counts as incoming.
     */
    private boolean isIncoming(TalkMessage message){
        return !message.getFrom().equals(DataUtils.getUserId(mContext));
    }
}
