package com.solnevex.peppertalk.ui;

/**
 * SQLQuery for  conversations cursors
 */
interface ConversationQuery {

    /**
     * Loader id. The fragment creates and accepts results only for this id.
     */
    int _TOKEN = 21;

    /**
     * Each topic's conversations come together, the latest topic first, and newest conversations
     * come first within a topic: the adapter writes a topic's header only once.
     */
    String SORT = "topic_timestamp DESC, conversation_topic_id, conversation_timestamp DESC";

    String[] PROJECTION = {
            "_id",
            "conversation_user_id",
            "conversation_topic_id",
            "conversation_un_read",
            "conversation_last_message_id",
            "conversation_timestamp",
            "user_id",
            "user_name",
            "user_phone",
            "user_image",
            "group_id",
            "group_name",
            "group_owner",
            "group_members",
            "group_image",
            "topic_id",
            "topic_title",
            "topic_last_message_id",
            "topic_unread",
            "topic_timestamp",
    };
    /**
     * These indices must match the order of PROJECTION. Adding or removing a column means shifting
     * every index after it.
     */
    int _ID = 0;
    int CONV_USER_ID = 1;
    int CONV_TOPIC_ID = 2;
    int CONV_UN_READ = 3;
    int CONV_LAST_MESSAGE_ID = 4;
    int CONV_TIMESTAMP = 5;
    int USER_ID = 6;
    int USER_NAME = 7;
    int USER_PHONE = 8;
    int USER_IMAGE = 9;
    int GROUP_ID = 10;
    int GROUP_NAME = 11;
    int GROUP_OWNER = 12;
    int GROUP_MEMBERS = 13;
    int GROUP_IMAGE = 14;
    int TOPIC_ID = 15;
    int TOPIC_TITLE = 16;
    int TOPIC_LAST_MESSAGE_ID = 17;
    int TOPIC_UNREAD = 18;
    int TOPIC_TIMESTAMP = 19;

}
