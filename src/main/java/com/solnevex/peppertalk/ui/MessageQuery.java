/*
 * Holds the constants for one message query: a token value, the sort order, the list of projected
 * columns (message columns followed by user columns), and the index of each column in that list.
 */
package com.solnevex.peppertalk.ui;

interface MessageQuery {
    int _TOKEN = 0x14;

    /**
     * Oldest messages first, ordered by their millisecond timestamp.
     */
    String SORT = "message_timestamp ASC";

    /**
     * The order of this array fixes the index constants below, so adding, removing or moving an
     * entry means renumbering them. The message_date entry divides the millisecond timestamp by
     * 1000 and uses SQLite's date() to make a local YYYY-MM-DD text.
     */
    String[] PROJECTION = {
            "_id",
            "message_uuid",
            "message_from",
            "message_to",
            "message_state",
            "message_participant",
            "message_text",
            "message_data",
            "message_timestamp",
            "message_type",
            "message_topic_id",
            "message_system",
            "message_delivered_to",
            "message_read_by",
            "message_snapshot",
            "date(message_timestamp/1000, 'unixepoch', 'localtime') AS message_date",
            "user_id",
            "user_name",
            "user_phone",
            "user_image",
            "user_online",
            "user_muted_participants",
            "user_blocked_participants",
            "user_last_timestamp"
    };

    /**
     * Each constant is the position of its column in PROJECTION, for use with Cursor getters; for
     * example, MESSAGE_DATE is 15 because the date expression is the sixteenth entry.
     */
    int ID = 0;
    int MESSAGE_UUID = 1;
    int MESSAGE_FROM = 2;
    int MESSAGE_TO = 3;
    int MESSAGE_STATE = 4;
    int MESSAGE_PARTICIPANT = 5;
    int MESSAGE_TEXT = 6;
    int MESSAGE_DATA = 7;
    int MESSAGE_TIMESTAMP = 8;
    int MESSAGE_TYPE = 9;
    int MESSAGE_TOPIC_ID = 10;
    int MESSAGE_SYSTEM = 11;
    int MESSAGE_DELIVERED_TO = 12;
    int MESSAGE_READ_BY = 13;
    int MESSAGE_SNAPSHOT = 14;
    int MESSAGE_DATE = 15;
    int USER_ID = 16;
    int USER_NAME = 17;
    int USER_PHONE = 18;
    int USER_IMAGE = 19;
    int USER_ONLINE = 20;
    int USER_MUTED_PARTICIPANTS = 21;
    int USER_BLOCKED_PARTICIPANTS = 22;
    int USER_LAST_TIMESTAMP = 23;
}
