/*
 * Defines the column names, projections, cursor index constants and URI builders for a content
 * provider with five tables: users, groups, messages, conversations and topics. Each nested column
 * interface pairs a PROJECTION array with INDEX_ constants that give each column's position in
 * that array, so reading a cursor by index relies on the two staying in step. Each table class is
 * a lazily created singleton holding a Context. Its getContentUri appends the table path to
 * DataUtils.getBaseContentUri, its build methods append more segments, and its matching get
 * methods read them back from fixed path-segment positions. ConversationQuery describes one wide
 * projection spanning conversation, user, group and topic columns, sorted newest first.
 */
package com.solnevex.peppertalk.io;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

/**
 * Pepper content provider helper class.
 * Contains definitions for the supported URIs and columns.
 */
public abstract class AbstractTalkContract {

    /**
     * Path segments appended to the base content URI, one per table; PATH_USERS and PATH_TOPICS
     * are also reused as inner segments in message, conversation and topic URIs.
     */
    private static final String PATH_USERS = "users";
    private static final String PATH_GROUPS = "groups";
    private static final String PATH_MESSAGES = "messages";
    private static final String PATH_CONVERSATIONS = "conversations";
    private static final String PATH_TOPICS = "topics";

    interface UserColumns{
        String USER_ID = "user_id";
        String USER_NAME = "user_name";
        String USER_PHONE = "user_phone";
        String USER_IMAGE = "user_image";
        String USER_ONLINE = "user_online";
        String USER_MUTED_PARTICIPANTS = "user_muted_participants";
        String USER_BLOCKED_PARTICIPANTS = "user_blocked_participants";
        String USER_LAST_TIMESTAMP = "user_last_timestamp";
        public static final int _TOKEN = 0x12;
        /**
         * Short projection; because it is a prefix of PROJECTION, INDEX_ID and INDEX_USER_ID (0
         * and 1) read the same columns from a cursor built with either array.
         */
        public static final String[] PROJECTION_SINGLE = {

            BaseColumns._ID, USER_ID

        };
        /**
         * Column order here defines the INDEX_ constants below; inserting or moving a column
         * requires renumbering every later index.
         */
        public static final String[] PROJECTION = {

            BaseColumns._ID,
            USER_ID, USER_NAME,
            USER_PHONE, USER_IMAGE, USER_ONLINE,
            USER_MUTED_PARTICIPANTS, USER_BLOCKED_PARTICIPANTS
            , USER_LAST_TIMESTAMP
        };
        /**
         * Positions within PROJECTION, e.g. cursor.getString(INDEX_USER_NAME) reads column 2,
         * which is USER_NAME only for a cursor queried with this PROJECTION.
         */
        public static final int INDEX_ID = 0x0;
        public static final int INDEX_USER_ID = 0x1;
        public static final int INDEX_USER_NAME = 0x2;
        public static final int INDEX_USER_PHONE = 0x3;
        public static final int INDEX_USER_IMAGE = 0x4;
        public static final int INDEX_USER_ONLINE = 0x5;
        public static final int INDEX_USER_MUTED_PARTICIPANTS = 0x6;
        public static final int INDEX_USER_BLOCKED_PARTICIPANTS = 0x7;
        public static final int INDEX_USER_LAST_TIMESTAMP = 0x8;

    }


    interface GroupColumns{

        String GROUP_ID = "group_id";
        String GROUP_NAME = "group_name";
        String GROUP_OWNER = "group_owner";
        String GROUP_MEMBERS = "group_members";
        String GROUP_IMAGE = "group_image";
        String GROUP_TYPE = "group_type";

        public static final int _TOKEN = 0x13;
        /**
         * Prefix of PROJECTION, so INDEX_ID, INDEX_GROUP_ID and INDEX_GROUP_NAME (0 to 2) are
         * valid for cursors from either array.
         */
        public static final String[] PROJECTION_SINGLE = {

                BaseColumns._ID, GROUP_ID, GROUP_NAME

        };
        public static final String[] PROJECTION = {

            BaseColumns._ID, GROUP_ID, GROUP_NAME,
            GROUP_OWNER,GROUP_MEMBERS,GROUP_IMAGE,GROUP_TYPE
        };

        /**
         * Positions within PROJECTION; GROUP_TYPE is last at 6.
         */
        public static final int INDEX_ID = 0x0;
        public static final int INDEX_GROUP_ID = 0x1;
        public static final int INDEX_GROUP_NAME = 0x2;
        public static final int INDEX_GROUP_OWNER = 0x3;
        public static final int INDEX_GROUP_MEMBERS=0x4;
        public static final int INDEX_GROUP_IMAGE=0x5;
        public static final int INDEX_GROUP_TYPE=0x6;

    }

    interface MessageColumns{
        String MESSAGE_UUID = "message_uuid";
        String MESSAGE_FROM = "message_from";
        String MESSAGE_TO = "message_to";
        String MESSAGE_TEXT = "message_text";
        String MESSAGE_DATA = "message_data";
        String MESSAGE_TIMESTAMP = "message_timestamp";
        String MESSAGE_TYPE = "message_type";
        String MESSAGE_TOPIC_ID = "message_topic_id";
        String MESSAGE_SYSTEM = "message_system";
        String MESSAGE_DELIVERED_TO = "message_delivered_to";
        String MESSAGE_READ_BY="message_read_by";
        String MESSAGE_SNAPSHOT="message_snapshot";
        String MESSAGE_STATE="message_state";
        String MESSAGE_PARTICIPANT="message_participant";

        public static final int _TOKEN = 0x14;
        /**
         * Prefix of PROJECTION, so indices 0 to 5 (up to INDEX_MESSAGE_PARTICIPANT) work on
         * cursors from either array.
         */
        public static final String[] PROJECTION_SINGLE = {

            BaseColumns._ID, MESSAGE_UUID,MESSAGE_FROM,MESSAGE_TO,MESSAGE_STATE,
            MESSAGE_PARTICIPANT

        };
        /**
         * MESSAGE_STATE and MESSAGE_PARTICIPANT come early here, before MESSAGE_TEXT, so they fall
         * inside the short projection; this is why the INDEX_ values do not follow the order in
         * which the column names are declared.
         */
        public static final String[] PROJECTION = {

            BaseColumns._ID, MESSAGE_UUID, MESSAGE_FROM,MESSAGE_TO,MESSAGE_STATE,
            MESSAGE_PARTICIPANT,MESSAGE_TEXT,MESSAGE_DATA,MESSAGE_TIMESTAMP,
            MESSAGE_TYPE,MESSAGE_TOPIC_ID,MESSAGE_SYSTEM,MESSAGE_DELIVERED_TO,
            MESSAGE_READ_BY, MESSAGE_SNAPSHOT

        };

        /**
         * Positions within PROJECTION, 0 to 14; INDEX_MESSAGE_STATE is 4 even though MESSAGE_STATE
         * is declared after MESSAGE_READ_BY.
         */
        public static final int INDEX_ID = 0x0;
        public static final int INDEX_MESSAGE_UUID = 0x1;
        public static final int INDEX_MESSAGE_FROM = 0x2;
        public static final int INDEX_MESSAGE_TO = 0x3;
        public static final int INDEX_MESSAGE_STATE =0x4;
        public static final int INDEX_MESSAGE_PARTICIPANT=0x5;
        public static final int INDEX_MESSAGE_TEXT = 0x6;
        public static final int INDEX_MESSAGE_DATA = 0x7;
        public static final int INDEX_MESSAGE_TIMESTAMP = 0x8;
        public static final int INDEX_MESSAGE_TYPE=0x9;
        public static final int INDEX_MESSAGE_TOPIC_ID=0xa;
        public static final int INDEX_MESSAGE_SYSTEM=0xb;
        public static final int INDEX_MESSAGE_DELIVERED_TO=0xc;
        public static final int INDEX_MESSAGE_READ_BY=0xd;
        public static final int INDEX_MESSAGE_SNAPSHOT=0xe;

    }

    interface ConversationColumns{

        String CONVERSATION_USER_ID = "conversation_user_id";
        String CONVERSATION_TOPIC_ID = "conversation_topic_id";
        String CONVERSATION_UN_READ = "conversation_un_read";
        String CONVERSATION_LAST_MESSAGE_ID="conversation_last_message_id";
        String CONVERSATION_TIMESTAMP="conversation_timestamp";
        public static final int _TOKEN = 0x15;
        /**
         * Prefix of PROJECTION, so indices 0 to 3 (up to INDEX_CONVERSATION_UN_READ) are valid for
         * cursors from either array.
         */
        public static final String[] PROJECTION_SINGLE = {

            BaseColumns._ID, CONVERSATION_USER_ID , CONVERSATION_TOPIC_ID , CONVERSATION_UN_READ

        };
        public static final String[] PROJECTION = {

            BaseColumns._ID, CONVERSATION_USER_ID ,
            CONVERSATION_TOPIC_ID , CONVERSATION_UN_READ ,
            CONVERSATION_LAST_MESSAGE_ID,
            CONVERSATION_TIMESTAMP

        };

        /**
         * Positions within PROJECTION, 0 to 5.
         */
        public static final int INDEX_ID = 0x0;
        public static final int INDEX_CONVERSATION_USER_ID = 0x1;
        public static final int INDEX_CONVERSATION_TOPIC_ID = 0x2;
        public static final int INDEX_CONVERSATION_UN_READ = 0x3;
        public static final int INDEX_CONVERSATION_LAST_MESSAGE_ID =0x4;
        public static final int INDEX_CONVERSATION_TIMESTAMP=0x5;

    }


    /**
     * Describes a 20-column projection whose int constants are cursor positions, not column names;
     * ConversationQuery.USER_ID is the int 6, unlike UserColumns.USER_ID, the string "user_id".
     */
    public interface ConversationQuery {
        public static final int _TOKEN = 0x15;
        /**
         * Orders rows by conversation_timestamp descending, so the most recent conversation comes
         * first.
         */
        public static final String SORT = ConversationColumns.CONVERSATION_TIMESTAMP+" DESC";
        /**
         * Order is _ID, five conversation columns (1 to 5), four user columns (6 to 9), five group
         * columns without GROUP_TYPE (10 to 14), then five topic columns (15 to 19). The topic
         * block puts TOPIC_LAST_MESSAGE_ID before TOPIC_UNREAD, which is the reverse of
         * TopicColumns.PROJECTION.
         */
        public static final String[] PROJECTION={
                BaseColumns._ID,
                //Conversation
                ConversationColumns.CONVERSATION_USER_ID,
                ConversationColumns.CONVERSATION_TOPIC_ID,
                ConversationColumns.CONVERSATION_UN_READ,
                ConversationColumns.CONVERSATION_LAST_MESSAGE_ID,
                ConversationColumns.CONVERSATION_TIMESTAMP,
        //User
                UserColumns.USER_ID, UserColumns.USER_NAME,
                UserColumns.USER_PHONE, UserColumns.USER_IMAGE,
                //Group
                GroupColumns.GROUP_ID, GroupColumns.GROUP_NAME, GroupColumns.GROUP_OWNER,
                GroupColumns.GROUP_MEMBERS, GroupColumns.GROUP_IMAGE,
                //Topic
                TopicColumns.TOPIC_ID, TopicColumns.TOPIC_TITLE,
                TopicColumns.TOPIC_LAST_MESSAGE_ID, TopicColumns.TOPIC_UNREAD,
                TopicColumns.TOPIC_TIMESTAMP
        };
        /**
         * Must match the position of each entry in PROJECTION above; for example, GROUP_ID is 0xa
         * because ten entries precede group_id.
         */
        int _ID = 0x0;
        int CONV_USER_ID=0x1;
        int CONV_TOPIC_ID =0x2 ;
        int CONV_UN_READ=0x3;
        int CONV_LAST_MESSAGE_ID=0x4;
        int CONV_TIMESTAMP=0x5;

        int USER_ID=0x6;
        int USER_NAME=0x7;

        int USER_PHONE=0x8;

        int USER_IMAGE=0x9;

        int GROUP_ID = 0xa;
        int GROUP_NAME=0xb;

        int GROUP_OWNER=0xc;

        int GROUP_MEMBERS=0xd;

        int GROUP_IMAGE=0xe;

        /**
         * Topic positions 15 to 19; TOPIC_LAST_MESSAGE_ID is 17 and TOPIC_UNREAD is 18, following
         * this PROJECTION rather than TopicColumns.
         */
        int TOPIC_ID=0xf;

        int TOPIC_TITLE=0x10;

        int TOPIC_LAST_MESSAGE_ID=0x11;

        int TOPIC_UNREAD=0x12;

        int TOPIC_TIMESTAMP=0x13;
    }

    interface TopicColumns{
        String TOPIC_ID = "topic_id";
        String TOPIC_TITLE = "topic_title";
        String TOPIC_UNREAD = "topic_unread";
        String TOPIC_LAST_MESSAGE_ID="topic_last_message_id";
        String TOPIC_TIMESTAMP="topic_timestamp";
        public static final int _TOKEN = 0x16;
        public static final String[] PROJECTION_SINGLE = {

                BaseColumns._ID, TOPIC_ID , TOPIC_TITLE

        };
        /**
         * Positions follow the INDEX_ constants below, with TOPIC_UNREAD at 3 and
         * TOPIC_LAST_MESSAGE_ID at 4.
         */
        public static final String[] PROJECTION = {

                BaseColumns._ID, TOPIC_ID ,
                TOPIC_TITLE , TOPIC_UNREAD ,
                TOPIC_LAST_MESSAGE_ID,
                TOPIC_TIMESTAMP

        };

        public static final int INDEX_ID = 0x0;
        public static final int INDEX_TOPIC_ID = 0x1;
        public static final int INDEX_TOPIC_TITLE = 0x2;
        public static final int INDEX_TOPIC_UNREAD = 0x3;
        public static final int INDEX_TOPIC_LAST_MESSAGE_ID =0x4;
        public static final int INDEX_TOPIC_TIMESTAMP=0x5;

    }

    public interface SyncColumns {
        /** Last time this entry was updated or synchronized. */
        String UPDATED = "updated";
    }

    /**
     * Returns a copy of the URI with caller_is_syncadapter=true added to its query string; the
     * builder leaves the given Uri unchanged.
     */
    public static Uri addCallerIsSyncAdapterParameter(Uri uri) {
        return uri.buildUpon().appendQueryParameter(
            "caller_is_syncadapter", "true").build();
    }

    /**
     * True only when the parameter's value is exactly "true". If the parameter is absent,
     * getQueryParameter gives null and TextUtils.equals returns false.
     */
    public static boolean hasCallerIsSyncAdapterParameter(Uri uri) {
        return TextUtils.equals("true",
            uri.getQueryParameter("caller_is_syncadapter"));
    }

    /**
     * Segment placed right after the table path to mark join URIs. It shifts every later segment
     * by one, so join getters read positions 3 and 5 where the plain forms read 2 and 4.
     */
    private static final String JOIN="join";

    public static final String QUERY_PARAMETER_DISTINCT = "distinct";

    /**
     * The five table paths in declaration order.
     */
    public static final String[] TOP_LEVEL_PATHS = {
        PATH_USERS,
        PATH_GROUPS,
        PATH_MESSAGES,
        PATH_CONVERSATIONS,
        PATH_TOPICS
    };

    public static class Users implements UserColumns, SyncColumns, BaseColumns {

        /**
         * Static, so the Context is shared across the class and set only when the singleton is
         * constructed.
         */
        static Context context;

        static Users singleton;

        /**
         * Full MIME type is ContentResolver.CURSOR_DIR_BASE_TYPE followed by "/vnd.pepper.users",
         * for multi-row results; CONTENT_ITEM_TYPE is the single-row form.
         */
        public static final String CONTENT_TYPE =
            ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.pepper.users";

        public static final String CONTENT_ITEM_TYPE =
            ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.pepper.users";

        public static final String DEFAULT_SORT = UserColumns.USER_NAME + " ASC";

        /**
         * Constructs the instance on the first call; later calls return that same instance and
         * ignore the passed Context, so the Context from the first call stays in use.
         */
        public static Users with(Context mContext) {
            if(null==singleton)
                synchronized (Users.class){
                    singleton = new Users(mContext);
                }


            return  singleton;
        }

        private Users(Context mContext){
            context=mContext;
        }

        public Uri getContentUri() {

            // Gives the base URI with "users" appended, e.g. <base>/users.
            return DataUtils.getBaseContentUri(context).buildUpon().appendPath(PATH_USERS).build();
        }

        public Uri buildUserUri(String userId) {
            // Gives <base>/users/<userId>; appendPath encodes the id as a single segment.
            return getContentUri().buildUpon().appendPath(userId).build();
        }

        /**
         * Reads path segment 1, which holds the id only when the base URI contributes no path
         * segments of its own, so the URI reads <base>/users/<id>.
         */
        public String getUserId(Uri userUri) {
            return userUri.getPathSegments().get(1);
        }
    }

    public static class Groups implements GroupColumns, SyncColumns, BaseColumns {

        Context context;
        static Groups singleton;

        public static final String CONTENT_TYPE =
            ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.pepper.groups";

        public static final String CONTENT_ITEM_TYPE =
            ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.pepper.groups";

        public static final String DEFAULT_SORT = GroupColumns.GROUP_NAME + " ASC";

        /**
         * Creates the singleton on the first call; later calls return it with the Context from
         * that first call.
         */
        public static Groups with(Context mContext) {
            if(null==singleton)
                synchronized (Groups.class){
                    singleton = new Groups(mContext);
                }


            return  singleton;
        }


        private Groups(Context mContext){
            this.context=mContext;
        }

        public Uri getContentUri() {
            // Gives <base>/groups; buildGroupUri adds the id as one more segment, read back by
            // getGroupId at position 1.
            return DataUtils.getBaseContentUri(context).buildUpon().appendPath(PATH_GROUPS).build();
        }

        public Uri buildGroupUri(String groupId) {
            return getContentUri().buildUpon().appendPath(groupId).build();
        }

        public String getGroupId(Uri groupUri) {
            return groupUri.getPathSegments().get(1);
        }
    }

    public static class Messages implements MessageColumns,BaseColumns,SyncColumns {

        Context context;
        static Messages singleton;


        public static final String CONTENT_TYPE =
            ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.pepper.messages";

        public static final String CONTENT_ITEM_TYPE =
            ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.pepper.messages";

        public static final String DEFAULT_SORT = MessageColumns.MESSAGE_TIMESTAMP + " ASC";

        /**
         * Unlike the other table classes, this updates the stored Context on every call, so URIs
         * built afterwards use the most recently passed Context.
         */
        public static Messages with(Context mContext) {
            if(null==singleton)
                synchronized (Messages.class){
                    singleton = new Messages(mContext);
                }
            singleton.context = mContext;


            return  singleton;
        }


        private Messages(Context mContext){
            this.context=mContext;
        }

        public Uri getContentUri() {
            // Gives <base>/messages; buildMessageUri and getMessageId add and read the id at
            // segment 1.
            return DataUtils.getBaseContentUri(context).buildUpon().appendPath(PATH_MESSAGES).build();
        }

        public Uri buildMessageUri(String messageId) {
            return getContentUri().buildUpon().appendPath(messageId).build();
        }

        public String getMessageId(Uri messageUri) {
            return messageUri.getPathSegments().get(1);
        }

        public Uri buildMessageUserTopic(String userId, String topicId ) {

            // Gives messages/users/<userId>/topics/<topicId>, putting userId at segment 2 and
            // topicId at segment 4 for getMessageUserAndTopicId.
            return getContentUri().buildUpon()
                    .appendPath(PATH_USERS)
                    .appendPath(userId)
                .appendPath(PATH_TOPICS)
                    .appendPath(topicId)
                    .build();
        }

        public Uri buildMessageParticipantTopicJoinUser(String participantId, String topicId ) {

            // With the join marker, the layout is
            // messages/join/users/<participantId>/topics/<topicId>, putting the ids at segments 3
            // and 5 for getMessageParticipantAndTopicIdJoinUser.
            return getContentUri().buildUpon()
                    .appendPath(JOIN)
                    .appendPath(PATH_USERS)
                    .appendPath(participantId)
                    .appendPath(PATH_TOPICS)
                    .appendPath(topicId)
                    .build();
        }

        public Uri buildMessageUserTopicState(String userId, String topicId, int state ) {

            // Extends the user-topic URI with state/<n>, e.g. state 2 yields
            // messages/users/u/topics/t/state/2, so the state string sits at segment 6.
            return buildMessageUserTopic(userId,topicId)
                    .buildUpon()
                    .appendPath("state")
                    .appendPath(state+"")
                    .build();
        }

        public Uri buildMessageState( int state) {

            // Gives messages/state/<n>; the int becomes its decimal string, so getMessageState
            // returns it as text, e.g. "3".
            return getContentUri().buildUpon()
                    .appendPath("state")
                    .appendPath(state+"")
                    .build();
        }

        public String getMessageState(Uri messageUri) {
            // Valid only for URIs from buildMessageState; on a user-topic URI, segment 2 would be
            // the user id.
            return messageUri.getPathSegments().get(2);
        }

        /**
         * Expects the layout from buildMessageUserTopic; a shorter URI makes get(4) throw
         * IndexOutOfBoundsException.
         */
        public String[] getMessageUserAndTopicId(Uri messageUri) {
            String userId = messageUri.getPathSegments().get(2);
            String topicId = messageUri.getPathSegments().get(4);
            return new String[] {userId,topicId};
        }

        public String[] getMessageParticipantAndTopicIdJoinUser(Uri messageUri) {
            String userId = messageUri.getPathSegments().get(3);
            String topicId = messageUri.getPathSegments().get(5);
            return new String[] {userId,topicId};
        }

        public String getMessageUserTopicState(Uri messageUri) {
            // Returns the state as a string from segment 6, after messages, users, id, topics, id
            // and "state".
            return messageUri.getPathSegments().get(6);
        }
    }
    
    public static class Conversations implements ConversationColumns, BaseColumns,SyncColumns {

        Context context;
        static Conversations singleton;

        public static final String CONTENT_TYPE =
            ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.pepper.conversations";

        public static final String CONTENT_ITEM_TYPE =
            ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.pepper.conversations";

        public static final String DEFAULT_SORT = ConversationColumns.CONVERSATION_TIMESTAMP + " DESC";

        /**
         * First call creates the instance; later calls keep the original Context.
         */
        public static Conversations with(Context mContext) {
            if(null==singleton)
                synchronized (Conversations.class){
                    singleton = new Conversations(mContext);
                }


            return  singleton;
        }

        private Conversations(Context mContext){
            this.context=mContext;
        }

        public Uri getContentUri() {
            return DataUtils.getBaseContentUri(context).buildUpon().appendPath(PATH_CONVERSATIONS).build();
        }

        //Conversations to tie the user and topic
        public Uri buildConversationUserTopicUri(String userId, String topicId ) {

            // Gives conversations/users/<userId>/topics/<topicId>, read back by
            // getConversationUserIdAndTopicId from segments 2 and 4.
            return getContentUri().buildUpon()
                    .appendPath(PATH_USERS)
                    .appendPath(userId)
                    .appendPath(PATH_TOPICS)
                    .appendPath(topicId)
                    .build();
        }

        public String[] getConversationUserIdAndTopicId(Uri conversationUri) {
            String userId = conversationUri.getPathSegments().get(2);
            String topicId = conversationUri.getPathSegments().get(4);
            return new String[] {userId,topicId};
        }

        public Uri buildConversationJoinUserTopic(String participantId, String topicId ) {

            // Layout conversations/join/users/<participantId>/topics/<topicId>;
            // getConversationJoinUserIdAndTopicId reads segments 3 and 5.
            return getContentUri().buildUpon()
                    .appendPath(JOIN)
                    .appendPath(PATH_USERS)
                    .appendPath(participantId)
                    .appendPath(PATH_TOPICS)
                    .appendPath(topicId)
                    .build();
        }

        public String[] getConversationJoinUserIdAndTopicId(Uri conversationUri) {
            String userId = conversationUri.getPathSegments().get(3);
            String topicId = conversationUri.getPathSegments().get(5);
            return new String[] {userId,topicId};
        }

        public Uri buildConversationJoinUser(String userId) {

            // Layout conversations/join/users/<userId>, with the id at segment 3.
            return getContentUri().buildUpon()
                    .appendPath(JOIN)
                    .appendPath(PATH_USERS)
                    .appendPath(userId)
                    .build();
        }

        public String getConversationJoinUserId(Uri conversationUri) {

            // The same position 3 is used by getConversationJoinTopicId; which kind of id comes
            // back depends on whether the URI came from buildConversationJoinUser or
            // buildConversationJoinTopic.
            return conversationUri.getPathSegments().get(3);
        }

        public Uri buildConversationJoinTopic(String topicId) {

            // Layout conversations/join/topics/<topicId>, with the id at segment 3.
            return getContentUri().buildUpon()
                    .appendPath(JOIN)
                    .appendPath(PATH_TOPICS)
                    .appendPath(topicId)
                    .build();
        }

        public String getConversationJoinTopicId(Uri conversationUri) {

            return conversationUri.getPathSegments().get(3);
        }
       
    }

    public static class Topics implements TopicColumns, BaseColumns,SyncColumns {

        Context context;
        static Topics singleton;

        public static final String CONTENT_TYPE =
            ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.pepper.topics";

        public static final String CONTENT_ITEM_TYPE =
            ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.pepper.topics";

        public static final String DEFAULT_SORT = TopicColumns.TOPIC_TIMESTAMP + " DESC";

        /**
         * First call creates the instance; later calls return it unchanged, whatever Context they
         * pass.
         */
        public static Topics with(Context mContext) {
            if(null==singleton)
                synchronized (Topics.class){
                    singleton = new Topics(mContext);
                }


            return  singleton;
        }

        private Topics(Context mContext){
            this.context=mContext;
        }

        public Uri getContentUri() {
            return DataUtils.getBaseContentUri(context).buildUpon().appendPath(PATH_TOPICS).build();
        }

        public Uri buildTopicUri(String topicId) {
            // Gives topics/<topicId>, read back by getTopicId from segment 1.
            return getContentUri().buildUpon().appendPath(topicId).build();
        }

        public Uri buildTopicUserUri(String userId) {
            // Gives topics/users/<userId>, putting the user id at segment 2, which getUserId
            // reads.
            return getContentUri().buildUpon().appendPath(PATH_USERS).appendPath(userId).build();
        }

        public String getUserId(Uri topicUserUri) {
            return topicUserUri.getPathSegments().get(2);
        }
        
        /**
         * Segment 1 is the topic id only for URIs from buildTopicUri; on a topic-user URI it is
         * the literal "users".
         */
        public String getTopicId(Uri topicUri) {
            return topicUri.getPathSegments().get(1);
        }

    }



}
