/*
 * Declares conversation access in two forms. The get methods return conversations, filtered by
 * topic, by participant or by both. The show methods display those same selections.
 */
package com.solnevex.peppertalk;

import java.util.List;

interface IConversations {

    List<Conversation> getAllConversationsList();

    List<Conversation> getConversationsByTopicId(String topicId);

    List<Conversation> getConversationsByParticipantId(String participantId);

    Conversation getConversationByParticipantTopic(String participantId, String topicId);

    void showAllConversations();

    void showConversationsByTopicId(String topicId);

    void showConversationsByParticipantId(String participantId);

    void showConversationByParticipantTopic(String participantId, String topicId);
}
