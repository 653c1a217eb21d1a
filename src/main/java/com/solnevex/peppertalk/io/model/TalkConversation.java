package com.solnevex.peppertalk.io.model;

import com.solnevex.peppertalk.Conversation;

/**
 * Wrapper for the Conversation entity class
 */
public class TalkConversation extends Conversation{
}
