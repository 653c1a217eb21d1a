/*
 * Defines and opens a per-user SQLite database of users, groups, messages, conversations and
 * topics. The constructor turns the user id into a file path, so each user id gets its own file.
 * SQLiteOpenHelper calls onCreate to build the five tables the first time that file is opened.
 * Tables holds the table names, plus join expressions that attach participant and topic rows to
 * conversations and messages.
 */
package com.solnevex.peppertalk.io;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;

/**
 * Database Class for managing db operations as well used for setting the database path which is userid based
 */
class TalkDatabase extends SQLiteOpenHelper{
    private static final String TAG="PepperDatabase.class";
    private static final String FILE_DIR = "databases";
    private static final String DATABASE_NAME="com.esp_pepper_talk";
    private static final int CUR_DATABASE_VERSION = 1;
    /**
     * Static, so every instance shares it; each constructor call overwrites it, and the static
     * deleteDatabase reads it.
     */
    private static String mUserId;
    private final Context mContext;
    private interface References{
        String USER_ID="REFERENCES "+ Tables.USERS+"(user_id)";
    }

    public TalkDatabase(Context context, String userId) {
        super(context, getPath(context, userId), null,
                CUR_DATABASE_VERSION);
        mUserId = userId;
        mContext = context;
    }

    /**
     * Builds the file path by appending the user id; for user id u7 it yields the files directory,
     * then databases, then com.esp_pepper_talk_u7.db.
     */
    private static String getPath(Context context, String userId) {
        return context.getFilesDir()+ File.separator + FILE_DIR +File.separator+ DATABASE_NAME+"_"+userId+".db";
    }

    public String getUserId() {
        return mUserId;
    }

    /**
     * Runs only when the file does not exist yet, so editing these statements shapes new databases
     * but leaves existing ones as they were.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // user_id is unique with ON CONFLICT REPLACE: inserting a row whose user_id already exists
        // deletes the old row and inserts the new one under a fresh _id.
        db.execSQL("CREATE TABLE "+Tables.USERS+" ("
                +"_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                +"updated INTEGER NOT NULL,"
                +"user_id TEXT NOT NULL,"
                +"user_name TEXT,"
                +"user_phone TEXT,"
                +"user_image TEXT,"
                +"user_online INTEGER DEFAULT 0,"
                +"user_last_timestamp TEXT,"
                +"user_muted_participants TEXT,"
                +"user_blocked_participants TEXT,"
                +"UNIQUE (user_id) ON CONFLICT REPLACE)");

        db.execSQL("CREATE TABLE "+Tables.GROUPS+" ("
                +"_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                +"updated INTEGER NOT NULL,"
                +"group_id TEXT NOT NULL,"
                +"group_name TEXT,"
                +"group_owner TEXT NOT NULL,"
                +"group_members TEXT NOT NULL,"
                +"group_image TEXT,"
                +"group_type INTEGER DEFAULT 0,"
                +"UNIQUE (group_id) ON CONFLICT REPLACE)");
        // Messages, conversations and topics carry no UNIQUE constraint, so repeated inserts of
        // the same message_uuid or topic_id produce separate rows.
        db.execSQL("CREATE TABLE "+Tables.MESSAGES+" ("
                +"_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                +"updated INTEGER NOT NULL,"
                +"message_uuid TEXT NOT NULL,"
                +"message_topic_id TEXT NOT NULL,"
                +"message_from TEXT NOT NULL,"
                +"message_to TEXT NOT NULL,"
                +"message_timestamp TEXT NOT NULL,"
                +"message_state INTEGER NOT NULL,"
                +"message_type TEXT NOT NULL,"
                +"message_data TEXT,"
                +"message_text TEXT NOT NULL,"
                +"message_system TEXT,"
                +"message_delivered_to TEXT NOT NULL,"
                +"message_read_by TEXT,"
                +"message_snapshot TEXT NOT NULL, "
                +"message_participant TEXT NOT NULL )");
        db.execSQL("CREATE TABLE "+Tables.CONVERSATIONS+" ("
                +"_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                +"updated INTEGER NOT NULL,"
                +"conversation_user_id TEXT NOT NULL,"
                +"conversation_topic_id TEXT NOT NULL,"
                +"conversation_last_message_id TEXT NOT NULL,"
                +"conversation_un_read INTEGER NOT NULL DEFAULT 0,"
                +"conversation_timestamp TEXT NOT NULL )");
        db.execSQL("CREATE TABLE "+Tables.TOPICS+" ("
                +"_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                +"updated INTEGER NOT NULL,"
                +"topic_id TEXT NOT NULL,"
                +"topic_unread INTEGER NOT NULL,"
                +"topic_last_message_id TEXT NOT NULL,"
                +"topic_title TEXT NOT NULL,"
                +"topic_timestamp TEXT NOT NULL)");
    }

    /**
     * Only logs a path built without the user id suffix, and leaves the schema as it is.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
       String dbPath=mContext.getFilesDir()+File.separator+FILE_DIR+File.separator+ DATABASE_NAME;
        Log.d(TAG, dbPath);
    }
    interface Tables{
        String USERS="users";
        String GROUPS="groups";
        String MESSAGES="messages";
        String CONVERSATIONS="conversations";
        String TOPICS="topics";
        /**
         * conversation_user_id is matched against both users.user_id and groups.group_id, so
         * whichever of the two holds that id fills its columns while the other side's columns are
         * null. The outer joins keep conversations that have no matching participant or topic.
         */
        String CONVERSATIONS_JOIN_TOPICS_PARTICIPANTS="conversations LEFT OUTER JOIN "+USERS
                +" ON user_id=conversation_user_id"
                +" LEFT JOIN "+GROUPS
                +" ON group_id=conversation_user_id"
                +" LEFT JOIN "+ TOPICS
                +" ON topic_id=conversation_topic_id";

        String CONVERSATIONS_JOIN_PARTICIPANTS="conversations LEFT OUTER JOIN "+USERS
                +" ON user_id=conversation_user_id"
                +" LEFT JOIN "+GROUPS
                +" ON group_id=conversation_user_id";

        String MESSAGES_JOIN_PARTICIPANTS="messages LEFT JOIN "+USERS
                +" ON user_id=message_from";


    }
    /**
     * Deletes the file for the user id stored by the latest constructor call.
     */
    public static void deleteDatabase(Context context){
        context.deleteDatabase(getPath(context, mUserId));
    }
}
