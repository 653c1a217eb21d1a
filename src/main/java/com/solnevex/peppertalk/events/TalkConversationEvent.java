/*
 * Holds a participant id, topic id and count. The constructor's participantId parameter is stored
 * as userId and comes back through getUserId.
 */
package com.solnevex.peppertalk.events;

public class TalkConversationEvent {
    private String userId;
    private String topicId;
    private int count;

    public TalkConversationEvent(String participantId, String topicId, int newCount) {
        this.userId=participantId;
        this.topicId=topicId;
        this.count=newCount;
    }

    public String getUserId() {
        return userId;

    }

    public String getTopicId() {
        return topicId;
    }

    public int getCount() {
        return count;
    }
}
