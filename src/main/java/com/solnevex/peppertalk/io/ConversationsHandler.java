/*
 * Turns one JSON conversation record into a single content-provider write on a shared batch.
 * process parses the element into mConversation, and makeContentProviderOperations then queries
 * the provider to choose between an insert and an update for that user and topic. When the unread
 * count differs from the stored one, a callback is added to the batch that posts a
 * TalkConversationEvent.
 */
package com.solnevex.peppertalk.io;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.solnevex.peppertalk.events.BusProvider;
import com.solnevex.peppertalk.events.TalkConversationEvent;
import com.solnevex.peppertalk.io.model.TalkConversation;
import com.solnevex.peppertalk.util.Utils;
import com.google.gson.JsonElement;

import java.util.ArrayList;

class ConversationsHandler extends JSONHandler {
    TalkConversation mConversation;
    /**
     * Stored unread count of the existing row, set only by isConversationNew; -1 means no row has
     * been read yet.
     */
    int currentCount = -1;

    public ConversationsHandler(Context context) {
        super(context);
    }

    @Override
    public void makeContentProviderOperations(ContentOperationsBatchWithCallbacks batch) {
        // Nothing is written until process has parsed a conversation.
        if (mConversation == null) {
            return;
        }
        boolean isNewConversation = isConversationNew(mConversation.getUserId(), mConversation.getTopicId());
        buildConversation(isNewConversation, batch);
    }

    @Override
    public void process(JsonElement element) {
        mConversation = mGson.fromJson(element, TalkConversation.class);
    }

    private void buildConversation(boolean isNew,
                                   ContentOperationsBatchWithCallbacks operations) {
        ArrayList<ContentProviderOperation> list = operations.getBatch();
        final Uri uri = TalkContract.addCallerIsSyncAdapterParameter(
                AbstractTalkContract.Conversations.with(mContext).getContentUri());
        final Uri existingUri = TalkContract.addCallerIsSyncAdapterParameter(
                AbstractTalkContract.Conversations.with(mContext).buildConversationUserTopicUri(
                        mConversation.getUserId(), mConversation.getTopicId()));
        if (isNew) {

            // Create a new conversation
            ContentProviderOperation.Builder builder =
                    ContentProviderOperation.newInsert(uri);
            list.add(builder.withValue("updated", IOUtils.getCurrentTimeInMillis())
                    .withValue("conversation_user_id", mConversation.getUserId())
                    .withValue("conversation_topic_id", mConversation.getTopicId())
                    .withValue("conversation_last_message_id",
                            mConversation.getLastMessageId())
                    .withValue("conversation_un_read", mConversation.getUnRead())
                    .withValue("conversation_timestamp",
                            mConversation.getTimestamp())
                    .build());
        } else {
            // update conversation
            ContentProviderOperation.Builder builder =
                    ContentProviderOperation.newUpdate(existingUri);
            list.add(builder.withValue("updated", IOUtils.getCurrentTimeInMillis())
                    .withValue("conversation_last_message_id",
                            mConversation.getLastMessageId())
                    .withValue("conversation_un_read", mConversation.getUnRead())
                    .withValue("conversation_timestamp",
                            mConversation.getTimestamp())
                    .build());
        }

        // Example: stored unread 2 and incoming 3 adds the callback, while incoming 2 adds none.
        // With no stored row, the starting -1 differs from any unread count that is not negative.
        if (currentCount != mConversation.getUnRead()) {
            operations.addCallback(new Runnable() {
                @Override
                public void run() {
                    // Reads the field when the callback runs, not when it is created.
                    notifyConversationChanged(mConversation);
                }
            });
        }

    }

    /**
     * Returns false and records column 3 of the row as currentCount when a row exists for the user
     * and topic. A null cursor or zero rows counts as new.
     */
    public boolean isConversationNew(String userId, String topicId) {
        final Uri uri = AbstractTalkContract.Conversations.with(mContext).buildConversationUserTopicUri(userId, topicId);
        final Cursor cursor = mContext.getContentResolver().query(uri,
                AbstractTalkContract.Conversations.PROJECTION_SINGLE,
                null, null, null
        );
        if (cursor != null) {
            try {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    currentCount = cursor.getInt(3);
                    cursor.close();
                    return false;
                }
            } finally {
                // The early return has already closed the cursor, so it is closed here only on the
                // other paths.
                if (!cursor.isClosed())
                    cursor.close();
            }
        }
        return true;
    }

    private void notifyConversationChanged(TalkConversation conversation) {
        BusProvider.getEventBus().post(new TalkConversationEvent(
                Utils.getParticipantIdDecoded(conversation.getUserId()),
                conversation.getTopicId(), conversation.getUnRead()));
    }
}
