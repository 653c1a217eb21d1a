/*
 * Hosts the conversation list fragment and tells it which conversations to show, based on the
 * extras of the intent. A fresh launch and a new intent delivered to the running activity take the
 * same path. Each load clears the library's notifications and restyles the toolbar. It then
 * switches on the filter extra and calls one of the fragment's show methods with the participant
 * id, the topic id or both. When the fragment reports a tapped conversation, the activity starts a
 * chat with that participant and passes the topic id and title when the conversation has a topic.
 */
package com.solnevex.peppertalk.ui;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.solnevex.peppertalk.Conversation;
import com.solnevex.peppertalk.Participant;
import com.solnevex.peppertalk.PepperTalk;
import com.solnevex.peppertalk.R;
import com.solnevex.peppertalk.Topic;
import com.solnevex.peppertalk.util.Utils;

/**
 * Main activity to show all conversations
 */
public class ConversationsActivity extends AppCompatActivity implements ConversationsPepperFragment.OnConversationSelected {

    /**
     * The filter code that loadData switches on; an intent without it reads as -1.
     */
    public static final String KEY_FILTER = "key_conversations_filter";
    /**
     * The participant id used by the participant filter and the participant-and-topic filter.
     */
    public static String KEY_PARTICIPANT_ID = "key_conversations_participant_id";
    public static String KEY_TOPIC_ID = "key_conversations_topic_id";

    public static final int NOTIFICATION_REQUEST_CODE = 9002;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate and setContentView so the inflated views take it
        // on.
        setTheme(Utils.getSettings().getTheme(this));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pt_activity_conversations);
        loadData(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent keeps getIntent in step with the filter now shown.
        setIntent(intent);
        loadData(intent);
    }

    /**
     * Loads the data according to filter specified in the intent param
     */
    private void loadData(Intent intent) {
        ConversationsPepperFragment conversationFragment = (ConversationsPepperFragment) getSupportFragmentManager()
                .findFragmentById(R.id.pt_fragment_conversations);
        Bundle bundle = intent.getExtras();

        int filter = bundle.getInt(KEY_FILTER, -1);
        String participantId = bundle.getString(KEY_PARTICIPANT_ID);
        String topicId = bundle.getString(KEY_TOPIC_ID);
        // Notifications are cleared on every load, whichever filter follows.
        resetNotification();

        setupToolbar();

        // Any code that matches no case, including the -1 default, shows all conversations.
        switch (filter) {
            case Const.ALL:
                conversationFragment.showAllConversations();
                break;
            case Const.FILTER_PARTICIPANT:
                conversationFragment.showConversationsByParticipantId(participantId);
                break;
            case Const.FILTER_TOPIC:
                conversationFragment.showConversationsByTopicId(topicId);
                break;
            case Const.FILTER_PARTICIPANT_TOPIC:
                conversationFragment.showConversationByParticipantTopic(participantId, topicId);
                break;
            default:
                conversationFragment.showAllConversations();
        }
    }


    /**
     * Resets all the notification on conversation load
     */
    private void resetNotification() {
        // An intent with reset set to true and what set to all is handed to PepperTalk's
        // notification handling.
        Intent resetIntent = new Intent();
        resetIntent.putExtra("reset", true);
        resetIntent.putExtra("what", "all");
        PepperTalk.getInstance(this).handleNotification(resetIntent);
    }

    /**
     * setups up toolbar with proper color
     */
    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.pt_toolbar_conversations);
        setSupportActionBar(toolbar);

        ImageButton back = (ImageButton) toolbar.findViewById(R.id.pt_button_back);
        TextView text = (TextView) toolbar.findViewById(R.id.pt_conversations);

        // The title and back arrow turn white on a dark primary color and black on a light one, so
        // they stay readable on the toolbar.
        if (Utils.isColorDark(Utils.getThemePrimaryColor(this))) {
            int color = Color.WHITE;
            text.setTextColor(color);
            // The back icon is tinted through DrawableCompat and then set back on the button.
            Drawable drawable = DrawableCompat.wrap(back.getDrawable());
            DrawableCompat.setTint(drawable, color);
            DrawableCompat.unwrap(drawable);
            back.setImageDrawable(drawable);
        } else {
            int color = Color.BLACK;
            text.setTextColor(color);
            Drawable drawable = DrawableCompat.wrap(back.getDrawable());
            DrawableCompat.setTint(drawable, color);
            DrawableCompat.unwrap(drawable);
            back.setImageDrawable(drawable);
        }

        // The back button acts like the system back key.
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

    }

    @Override
    public void onConversationSelected(Conversation conversation) {
        Participant participant;
        Topic topic;
        // The topic id and title stay null when the conversation has no topic, and those nulls are
        // passed on to the chat builder.
        String topicId = null;
        String topicTitle = null;
        participant = conversation.getParticipant();
        topic = conversation.getTopic();
        if (topic != null) {
            topicId = topic.getId();
            topicTitle = topic.getTitle();
        }

        // No chat starts without a participant; the stored participant id is decoded before it
        // goes to chatWithParticipant.
        if (participant != null) {
            PepperTalk.getInstance(this)
                    .chatWithParticipant(Utils.getParticipantIdDecoded(participant.getId()))
                    .topicId(topicId)
                    .topicTitle(topicTitle)
                    .start();
        }
    }
}
