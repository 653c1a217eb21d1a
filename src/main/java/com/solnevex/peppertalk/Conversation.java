/*
 * Holds one conversation record as Gson reads it from JSON: the user and topic ids, the topic
 * title, the unread count, the last message id and the timestamp. The participant and topic are
 * attached afterwards through setters. toString joins the ids and the count, and adds participant
 * and topic details only when those are set.
 */
package com.solnevex.peppertalk;

import com.google.gson.annotations.SerializedName;

/**
 * The SDK model. Holds details about the contact and the messages
 * exchanged between them.
 */
public class Conversation {

    @SerializedName("user_id")
    protected String userId;
    @SerializedName("topic_id")
    protected String topicId;
    @SerializedName("topic_title")
    private String topicTitle;
    @SerializedName("conversation_unread")
    protected int unRead;
    @SerializedName("conversation_last_msg_id")
    protected String lastMessageId;
    @SerializedName("conversation_timestamp")
    protected String timestamp;

    /**
     * Marked transient, so Gson skips it both ways; after parsing it stays null until
     * setParticipant is called.
     */
    private transient Participant participant;
    private Topic topic;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getTopicId() {
        return topicId;
    }

    public void setTopicId(String topicId) {
        this.topicId = topicId;
    }

    public int getUnRead() {
        return unRead;
    }

    public void setUnRead(int unRead) {
        this.unRead = unRead;
    }

    public String getLastMessageId() {
        return lastMessageId;
    }

    public void setLastMessageId(String lastMessageId) {
        this.lastMessageId = lastMessageId;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public Participant getParticipant() {
        return participant;
    }

    public String getTopicTitle() {
        return topicTitle;
    }

    public void setTopicTitle(String topicTitle) {
        this.topicTitle = topicTitle;
    }

    public void setParticipant(Participant participant) {
        this.participant = participant;
    }

    public Topic getTopic() {
        return topic;
    }

    public void setTopic(Topic topic) {
        this.topic = topic;
    }

    @Override
    public String toString() {
        // Java string concatenation prints null as "null". For example, userId "u1", topicId "t9"
        // and unRead 3 with no participant or topic give "u1 t9 3".
        String string = this.userId + " " + this.topicId + " " + this.unRead;
        if (participant != null) {
            string += " " + participant.getId() + " " + participant.getName();
        }
        // The title is read from the Topic field directly, not through a getter.
        if (this.topic != null) {
            string += " " + topic.title;
        }
        return string;
    }
}
