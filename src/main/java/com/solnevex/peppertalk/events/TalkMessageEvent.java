/*
 * Groups five message-related event types as static nested classes, with the outer class serving
 * only as a namespace. Outgoing wraps a TalkPayload, Incoming and Read each wrap a TalkMessage,
 * StateUpdate pairs a message uuid with a MESSAGE_STATE, and ReadUserTopic names a participant and
 * a topic.
 */
package com.solnevex.peppertalk.events;

import com.solnevex.peppertalk.io.model.TalkMessage;
import com.solnevex.peppertalk.io.model.TalkPayload;

public class TalkMessageEvent {

    /**
     * Private, so no code outside this class can create one; only the nested classes are
     * constructed.
     */
    private TalkMessageEvent() {
    }

    public static class Outgoing {

        TalkPayload payload;

        public Outgoing(TalkPayload payload) {
            this.payload = payload;
        }

        public TalkPayload getPayload() {
            return payload;
        }

    }

    /**
     * A new message from another participant, posted once it is stored.
     */
    public static class Incoming {

        TalkMessage message;

        public Incoming(TalkMessage message) {
            this.message = message;
        }

        public TalkMessage getMessage() {
            return message;
        }

    }

    /**
     * Same shape as Incoming but a separate type with no shared supertype, so a subscriber for one
     * never receives the other.
     */
    public static class Read {

        TalkMessage message;

        public Read(TalkMessage message) {
            this.message = message;
        }

        public TalkMessage getMessage() {
            return message;
        }

    }

    public static class StateUpdate {
        TalkMessage.MESSAGE_STATE state;
        String messageUuid;

        public StateUpdate(String uuid,TalkMessage.MESSAGE_STATE state) {
            this.messageUuid=uuid;
            this.state = state;
        }

        public String getMessageUuid() {
            return messageUuid;
        }

        public TalkMessage.MESSAGE_STATE getState() {
            return state;
        }
    }



    /**
     * Unlike the other nested classes, its fields have setters, so any handler holding the same
     * instance can rewrite the participant and topic.
     */
    public static class ReadUserTopic {
        String participantId;
        String topicId;

        public ReadUserTopic(String participantId, String topicId) {
            this.participantId = participantId;
            this.topicId = topicId;
        }

        public String getParticipantId() {
            return participantId;
        }

        public void setParticipantId(String participantId) {
            this.participantId = participantId;
        }

        public String getTopicId() {
            return topicId;
        }

        public void setTopicId(String topicId) {
            this.topicId = topicId;
        }
    }

}
