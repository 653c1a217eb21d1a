/*
 * Collects a filter and an optional participant id and topic id through chained calls, then show
 * opens ConversationsActivity with them as intent extras. Nothing happens until filter is called,
 * because the default of -1 makes show return at once. The participant id is kept in its encoded
 * form, so the activity receives the encoded value.
 */
package com.solnevex.peppertalk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.solnevex.peppertalk.ui.Const;
import com.solnevex.peppertalk.ui.ConversationsActivity;
import com.solnevex.peppertalk.util.Utils;

class ConversationsRequest {

    private Context context;
    /**
     * -1 means no filter has been chosen; show does nothing while it holds.
     */
    private int filter = -1;
    private String participantId, topicId;

    ConversationsRequest(Context context) {
        this.context = context;
    }

    public ConversationsRequest filter(int filter) {
        this.filter = filter;
        return this;
    }

    public ConversationsRequest participantId(String participantId) {
        this.participantId = Utils.getParticipantIdEncoded(participantId);
        return this;
    }

    public ConversationsRequest topicId(String topicId) {
        this.topicId = topicId;
        return this;
    }

    public void show() {

        if (this.filter == -1)
            return;

        // Const.ALL shows every conversation and ignores any participant or topic id.
        if (this.filter == Const.ALL) {
            // patterns are ignored even if they are set
            showConversations();
            return;
        }

        // Any other filter needs at least one id; with both ids null it only logs and opens
        // nothing.
        if (participantId == null && topicId == null) {
            Log.d("PepperTalk", "Participant ID or Topic ID is null. No conversations to show.");
            return;
        }
        // conversation activity will handle filteration for topic id and participant id
        showConversations();
    }


    private void showConversations() {
        Intent intent = new Intent(context, ConversationsActivity.class);
        // Android needs FLAG_ACTIVITY_NEW_TASK to start an activity from a non-Activity context
        // such as the application. CLEAR_TOP reuses an existing ConversationsActivity in the task
        // and drops the screens above it.
        if (!(context instanceof Activity)) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        // The ids may still be null here, for example under Const.ALL; they are passed as they
        // are.
        intent.putExtra(ConversationsActivity.KEY_FILTER, filter);
        intent.putExtra(ConversationsActivity.KEY_PARTICIPANT_ID, participantId);
        intent.putExtra(ConversationsActivity.KEY_TOPIC_ID, topicId);
        context.startActivity(intent);
    }

}
