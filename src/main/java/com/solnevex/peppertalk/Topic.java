/*
 * Holds a topic as Gson reads it from its topic_-prefixed keys, with plain getters and setters.
 * title is package-private while the others are protected, so subclasses reach the rest but only
 * this package reaches title without its accessors.
 */
package com.solnevex.peppertalk;

import com.google.gson.annotations.SerializedName;

/**
 * A conversation topic: its title, unread count and latest message. The title is read directly by
 * classes of this package.
 */
public class Topic {

    @SerializedName("topic_id")
    protected String id;
    @SerializedName("topic_title")
    String title;
    @SerializedName("topic_unread")
    protected int unRead;
    @SerializedName("topic_last_message_id")
    protected String lastMessageId;
    /**
     * Kept as text as received; nothing here parses it.
     */
    @SerializedName("topic_timestamp")
    protected String timestamp;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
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
}
