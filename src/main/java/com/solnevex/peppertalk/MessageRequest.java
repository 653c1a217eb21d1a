package com.solnevex.peppertalk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.solnevex.peppertalk.ui.ChatActivity;
import com.solnevex.peppertalk.ui.ChatPepperFragment;

/**
 * Builds a request to open the chat screen with a participant,
 * optionally with a topic and a message.
 */
public class MessageRequest {

    Context context;
    Activity activity;
    String to, text;
    String topicId = null, topicTitle = null;
    /**
     * -1 means no text was set, 1 opens the chat sending the text, and 2 opens it with the text in
     * the composer.
     */
    int doText = -1;


    MessageRequest(String userId, Context context) {
        // The recipient id is stored as given, not encoded, unlike the other request builders.
        this.to = userId;
        this.context = context;
    }


    /**
     * Set the context of the current screen
     *
     * @param activity Activity to be set as context
     * @return MessageRequest
     */
    public MessageRequest activity(Activity activity) {
        this.activity = activity;
        return this;
    }


    /**
     * Set the text message to be sent
     * and opens the chat window
     * @param text String
     * @return MessageRequest
     * @deprecated use sendMessage().
     */
    @Deprecated
    public MessageRequest text(String text) {
        return sendMessage(text);
    }

    /**
     * Set the text message to be sent
     * and opens the chat window, in sending state.
     * @param text String
     * @return MessageRequest
     */
    public MessageRequest sendMessage(String text) {
        this.text = text;
        // Composing mode wins once chosen. For example, populateMessage("a").sendMessage("b")
        // opens the composer with "b".
        if (doText < ChatActivity.POPULATE_TEXT) {
            doText = ChatActivity.SEND_TEXT;
        }
        return this;
    }

    /**
     * Set the text message to be sent
     * and opens the chat window, in composing state.
     * @param text String
     * @return MessageRequest
     */
    public MessageRequest populateMessage(String text) {
        this.text = text;
        this.doText = ChatActivity.POPULATE_TEXT;
        return this;
    }


    /**
     * Set the topic id. Adding a topic and message to the
     * conversation will start the thread with the topic.
     *
     * @param topicId Id of the topic
     * @return MessageRequest
     */
    public MessageRequest topicId(String topicId) {
        this.topicId = topicId;
        return this;
    }

    /**
     * Set the topic subject/title
     *
     * @param topicTitle topic subject
     * @return MessageRequest
     */
    public MessageRequest topicTitle(String topicTitle) {
        this.topicTitle = topicTitle;
        return this;
    }

    /**
     * This method can be used to obtain a {@link ChatPepperFragment}
     * directly. Used to launch Pepper Talk chat window through fragments.
     *
     * @return {@link ChatPepperFragment} object with user settings
     */
    public ChatPepperFragment getFragment() {
        // The fragment gets only the recipient and topic; text, doText and activity are not
        // passed.
        return ChatPepperFragment.getInstance(this.context, this.to, this.topicId, this.topicTitle);
    }

    /**
     * Opens the chat window.
     */
    public void start() {
        Context c = this.context;
        // An activity, when given, is preferred as the launching context.
        if (this.activity != null) {
            c = this.activity;
        }

        Intent intent = new Intent(c, ChatActivity.class);
        // Starting from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
        if (!(c instanceof Activity)) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.putExtra(ChatActivity.CHAT_USER_ID, to);
        intent.putExtra(ChatActivity.CHAT_TEXT, text);
        intent.putExtra(ChatActivity.CHAT_DO_TEXT, doText);
        intent.putExtra(ChatActivity.CHAT_TOPIC_ID, topicId);
        intent.putExtra(ChatActivity.CHAT_TOPIC_TITLE, topicTitle);


        c.startActivity(intent);
    }
}
