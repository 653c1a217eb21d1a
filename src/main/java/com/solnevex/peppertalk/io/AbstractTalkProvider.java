/*
 * Serves users, groups, messages, conversations and topics to other components as an Android
 * content provider, backed by a database helper tied to the current user id. A static UriMatcher,
 * built in onCreate, turns each incoming URI into an integer code. query turns that code into a
 * SelectionBuilder with joins through buildExpandedSelection, update and delete use the narrower
 * buildSimpleSelection, and insert picks the table directly from the code. Each write notifies
 * content observers of the URI unless the URI is flagged for a sync adapter, and applyBatch runs a
 * list of operations inside one transaction. The helper is rebuilt when the stored user id changes
 * or when the base URI is deleted.
 */
package com.solnevex.peppertalk.io;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import com.solnevex.peppertalk.events.BusProvider;
import com.solnevex.peppertalk.util.Utils;

import java.io.FileNotFoundException;
import java.util.ArrayList;

/**
 * Abstract and package-private, so it is only instantiated through a concrete subclass in this
 * package, although it declares no abstract methods itself.
 */
abstract class AbstractTalkProvider extends ContentProvider {
    private static final String TAG = "PepperProvider.class";

    /**
     * Fallback owner id passed to TalkDatabase when no stored user id can be read, so a helper
     * always exists even before anyone is signed in.
     */
    private static final String DEFAULT_USER = "com.get.pepper.talk";

    /**
     * Database for this content provider. Using a single database greatly
     * simplifies querying and updating data across multiple URIs, but it also
     * **requires** that all URIs be backed by the same database.
     */
    private TalkDatabase mOpenHelper;

    /**
     * Static and shared by every instance; it is assigned in onCreate, so getType, query, insert,
     * update, delete and openFile all depend on onCreate having run first.
     */
    private static UriMatcher sUriMatcher;

    /**
     * Match codes are grouped by hundreds per table (1xx users, 2xx groups, 3xx messages, 4xx
     * conversations, 5xx topics), and the switch statements below dispatch on these values.
     */
    private static final int USERS = 100;
    private static final int USERS_ID = 101;

    private static final int GROUPS = 200;
    private static final int GROUPS_ID = 201;

    private static final int MESSAGES = 300;
    private static final int MESSAGES_USER_TOPIC_JOIN_USER = 301;
    private static final int MESSAGES_USER_TOPIC_STATE = 302;
    private static final int MESSAGES_USER_TOPIC = 303;
    private static final int MESSAGES_USER = 304;
    private static final int MESSAGES_STATE = 305;
    private static final int MESSAGES_ID = 306;

    private static final int CONVERSATIONS = 400;
    private static final int CONVERSATIONS_USER_TOPIC = 401;
    private static final int CONVERSATIONS_JOIN_USER_TOPIC = 402;
    private static final int CONVERSATIONS_JOIN_USER_ID = 403;
    private static final int CONVERSATIONS_JOIN_TOPIC_ID = 404;

    private static final int TOPICS = 500;
    private static final int TOPICS_ID = 501;
    /**
     * Build and return a {@link android.content.UriMatcher} that catches all {@link android.net.Uri}
     * variations supported by this {@link ContentProvider}.
     */
    private static UriMatcher buildUriMatcher(Context context) {
        // URIs that fit none of the patterns below make match() return NO_MATCH (-1), which every
        // switch in this class sends to its default branch.
        final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        // The authority is read back from DataUtils, so attachInfo must have saved it before this
        // runs.
        final String authority = DataUtils.getContentAuthority(context);

        // A "*" segment matches any single text segment; the value it captures is pulled back out
        // later by the contract helpers such as getUserId.
        matcher.addURI(authority, "users", USERS);
        matcher.addURI(authority, "users/*", USERS_ID);

        matcher.addURI(authority, "groups", GROUPS);
        matcher.addURI(authority, "groups/*", GROUPS_ID);

        matcher.addURI(authority, "messages", MESSAGES);
        matcher.addURI(authority, "messages/join/users/*/topics/*", MESSAGES_USER_TOPIC_JOIN_USER);
        matcher.addURI(authority, "messages/users/*/topics/*/state/*", MESSAGES_USER_TOPIC_STATE);
        matcher.addURI(authority, "messages/users/*/topics/*", MESSAGES_USER_TOPIC);
        matcher.addURI(authority, "messages/users/*", MESSAGES_USER);
        matcher.addURI(authority, "messages/state/*", MESSAGES_STATE);
        matcher.addURI(authority, "messages/*", MESSAGES_ID);

        matcher.addURI(authority, "conversations", CONVERSATIONS);
        // Two-segment paths like conversations/users/u1/topics/t1 and the longer join paths share
        // the conversations prefix but branch on the literal "users" or "join" segment.
        matcher.addURI(authority, "conversations/users/*/topics/*", CONVERSATIONS_USER_TOPIC);
        matcher.addURI(authority, "conversations/join/users/*/topics/*", CONVERSATIONS_JOIN_USER_TOPIC);
        matcher.addURI(authority, "conversations/join/users/*", CONVERSATIONS_JOIN_USER_ID);
        matcher.addURI(authority, "conversations/join/topics/*", CONVERSATIONS_JOIN_TOPIC_ID);

        matcher.addURI(authority, "topics", TOPICS);
        matcher.addURI(authority, "topics/*", TOPICS_ID);

        return matcher;
    }

    @Override
    public void attachInfo(Context context, ProviderInfo info) {
        // super.attachInfo calls onCreate, and onCreate builds the matcher from the stored
        // authority, so the authority has to be saved before the super call and not after it.
        DataUtils.saveAuthority(context, info.authority);
        super.attachInfo(context, info);
    }

    @Override
    public boolean onCreate() {
        // Registers this provider on the shared event bus so it can receive events posted there.
        BusProvider.getEventBus().register(this);
        // The helper is created before the matcher is built, so it already exists by the time any
        // request is dispatched.
        createDataHelper();
        sUriMatcher = buildUriMatcher(getContext());
        return true;
    }

    private void deleteDatabase() {
        // The helper is closed before its file is removed, so no open connection is left pointing
        // at the deleted database.
        mOpenHelper.close();

        Context context = getContext();
        TalkDatabase.deleteDatabase(context);

        //WARNING: not thread safe
        createDataHelper();
    }

    public void createDataHelper(){
        // Reads the stored user id through the application context and passes it through
        // Utils.decode; a null result falls back to DEFAULT_USER on the next line.
        String currentUserId = Utils.decode(DataUtils.getUserId(getContext().getApplicationContext()));
        if (currentUserId == null){
            currentUserId = DEFAULT_USER;
        }
        // Reuses the current helper when it already belongs to this user. For example, a helper
        // for "u1" is kept when the stored id decodes to "u1", and is replaced by a new
        // TalkDatabase for "u2" when it decodes to "u2".
        if (mOpenHelper != null){
            if (currentUserId.equals(mOpenHelper.getUserId())) return;
            mOpenHelper = new TalkDatabase(getContext(), currentUserId);
        } else {
            mOpenHelper = new TalkDatabase(getContext(), currentUserId);
        }

    }

    @Override
    public String getType(Uri uri) {
        // Collection codes map to the contract's CONTENT_TYPE and single-row codes to
        // CONTENT_ITEM_TYPE. The user-and-topic conversation URIs count as single items because
        // the pair names one conversation.
        final int match = sUriMatcher.match(uri);
        switch (match) {
            case USERS:
                return AbstractTalkContract.Users.CONTENT_TYPE;
            case USERS_ID:
                return AbstractTalkContract.Users.CONTENT_ITEM_TYPE;
            case GROUPS:
                return AbstractTalkContract.Groups.CONTENT_TYPE;
            case GROUPS_ID:
                return AbstractTalkContract.Groups.CONTENT_ITEM_TYPE;
            case MESSAGES:
            case MESSAGES_USER_TOPIC_JOIN_USER:
            case MESSAGES_USER_TOPIC_STATE:
            case MESSAGES_USER_TOPIC:
            case MESSAGES_USER:
            case MESSAGES_STATE:
                return AbstractTalkContract.Messages.CONTENT_TYPE;
            case MESSAGES_ID:
                return AbstractTalkContract.Messages.CONTENT_ITEM_TYPE;
            case CONVERSATIONS:
            case CONVERSATIONS_JOIN_TOPIC_ID:
            case CONVERSATIONS_JOIN_USER_ID:
                return AbstractTalkContract.Conversations.CONTENT_TYPE;
            case CONVERSATIONS_USER_TOPIC:
            case CONVERSATIONS_JOIN_USER_TOPIC:
                return AbstractTalkContract.Conversations.CONTENT_ITEM_TYPE;
            case TOPICS:
                return AbstractTalkContract.Topics.CONTENT_TYPE;
            case TOPICS_ID:
                return AbstractTalkContract.Topics.CONTENT_ITEM_TYPE;
            default:
                // An unmatched URI (code -1) throws here instead of returning null.
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        // Every request is routed through the default branch, so buildExpandedSelection alone
        // decides which URIs are readable; unknown ones throw from there.
        final SQLiteDatabase db = mOpenHelper.getReadableDatabase();

        final int match = sUriMatcher.match(uri);
        switch (match) {
            default: {
                final SelectionBuilder builder = buildExpandedSelection(uri, match);
                // If this is a distinct query, remove duplicates
                final boolean distinct = !TextUtils.isEmpty(uri.getQueryParameter(AbstractTalkContract.QUERY_PARAMETER_DISTINCT));
                // Caller-supplied selection and arguments are added on top of the conditions the
                // builder derived from the URI path. The final null argument passes no limit.
                Cursor cursor = builder.where(selection, selectionArgs).query(db, distinct, projection, sortOrder, null);
                Context context = getContext();
                if (null != context) {
                    // Registering the notification URI lets the cursor's observers be told when
                    // notifyChange fires for this URI.
                    cursor.setNotificationUri(context.getContentResolver(), uri);
                }
                return cursor;
            }
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Only the five collection URIs accept inserts; item, state and join URIs fall through to
        // the default branch and throw.
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        final int match = sUriMatcher.match(uri);

        switch (match) {
            case USERS: {
                // insertOrThrow raises an SQLException on failure instead of returning -1, so
                // notifyChange and the URI build run only after a successful insert.
                db.insertOrThrow("users", null, values);
                notifyChange(uri);
                // The returned URI is built from the natural key column in values (user_id here)
                // rather than the SQLite row id, so callers must include that column for the URI
                // to name the new row.
                return AbstractTalkContract.Users.with(getContext()).buildUserUri(values.getAsString("user_id"));
            }
            case GROUPS: {
                db.insertOrThrow("groups", null, values);
                notifyChange(uri);
                return AbstractTalkContract.Groups.with(getContext()).buildGroupUri(values.getAsString("group_id"));
            }
            case MESSAGES: {
                db.insertOrThrow("messages", null, values);
                notifyChange(uri);
                return AbstractTalkContract.Messages.with(getContext()).buildMessageUri(values.getAsString("message_uuid"));
            }
            case CONVERSATIONS: {
                db.insertOrThrow("conversations", null, values);
                notifyChange(uri);
                // Conversations are keyed by the user and topic pair, so both columns are read
                // from values to build the item URI.
                return AbstractTalkContract.Conversations.with(getContext()).buildConversationUserTopicUri(values.getAsString("conversation_user_id"), values.getAsString("conversation_topic_id"));
            }
            case TOPICS: {
                db.insertOrThrow("topics", null, values);
                notifyChange(uri);
                return AbstractTalkContract.Topics.with(getContext()).buildTopicUri(values.getAsString("topic_id"));
            }
            default: {
                throw new UnsupportedOperationException("Unknown insert uri: " + uri);
            }
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        // update accepts only the ten URIs handled by buildSimpleSelection; join, state and
        // per-user message URIs throw UnsupportedOperationException.
        final SelectionBuilder builder = buildSimpleSelection(uri);
        int retVal = builder.where(selection, selectionArgs).update(db, values);

        // Observers are notified even when no row changed and retVal is 0.
        notifyChange(uri);
        return retVal;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Deleting the base content uri drops the whole database
        if (uri.equals(DataUtils.getBaseContentUri(getContext()))) {
            // The whole database file is removed and the helper rebuilt; the fixed return value of
            // 1 does not count the deleted rows.
            deleteDatabase();
            notifyChange(uri);
            return 1;
        }

        // Any other URI deletes rows through the same simple selection that update uses, so the
        // same set of URIs is accepted.
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        final SelectionBuilder builder = buildSimpleSelection(uri);
        int retVal = builder.where(selection, selectionArgs).delete(db);

        notifyChange(uri);
        return retVal;
    }


    private void notifyChange(Uri uri) {
        // Changes made through URIs that hasCallerIsSyncAdapterParameter reports true for send no
        // observer notification.
        if (!TalkContract.hasCallerIsSyncAdapterParameter(uri)) {
            Context context = getContext();
            context.getContentResolver().notifyChange(uri, null);
        }
    }

    /**
     * Apply the given set of {@link android.content.ContentProviderOperation}, executing inside
     * a {@link android.database.sqlite.SQLiteDatabase} transaction. All changes will be rolled back if
     * any single one fails.
     */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        // Each operation's apply call goes back into this provider's insert, update or delete,
        // which obtain the database from the same mOpenHelper.
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            final int numOperations = operations.size();
            final ContentProviderResult[] results = new ContentProviderResult[numOperations];
            for (int i = 0; i < numOperations; i++) {
                // Passing the results gathered so far together with the index lets an operation
                // use back-references to the output of earlier operations in the batch.
                results[i] = operations.get(i).apply(this, results, i);
            }
            // This line is reached only if every operation returned; an exception skips it, so
            // endTransaction in the finally block rolls back all earlier changes.
            db.setTransactionSuccessful();
            return results;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Build a simple {@link SelectionBuilder} to match the requested
     * {@link android.net.Uri}. This is used by {@link #update} and {@link #delete} operations.
     */
    private SelectionBuilder buildSimpleSelection(Uri uri) {
        // Ten URI codes are handled here: the five collections and the five single-row forms
        // (users, groups and topics by id, messages by uuid, and conversations by user and topic).
        final SelectionBuilder builder = new SelectionBuilder();
        final int match = sUriMatcher.match(uri);
        switch (match) {
            case USERS: {
                return builder.table("users");
            }
            case USERS_ID: {
                final String userId = AbstractTalkContract.Users.with(getContext()).getUserId(uri);
                return builder.table("users")
                        .where("user_id=?", userId);
            }
            case GROUPS: {
                return builder.table("groups");
            }
            case GROUPS_ID: {
                final String groupId = AbstractTalkContract.Groups.with(getContext()).getGroupId(uri);
                return builder.table("groups")
                        .where("group_id=?", groupId);
            }
            case MESSAGES: {
                return builder.table("messages");
            }
            case MESSAGES_ID: {
                final String messageId = AbstractTalkContract.Messages.with(getContext()).getMessageId(uri);
                return builder.table("messages")
                        .where("message_uuid=?", messageId);
            }
            case CONVERSATIONS: {
                return builder.table("conversations");
            }
            case CONVERSATIONS_USER_TOPIC: {
                // Index 0 of the returned array holds the conversation user id and index 1 the
                // topic id, and each becomes its own condition.
                String[] conversationUserIdAndTopicId = AbstractTalkContract.Conversations.with(getContext()).getConversationUserIdAndTopicId(uri);
                return builder.table("conversations")
                        .mapToTable("_id", "conversations")
                        .where("conversation_user_id=?", conversationUserIdAndTopicId[0])
                        .where("conversation_topic_id=?", conversationUserIdAndTopicId[1]);
            }
            case TOPICS: {
                return builder.table("topics");
            }
            case TOPICS_ID: {
                final String topicId = AbstractTalkContract.Topics.with(getContext()).getTopicId(uri);
                return builder.table("topics")
                        .where("topic_id=?", topicId);
            }
            default: {
                // The match code is included in the message, so an unmatched URI shows -1 and a
                // known but unsupported one (such as 305 for a message state URI) shows its code.
                throw new UnsupportedOperationException("Unknown uri for " + match + ": " + uri);
            }
        }
    }

    /**
     * Build an advanced {@link SelectionBuilder} to match the requested
     * {@link android.net.Uri}. This is usually only used by {@link #query}, since it
     * performs table joins useful for {@link android.database.Cursor} data.
     */
    private SelectionBuilder buildExpandedSelection(Uri uri, int match) {
        // Extends the simple selections with the join, state and per-user message URIs, and uses
        // joined tables for conversations so cursors can carry user, group and topic columns.
        final SelectionBuilder builder = new SelectionBuilder();
        switch (match) {
            case USERS: {
                return builder.table("users");
            }
            case USERS_ID: {
                final String userId = AbstractTalkContract.Users.with(getContext()).getUserId(uri);
                return builder.table("users")
                        .where("user_id=?", userId);
            }
            case GROUPS: {
                return builder.table("groups");
            }
            case GROUPS_ID: {
                final String groupId = AbstractTalkContract.Groups.with(getContext()).getGroupId(uri);
                return builder.table("groups")
                        .where("group_id=?", groupId);
            }
            case MESSAGES: {
                return builder.table("messages");
            }
            case MESSAGES_USER_TOPIC_JOIN_USER: {
                // Index 0 is the participant id and index 1 the topic id; the participant id alone
                // decides the group check below.
                final String[] participantIdAndTopicId =
                        AbstractTalkContract.Messages.with(getContext()).getMessageParticipantAndTopicIdJoinUser(uri);
                String clause;
                // Both branches choose MESSAGES_JOIN_PARTICIPANTS, so the result does not depend
                // on whether the participant id is a group id.
                if(Utils.isGroupId(participantIdAndTopicId[0])){
                    // TODO join with group here.
                    clause = TalkDatabase.Tables.MESSAGES_JOIN_PARTICIPANTS;
                } else {
                    clause = TalkDatabase.Tables.MESSAGES_JOIN_PARTICIPANTS;
                }
                // The mapToTable calls pass the _id column with each table name in the join; the
                // two where calls then restrict the rows to one participant in one topic.
                return builder.table(clause)
                    .mapToTable("_id", "messages")
                    .mapToTable("_id", "users")
                    .where("message_participant=?", participantIdAndTopicId[0])
                    .where("message_topic_id=?", participantIdAndTopicId[1]);

            }
            case MESSAGES_USER_TOPIC_STATE: {
                final String[] participantAndTopicIds =
                        AbstractTalkContract.Messages.with(getContext()).getMessageUserAndTopicId(uri);
                // message_state<=? returns every message in this participant and topic whose state
                // is at or below the value taken from the URI.
                final String messageState = AbstractTalkContract.Messages.with(getContext()).getMessageUserTopicState(uri);
                // Both branches build the same selection, so group and user participants are
                // queried the same way.
                if(Utils.isGroupId(participantAndTopicIds[0])){
                    // TODO join with group here.
                    return builder.table("messages")
                            .mapToTable("_id", "messages")
                            .where("message_participant=?", participantAndTopicIds[0])
                            .where("message_topic_id=?", participantAndTopicIds[1])
                            .where("message_state<=?", messageState);
                } else {
                    return builder.table("messages")
                            .mapToTable("_id", "messages")
                            .where("message_participant=?", participantAndTopicIds[0])
                            .where("message_topic_id=?", participantAndTopicIds[1])
                            .where("message_state<=?", messageState);
                }
            }
            case MESSAGES_USER_TOPIC: {
                final String[] participantIdAndTopicId = AbstractTalkContract.Messages.with(getContext()).getMessageUserAndTopicId(uri);
                // Both branches build the same selection, so group and user participants are
                // queried the same way.
                if(Utils.isGroupId(participantIdAndTopicId[0])){
                    // TODO join with group here.
                    return builder.table("messages")
                        .mapToTable("_id", "messages")
                        .where("message_participant=?", participantIdAndTopicId[0])
                        .where("message_topic_id=?", participantIdAndTopicId[1]);
                } else {
                    return builder.table("messages")
                        .mapToTable("_id", "messages")
                        .where("message_participant=?", participantIdAndTopicId[0])
                        .where("message_topic_id=?", participantIdAndTopicId[1]);

                }
            }
            case MESSAGES_USER: {
                // The participant is read by position: for messages/users/u1 the path segments are
                // [messages, users, u1], so get(2) yields u1. Any change to this URI's shape must
                // keep the id third.
                return builder.table("messages")
                        .mapToTable("_id", "messages")
                        .where("message_participant=?", uri.getPathSegments().get(2));
            }
            case MESSAGES_STATE: {
                // Unlike the per-user state URI, this one applies no participant or topic
                // condition, so it spans every message at or below the given state.
                final String messageState = AbstractTalkContract.Messages.with(getContext()).getMessageState(uri);
                return builder.table("messages")
                        .where("message_state<=?", messageState);
            }
            case MESSAGES_ID: {
                final String messageId = AbstractTalkContract.Messages.with(getContext()).getMessageId(uri);
                return builder.table("messages")
                        .mapToTable("_id", "messages")
                        .where("message_uuid=?", messageId);
            }
            case CONVERSATIONS: {
                // The unfiltered conversation list comes from the joined conversations, topics and
                // participants view, with _id passed to mapToTable for each of the four joined
                // tables.
                return builder.table(TalkDatabase.Tables.CONVERSATIONS_JOIN_TOPICS_PARTICIPANTS)
                        .mapToTable("_id", "conversations")
                        .mapToTable("_id", "users")
                        .mapToTable("_id", "groups")
                        .mapToTable("_id", "topics");
            }
            case CONVERSATIONS_USER_TOPIC: {
                final String[] participantIdAndTopicId =
                        AbstractTalkContract.Conversations.with(getContext()).getConversationUserIdAndTopicId(uri);
                // The plain user-and-topic form reads only the conversations table, while the join
                // form below selects the same pair from the joined table.
                return builder.table("conversations")
                        .mapToTable("_id", "conversations")
                        .where("conversation_user_id=?", participantIdAndTopicId[0])
                        .where("conversation_topic_id=?", participantIdAndTopicId[1]);
            }
            case CONVERSATIONS_JOIN_USER_TOPIC: {
                final String[] participantIdAndTopicId =
                        AbstractTalkContract.Conversations.with(getContext()).getConversationJoinUserIdAndTopicId(uri);
                return builder.table(TalkDatabase.Tables.CONVERSATIONS_JOIN_TOPICS_PARTICIPANTS)
                        .mapToTable("_id", "conversations")
                        .mapToTable("_id", "users")
                        .mapToTable("_id", "groups")
                        .mapToTable("_id", "topics")
                        .where("conversation_user_id=?", participantIdAndTopicId[0])
                        .where("conversation_topic_id=?", participantIdAndTopicId[1]);

            }
            case CONVERSATIONS_JOIN_USER_ID: {
                // Selects every conversation of one user from the joined table, in contrast to the
                // single-pair forms above.
                String conversationUserId = AbstractTalkContract.Conversations.with(getContext()).getConversationJoinUserId(uri);
                return builder.table(TalkDatabase.Tables.CONVERSATIONS_JOIN_TOPICS_PARTICIPANTS)
                        .mapToTable("_id", "conversations")
                        .mapToTable("_id", "users")
                        .mapToTable("_id", "groups")
                        .mapToTable("_id", "topics")
                        .where("conversation_user_id=?", conversationUserId);
            }

            case CONVERSATIONS_JOIN_TOPIC_ID: {
                String conversationTopicId = AbstractTalkContract.Conversations.with(getContext()).getConversationJoinTopicId(uri);
                // Unlike the other joined conversation cases, _id is passed to mapToTable for
                // users, groups and topics only, not for conversations.
                return builder.table(TalkDatabase.Tables.CONVERSATIONS_JOIN_TOPICS_PARTICIPANTS)
                        .mapToTable("_id", "users")
                        .mapToTable("_id", "groups")
                        .mapToTable("_id", "topics")
                        .where("conversation_topic_id=?", conversationTopicId);
            }

            case TOPICS: {
                return builder.table("topics");
            }
            case TOPICS_ID: {
                final String topicId = AbstractTalkContract.Topics.with(getContext()).getTopicId(uri);
                return builder.table("topics")
                        .where("topic_id=?", topicId);
            }
            default: {
                // Unmatched codes and any code missing from this switch throw, which is also how
                // query rejects URIs it cannot read.
                throw new UnsupportedOperationException("Unknown uri: " + uri);
            }
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // No URI is served as a file here: every match reaches the default branch and throws
        // UnsupportedOperationException rather than FileNotFoundException.
        final int match = sUriMatcher.match(uri);
        switch (match) {
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
    }

}
