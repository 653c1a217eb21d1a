/*
 * Stores and reads chat data (users, messages, conversations, topics and groups) through the app's
 * content provider. Every write goes through applyData: a model object is serialized to JSON and
 * handed to the JSONHandler registered for its kind, which adds content provider operations to one
 * batch. That batch is applied in a single applyBatch call, change notifications go out for every
 * top-level path, and a last-update timestamp is saved in the default shared preferences. Reads
 * query URIs built from AbstractTalkContract and map the first or every cursor row into model
 * objects by the contract's column index constants, and each query method closes the cursor it
 * opens. getParticipant joins both sides: when a participant is missing locally it may store a
 * placeholder user and posts an info request on the event bus.
 */
package com.solnevex.peppertalk.io;

import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.RemoteException;
import android.preference.PreferenceManager;

import com.solnevex.peppertalk.Conversation;
import com.solnevex.peppertalk.Participant;
import com.solnevex.peppertalk.Topic;
import com.solnevex.peppertalk.events.BusProvider;
import com.solnevex.peppertalk.events.GsonProvider;
import com.solnevex.peppertalk.events.TalkMessageEvent;
import com.solnevex.peppertalk.io.model.TalkConversation;
import com.solnevex.peppertalk.io.model.TalkGroup;
import com.solnevex.peppertalk.io.model.TalkMessage;
import com.solnevex.peppertalk.io.model.TalkPayload;
import com.solnevex.peppertalk.io.model.TalkTopic;
import com.solnevex.peppertalk.io.model.TalkUser;
import com.solnevex.peppertalk.util.Utils;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Declared abstract and package-private, so it is used only through subclasses in this package;
 * apart from the handlers rebuilt by applyData and the running operation count, it keeps no state
 * between calls.
 */
abstract class AbstractTalkData {

    /**
     * Always set to the application context in the constructor, so holding this object for a long
     * time does not keep an Activity alive.
     */
    Context mContext;
    /**
     * The five typed handler fields stay null until the first applyData call, which replaces all
     * of them with new instances each time; the process methods reach handlers through
     * mHandlerForKey instead.
     */
    MessagesHandler mMessagesHandler = null;
    UsersHandler mUsersHandler = null;
    TopicsHandler mTopicsHandler = null;
    ConversationsHandler mConversationsHandler = null;
    GroupsHandler mGroupsHandler = null;
    /**
     * Maps each top-level JSON key to the handler for that kind of data; entries are overwritten
     * on every applyData call.
     */
    HashMap<String, JSONHandler> mHandlerForKey = new HashMap<String, JSONHandler>();
    /**
     * Sum of batch sizes applied so far; it is not increased when applyBatch throws.
     */
    private int mContentProviderOperationsDone = 0;

    private static final String TAG = "TalkDataHandler.class";

    /**
     * Preference key used to store timestamp used for when the data was last updated.
     */
    private static final String SP_KEY_DATA_TIMESTAMP = "data_timestamp";

    /**
     * The default timestamp used before we start to update data.
     */
    private static final String DEFAULT_TIMESTAMP = "Sat, 1 Jan 2000 00:00:00 GMT";

    /**
     * The top of the keys inside the JSON object for users
     */
    private static final String DATA_KEY_USERS = "users";

    /**
     * The top of the keys inside the JSON object for messages
     */
    private static final String DATA_KEY_MESSAGES = "chats";

    /**
     * The top of the keys inside the JSON object for conversations
     */
    private static final String DATA_KEY_CONVERSATIONS = "conversations";

    /**
     * The top of the keys inside the JSON object for topics
     */
    private static final String DATA_KEY_TOPICS = "topics";

    /**
     * The top of the keys inside the JSON objects for groups
     */
    private static final String DATA_KEY_GROUPS = "groups";

    /**
     * Chooses which process method applyData runs; each constant matches one handler key.
     */
    public enum DATA_HANDLER {
        ADD_USER,
        ADD_MESSAGE,
        ADD_CONVERSATION,
        ADD_TOPIC,
        ADD_GROUP
    }

    private static final String[] DATA_KEYS_IN_ORDER = {
            DATA_KEY_USERS,
            DATA_KEY_MESSAGES,
            DATA_KEY_CONVERSATIONS,
            DATA_KEY_TOPICS,
            DATA_KEY_GROUPS
    };

    /**
     * Constructs the talk data handler object.
     *
     * @param ctx            The context to use.
     */
    public AbstractTalkData(Context ctx) {
        mContext = ctx.getApplicationContext();
    }

    /**
     * Gets the total number of content provider operations done by the calls to
     * {@link #applyData(String, DATA_HANDLER, String)}.
     */
    public int getContentProviderOperationsDone() {
        // Counts across every applyData call on this instance and is never reset.
        return mContentProviderOperationsDone;
    }

    /**
     * Applies a given data to the content provider.
     */
    protected void applyData(String dataBody, DATA_HANDLER type, String timestamp) {
        // Fresh handlers are built and registered on every call, so no parsed state from an
        // earlier call reaches this batch. This has to run before the switch, because each process
        // method acts only when its key is already in mHandlerForKey.
        mHandlerForKey.put(DATA_KEY_MESSAGES, mMessagesHandler = new MessagesHandler(mContext));
        mHandlerForKey.put(DATA_KEY_USERS, mUsersHandler = new UsersHandler(mContext));
        mHandlerForKey.put(DATA_KEY_CONVERSATIONS, mConversationsHandler = new ConversationsHandler(mContext));
        mHandlerForKey.put(DATA_KEY_TOPICS, mTopicsHandler = new TopicsHandler(mContext));
        mHandlerForKey.put(DATA_KEY_GROUPS, mGroupsHandler = new GroupsHandler(mContext));

        // Collects the operations plus callbacks that should run only after those operations have
        // been applied.
        ContentOperationsBatchWithCallbacks batch = new ContentOperationsBatchWithCallbacks();

        try {
            // Only the handler for the chosen kind adds operations; the other four new handlers
            // add nothing.
            switch (type) {
                case ADD_MESSAGE:
                    processMessageBody(dataBody, batch);
                    break;
                case ADD_TOPIC:
                    processTopicBody(dataBody, batch);
                    break;
                case ADD_CONVERSATION:
                    processConversationBody(dataBody, batch);
                    break;
                case ADD_GROUP:
                    processGroupBody(dataBody, batch);
                    break;
                case ADD_USER:
                    processUsersBody(dataBody, batch);
                    break;
            }
        } catch (IOException ex) {
            // A parse failure is only printed; the batch keeps whatever was added before the
            // failure, and the steps below still apply it, send notifications and save the
            // timestamp.
            ex.printStackTrace();
        }

        try {
            int operations = batch.getBatch().size();
            // An empty batch skips applyBatch and the callbacks; adding zero to the counter
            // changes nothing.
            if (operations > 0) {
                // Applies all operations in one call against the authority from DataUtils;
                // callbacks run only after it returns. If it throws RemoteException or
                // OperationApplicationException, the callbacks and the counter update are skipped
                // and execution continues to the notifications.
                mContext.getContentResolver().applyBatch(DataUtils.getContentAuthority(mContext), batch.getBatch());
                for (Runnable callback : batch.getCallbacks()) {
                    callback.run();
                }
            }
            mContentProviderOperationsDone += operations;
        } catch (RemoteException ex) {

        } catch (OperationApplicationException ex) {

        }

        ContentResolver resolver = mContext.getContentResolver();

        // Notifies observers of each path in TalkContract.TOP_LEVEL_PATHS whichever kind was
        // written, so cursors on any of these URIs re-query; a null observer means no registered
        // observer is left out.
        for (String path : TalkContract.TOP_LEVEL_PATHS) {
            Uri uri = DataUtils.getBaseContentUri(mContext).buildUpon().appendPath(path).build();
            resolver.notifyChange(uri, null);
        }

        // Runs even when applying the batch failed. The addOrUpdate methods pass the currently
        // stored value, so for them this rewrites the same timestamp.
        setDataTimestamp(timestamp);
    }


    /**
     * Processes the data body with the handler for the "users" key. This is called inside
     * {@link #applyData(String, DATA_HANDLER, String)}
     */
    private void processUsersBody(String dataBody, ContentOperationsBatchWithCallbacks batch)
            throws IOException {
        // Unlike the other kinds, the users body is parsed as a JsonObject rather than a generic
        // JsonElement.
        JsonObject data = GsonProvider.getGson().fromJson(dataBody, JsonObject.class);

        // Process each top level object in the fetched data.
        if (mHandlerForKey.containsKey(DATA_KEY_USERS)) {
            // Calls process and then makeContentProviderOperations on the same handler, so
            // operations are added only after the JSON has been handed to it.
            mHandlerForKey.get(DATA_KEY_USERS).process(data);
            mHandlerForKey.get(DATA_KEY_USERS).makeContentProviderOperations(batch);
        }
    }

    /**
     * Same steps as processUsersBody for messages, whose handler is registered under the "chats"
     * key.
     */
    private void processMessageBody(String dataBody, ContentOperationsBatchWithCallbacks batch)
            throws IOException {
        JsonElement data = GsonProvider.getGson().fromJson(dataBody, JsonElement.class);

        // Process each top level object in the fetched data.
        if (mHandlerForKey.containsKey(DATA_KEY_MESSAGES)) {
            mHandlerForKey.get(DATA_KEY_MESSAGES).process(data);
            mHandlerForKey.get(DATA_KEY_MESSAGES).makeContentProviderOperations(batch);
        }
    }

    /**
     * Same steps for conversations; unlike the users and messages versions it declares no
     * IOException.
     */
    private void processConversationBody(String dataBody, ContentOperationsBatchWithCallbacks batch){
        JsonElement data = GsonProvider.getGson().fromJson(dataBody, JsonElement.class);

        // Process each top level object in the fetched data.
        if (mHandlerForKey.containsKey(DATA_KEY_CONVERSATIONS)) {
            mHandlerForKey.get(DATA_KEY_CONVERSATIONS).process(data);
            mHandlerForKey.get(DATA_KEY_CONVERSATIONS).makeContentProviderOperations(batch);
        }
    }

    /**
     * Same steps for topics, using the shared Gson from GsonProvider.
     */
    private void processTopicBody(String dataBody, ContentOperationsBatchWithCallbacks batch){
        JsonElement data = GsonProvider.getGson().fromJson(dataBody, JsonElement.class);

        // Process each top level object in the fetched data.
        if (mHandlerForKey.containsKey(DATA_KEY_TOPICS)) {
            mHandlerForKey.get(DATA_KEY_TOPICS).process(data);
            mHandlerForKey.get(DATA_KEY_TOPICS).makeContentProviderOperations(batch);
        }
    }

    private void processGroupBody(String dataBody, ContentOperationsBatchWithCallbacks batch) {
        // Uses a new default Gson rather than GsonProvider's shared instance, so any settings on
        // that instance do not apply to group bodies.
        JsonElement data = new Gson().fromJson(dataBody, JsonElement.class);

        // Process each top level object in the fetched data.
        if (mHandlerForKey.containsKey(DATA_KEY_GROUPS)) {
            mHandlerForKey.get(DATA_KEY_GROUPS).process(data);
            mHandlerForKey.get(DATA_KEY_GROUPS).makeContentProviderOperations(batch);
        }
    }

    /**
     * Get the timestamp stored with the last applied data.
     *
     * @return The stored timestamp, or the default one if none is stored.
     */
    public String getDataTimestamp() {
        // Returns DEFAULT_TIMESTAMP when nothing has been stored yet or after resetDataTimestamp
        // removed the key.
        return PreferenceManager.getDefaultSharedPreferences(mContext).getString(SP_KEY_DATA_TIMESTAMP,
                DEFAULT_TIMESTAMP);
    }

    /**
     * Set the timestamp stored with the applied data.
     *
     * @param timestamp The timestamp to store.
     */
    public void setDataTimestamp(String timestamp) {
        // commit() writes synchronously before returning; passing null to putString removes the
        // key, after which getDataTimestamp falls back to the default.
        PreferenceManager.getDefaultSharedPreferences(mContext).edit()
                .putString(SP_KEY_DATA_TIMESTAMP, timestamp).commit();
    }

    /**
     * Re-sets the stored data timestamp, basically clearing it to the initial
     * state.
     */
    public static void resetDataTimestamp(final Context context) {
        // Static so it can run without an instance; removing the key makes getDataTimestamp return
        // DEFAULT_TIMESTAMP again.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .remove(SP_KEY_DATA_TIMESTAMP).commit();
    }

    /**
     * Returns the first matching row mapped into a TalkTopic, or null when the query yields no
     * cursor or no rows.
     */
    public TalkTopic getTopic(String topicId) {
        TalkTopic topic = null;

        Uri uri = AbstractTalkContract.Topics.with(mContext).buildTopicUri(topicId);
        Cursor cursor = mContext.getContentResolver().query(uri, AbstractTalkContract.Topics.PROJECTION, null, null, null);

        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            // Column indices of AbstractTalkContract.Topics.PROJECTION
            topic = new TalkTopic();
            topic.setId(cursor.getString(AbstractTalkContract.Topics.INDEX_TOPIC_ID));
            topic.setTitle(cursor.getString(AbstractTalkContract.Topics.INDEX_TOPIC_TITLE));
            topic.setUnRead(cursor.getInt(AbstractTalkContract.Topics.INDEX_TOPIC_UNREAD));
            topic.setTimestamp(cursor.getString(AbstractTalkContract.Topics.INDEX_TOPIC_TIMESTAMP));
            topic.setLastMessageId(cursor.getString(AbstractTalkContract.Topics.INDEX_TOPIC_LAST_MESSAGE_ID));
        }

        if(cursor != null) {
            cursor.close();
        }

        return topic;
    }

    public List<Topic> getTopicsWithParticipant(String participantId) {
        return null;
    }

    public void addOrUpdateTopic(TalkTopic topic) {
        // Re-passes the stored timestamp to applyData, so writing a single topic leaves the data
        // timestamp unchanged.
        String json = GsonProvider.getGson().toJson(topic);
        applyData(json, DATA_HANDLER.ADD_TOPIC, getDataTimestamp());
    }

    public boolean hasMessage(String uuid) {
        // Marks the query as coming from the sync adapter, unlike getMessage; returns true when at
        // least one row matches, and closes the cursor on both paths.
        Uri uri = TalkContract.addCallerIsSyncAdapterParameter(AbstractTalkContract.Messages.with(mContext).buildMessageUri(uuid));
        Cursor cursor = mContext.getContentResolver().query(uri, AbstractTalkContract.Messages.PROJECTION_SINGLE, null, null, null);

        if (cursor != null && cursor.getCount() > 0) {
            cursor.close();
            return true;
        }
        if (cursor != null) {
            cursor.close();
        }
        return false;
    }

    public TalkMessage getMessage(String uuid) {
        TalkMessage msg = null;
        // Reads only the first row; the column mapping is done by the Cursor overload below.
        Uri uri = AbstractTalkContract.Messages.with(mContext).buildMessageUri(uuid);
        Cursor c = mContext.getContentResolver().query(
                uri, AbstractTalkContract.Messages.PROJECTION, null, null, null);
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            msg = getMessage(c);
        }
        if (c != null && !c.isClosed()) {
            c.close();
        }
        return msg;
    }


    /**
     * Maps the cursor's current row without moving or closing it, so the caller must position the
     * cursor first and query with PROJECTION's column order, which getMessagesProjection exposes.
     */
    public TalkMessage getMessage(Cursor c) {
        // Column indices of AbstractTalkContract.Messages.PROJECTION
        JsonObject data = null;
        String msgData = c.getString(AbstractTalkContract.Messages.INDEX_MESSAGE_DATA);
        // The data column may be null or hold the text "null"; both skip Gson and leave the
        // message's data null. Example: a stored value of "null" ends in setData(null).
        if (msgData != null && !msgData.equals("null")) {
            data = new Gson().fromJson(msgData, JsonObject.class);
        }
        TalkMessage talkMessage = new TalkMessage.Builder()
                .setUuid(c.getString(AbstractTalkContract.Messages.INDEX_MESSAGE_UUID))
                .setFrom(c.getString(AbstractTalkContract.Messages.INDEX_MESSAGE_FROM))
                .setTo(c.getString(AbstractTalkContract.Messages.INDEX_MESSAGE_TO))
                .setText(c.getString(AbstractTalkContract.Messages.INDEX_MESSAGE_TEXT))
                .setSnapShot(c.getString(AbstractTalkContract.Messages.INDEX_MESSAGE_SNAPSHOT))
                .setData(data)
                .setDeliveredTo(c.getString(AbstractTalkContract.Messages.INDEX_MESSAGE_DELIVERED_TO))
                .setReadBy(c.getString(AbstractTalkContract.Messages.INDEX_MESSAGE_READ_BY))
                .setState(c.getInt(AbstractTalkContract.Messages.INDEX_MESSAGE_STATE))
                .setTopicId(c.getString(AbstractTalkContract.Messages.INDEX_MESSAGE_TOPIC_ID))
                .setTimeStamp(c.getString(AbstractTalkContract.Messages.INDEX_MESSAGE_TIMESTAMP))
                .setType(c.getString(AbstractTalkContract.Messages.INDEX_MESSAGE_TYPE))
                .build();
        return talkMessage;
    }

    /**
     * Lets callers query with the same column order that getMessage(Cursor) indexes into.
     */
    public String[] getMessagesProjection(){
        return AbstractTalkContract.Messages.PROJECTION;
    }

    public void addOrUpdateMessage(TalkMessage message) {
        String json = GsonProvider.getGson().toJson(message);
        applyData(json, DATA_HANDLER.ADD_MESSAGE, getDataTimestamp());
    }

    /**
     * Uses userId as given, while getConversationForParticipantTopic first encodes the id; returns
     * true if any row matches and closes the cursor either way.
     */
    public boolean hasConversation(String userId, String topicId) {
        Uri uri = AbstractTalkContract.Conversations.with(mContext).buildConversationUserTopicUri(userId, topicId);
        Cursor cursor = mContext.getContentResolver().query(uri, AbstractTalkContract.Conversations.PROJECTION_SINGLE, null, null, null);

        if (cursor != null && cursor.getCount() > 0) {
            cursor.close();
            return true;
        }
        if (cursor != null) {
            cursor.close();
        }

        return false;
    }

    public TalkConversation getConversationForParticipantTopic(String participantId, String topicId) {
        // Conversation URIs here are built from the encoded participant id.
        participantId = Utils.getParticipantIdEncoded(participantId);
        Uri uri = AbstractTalkContract.Conversations.with(mContext).buildConversationUserTopicUri(participantId, topicId);
        TalkConversation conversation = null;
        Cursor cursor = mContext.getContentResolver().query(uri, AbstractTalkContract.Conversations.PROJECTION, null, null, null);

        try {
            // Only the first row is read; the finally block closes the cursor even if reading a
            // column throws.
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                conversation = new TalkConversation();
                conversation.setUserId(cursor.getString(AbstractTalkContract.Conversations.INDEX_CONVERSATION_USER_ID));
                conversation.setTopicId(cursor.getString(AbstractTalkContract.Conversations.INDEX_CONVERSATION_TOPIC_ID));
                conversation.setLastMessageId(cursor.getString(AbstractTalkContract.Conversations.INDEX_CONVERSATION_LAST_MESSAGE_ID));
                conversation.setUnRead(cursor.getInt(AbstractTalkContract.Conversations.INDEX_CONVERSATION_UN_READ));
                conversation.setTimestamp(cursor.getString(AbstractTalkContract.Conversations.INDEX_CONVERSATION_TIMESTAMP));
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return conversation;
    }

    /**
     * The three list queries share one projection and getListOfConversationsFromCursor, which also
     * closes the cursor and returns an empty list when nothing matches.
     */
    public List<Conversation> getAllConversations() {
        Uri uri = AbstractTalkContract.Conversations.with(mContext).getContentUri();
        Cursor cursor = mContext.getContentResolver().query(uri, AbstractTalkContract.ConversationQuery.PROJECTION, null, null, null);

        return getListOfConversationsFromCursor(cursor);
    }

    public List<Conversation> getConversationTopicId(String topicId) {
        Uri uri = AbstractTalkContract.Conversations.with(mContext).buildConversationJoinTopic(topicId);
        Cursor cursor = mContext.getContentResolver().query(uri, AbstractTalkContract.ConversationQuery.PROJECTION, null, null, null);

        return getListOfConversationsFromCursor(cursor);
    }

    /**
     * Encodes the id before building the URI, as getConversationForParticipantTopic does.
     */
    public List<Conversation> getConversationParticipantId(String participantId) {
        participantId = Utils.getParticipantIdEncoded(participantId);
        Uri uri = AbstractTalkContract.Conversations.with(mContext).buildConversationJoinUser(participantId);
        Cursor cursor = mContext.getContentResolver().query(uri, AbstractTalkContract.ConversationQuery.PROJECTION, null, null, null);

        return getListOfConversationsFromCursor(cursor);
    }

    /**
     * Walks every row from the first, building one conversation per row; a null or empty cursor
     * gives an empty list, never null.
     */
    private List<Conversation> getListOfConversationsFromCursor(Cursor cursor) {

        List<Conversation> conversationList = new ArrayList<>();
        try {
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    Conversation conversation = new TalkConversation();
                    // Kept encoded here because the hash comparison and the group check below use
                    // the encoded form; only the value stored on the conversation is decoded.
                    String participantId = cursor.getString(AbstractTalkContract.ConversationQuery.CONV_USER_ID);
                    conversation.setUserId(Utils.getParticipantIdDecoded(participantId));
                    String topicId = cursor.getString(AbstractTalkContract.ConversationQuery.CONV_TOPIC_ID);
                    // A topic id equal to the participant hash means the conversation has no topic
                    String topicHash = IOUtils.getHash(participantId);
                    // Example: if a row's topic id equals IOUtils.getHash of its encoded
                    // participant id, the conversation has no topic, so topicId becomes null and
                    // no Topic is built; otherwise the topic columns of the same row fill a Topic.
                    if (!topicHash.equals(topicId)) {
                        Topic topic = getTopicForConversation(cursor);
                        conversation.setTopic(topic);
                    } else {
                        topicId = null;
                    }
                    conversation.setTopicId(topicId);
                    conversation.setLastMessageId(cursor.getString(AbstractTalkContract.ConversationQuery.CONV_LAST_MESSAGE_ID));
                    conversation.setUnRead(cursor.getInt(AbstractTalkContract.ConversationQuery.CONV_UN_READ));
                    conversation.setTimestamp(cursor.getString(AbstractTalkContract.ConversationQuery.CONV_TIMESTAMP));
                    //the following values should only be used with a join between User and Conversation
                    conversation.setParticipant(getParticipantForConversation(participantId, cursor));
                    conversationList.add(conversation);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return conversationList;
    }

    /**
     * Group ids read the group columns and are decoded with getParticipantIdDecoded; every other
     * id reads the user columns and is decoded with Utils.decode. The members column holds a JSON
     * array of strings.
     */
    private Participant getParticipantForConversation(String participantId, Cursor cursor) {
        Participant participant;
        if (Utils.isGroupId(participantId)) {
            participant = new TalkGroup();
            participant.setId(Utils.getParticipantIdDecoded(participantId));
            participant.setName(cursor.getString(AbstractTalkContract.ConversationQuery.GROUP_NAME));
            participant.setOwner(cursor.getString(AbstractTalkContract.ConversationQuery.GROUP_OWNER));
            participant.setImageUrl(cursor.getString(AbstractTalkContract.ConversationQuery.GROUP_IMAGE));
            List<String> members = new Gson().fromJson(cursor.getString(AbstractTalkContract.ConversationQuery.GROUP_MEMBERS),
                    new TypeToken<List<String>>() {
                    }.getType());
            participant.setMembers(members);
        } else {
            participant = new TalkUser();
            participant.setId(Utils.decode(participantId));
            participant.setName(cursor.getString(AbstractTalkContract.ConversationQuery.USER_NAME));
            participant.setImageUrl(cursor.getString(AbstractTalkContract.ConversationQuery.USER_IMAGE));
        }
        return participant;
    }

    /**
     * Fills a Topic from the topic columns of the current conversation row without moving the
     * cursor.
     */
    private Topic getTopicForConversation(Cursor cursor) {
        Topic topic = new Topic();
        topic.setId(cursor.getString(AbstractTalkContract.ConversationQuery.TOPIC_ID));
        topic.setTitle(cursor.getString(AbstractTalkContract.ConversationQuery.TOPIC_TITLE));
        topic.setUnRead(cursor.getInt(AbstractTalkContract.ConversationQuery.TOPIC_UNREAD));
        topic.setTimestamp(cursor.getString(AbstractTalkContract.ConversationQuery.TOPIC_TIMESTAMP));
        topic.setLastMessageId(cursor.getString(AbstractTalkContract.ConversationQuery.TOPIC_LAST_MESSAGE_ID));
        return topic;
    }

    public void addOrUpdateConversation(TalkConversation conversation) {
        String json = GsonProvider.getGson().toJson(conversation);
        applyData(json, DATA_HANDLER.ADD_CONVERSATION, getDataTimestamp());
    }

    /**
     * Queries as the sync adapter and returns true when at least one group row matches.
     */
    public boolean hasGroup(String groupId) {
        Uri uri = TalkContract.addCallerIsSyncAdapterParameter(AbstractTalkContract.Groups.with(mContext).buildGroupUri(groupId));
        Cursor cursor = mContext.getContentResolver().query(uri, AbstractTalkContract.Groups.PROJECTION_SINGLE, null, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.close();
            return true;
        }
        if (cursor != null) {
            cursor.close();
        }
        return false;
    }

    /**
     * Dumps every group row with DatabaseUtils.dumpCurrentRow, which prints to System.out;
     * moveToFirst followed by moveToNext visits each row once.
     */
    public void printGroups() {
        Uri uri = TalkContract.addCallerIsSyncAdapterParameter(AbstractTalkContract.Groups.with(mContext).getContentUri());
        Cursor cursor = mContext.getContentResolver().query(uri, AbstractTalkContract.Groups.PROJECTION, null, null, null);

        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            DatabaseUtils.dumpCurrentRow(cursor);
            while (cursor.moveToNext()) {
                DatabaseUtils.dumpCurrentRow(cursor);
            }
        }

        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Returns the first matching row or null; the members column is stored as a JSON array of
     * strings and parsed back into a list.
     */
    public TalkGroup getGroup(String groupId) {
        TalkGroup talkGroup = null;

        Uri uri = AbstractTalkContract.Groups.with(mContext).buildGroupUri(groupId);
        Cursor cursor = mContext.getContentResolver().query(uri, AbstractTalkContract.Groups.PROJECTION, null, null, null);

        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            talkGroup = new TalkGroup();

            talkGroup.setId(cursor.getString(AbstractTalkContract.Groups.INDEX_GROUP_ID));
            talkGroup.setName(cursor.getString(AbstractTalkContract.Groups.INDEX_GROUP_NAME));
            talkGroup.setOwner(cursor.getString(AbstractTalkContract.Groups.INDEX_GROUP_OWNER));
            List<String> members = GsonProvider.getGson().fromJson(cursor.getString(AbstractTalkContract.Groups.INDEX_GROUP_MEMBERS),
                    new TypeToken<List<String>>() {
                    }.getType());
            talkGroup.setMembers(members);
            talkGroup.setImageUrl(cursor.getString(AbstractTalkContract.Groups.INDEX_GROUP_IMAGE));
            talkGroup.setType(cursor.getInt(AbstractTalkContract.Groups.INDEX_GROUP_TYPE));
        }

        if (cursor != null) {
            cursor.close();
        }

        return talkGroup;
    }

    public void addOrUpdateGroup(TalkGroup talkGroup) {
        String json = GsonProvider.getGson().toJson(talkGroup);
        applyData(json, DATA_HANDLER.ADD_GROUP, getDataTimestamp());
    }

    public TalkUser getUser(String userId) {
        TalkUser talkUser = null;

        Uri uri = AbstractTalkContract.Users.with(mContext).buildUserUri(userId);
        Cursor cursor = mContext.getContentResolver().query(uri, AbstractTalkContract.Users.PROJECTION, null, null, null);

        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            talkUser = new TalkUser();
            talkUser.setId(cursor.getString(AbstractTalkContract.Users.INDEX_USER_ID));
            talkUser.setName(cursor.getString(AbstractTalkContract.Users.INDEX_USER_NAME));
            talkUser.setPhone(cursor.getString(AbstractTalkContract.Users.INDEX_USER_PHONE));
            talkUser.setImageUrl(cursor.getString(AbstractTalkContract.Users.INDEX_USER_IMAGE));
            // Blocked and muted participants are stored as JSON arrays of strings and parsed into
            // lists with the shared Gson.
            List<String> blockedUsers = GsonProvider.getGson().fromJson(cursor.getString(AbstractTalkContract.Users.INDEX_USER_BLOCKED_PARTICIPANTS),
                    new TypeToken<List<String>>() {
                    }.getType());
            talkUser.setBlockedParticipants(blockedUsers);
            List<String> mutedParticipants = GsonProvider.getGson().fromJson(cursor.getString(AbstractTalkContract.Users.INDEX_USER_MUTED_PARTICIPANTS),
                    new TypeToken<List<String>>() {
                    }.getType());
            talkUser.setMutedParticipants(mutedParticipants);
            // Online is stored as an int; only 1 counts as online, so 0 or any other value gives
            // false.
            int isOnline = cursor.getInt(AbstractTalkContract.Users.INDEX_USER_ONLINE);
            talkUser.setOnline(isOnline == 1);
            talkUser.setLastActivity(cursor.getString(AbstractTalkContract.Users.INDEX_USER_LAST_TIMESTAMP));
        }

        if (cursor != null) {
            cursor.close();
        }

        return talkUser;
    }

    public void addOrUpdateUser(TalkUser talkUser) {
        String json = GsonProvider.getGson().toJson(talkUser);
        applyData(json, DATA_HANDLER.ADD_USER, getDataTimestamp());
    }

    /**
     * Returns nothing; it makes sure the participant becomes known locally. A stored participant
     * causes no action. A missing group only triggers an info request, while a missing user is
     * first stored as a placeholder holding just its id and then requested, so a later getUser can
     * find a row before any reply arrives.
     */
    public void getParticipant(String participantId) {
        if(Utils.isGroupId(participantId)) {
            TalkGroup talkGroup = getGroup(participantId);
            if(talkGroup == null) {
                getInfo(participantId);
            }
        } else {
            TalkUser talkUser = getUser(participantId);
            if(talkUser == null) {
                talkUser = new TalkUser();
                talkUser.setId(participantId);
                addOrUpdateUser(talkUser);
                getInfo(participantId);
            }
        }
    }

    /**
     * Posts an outgoing request on the event bus with command "info" for the id; to and from are
     * both the participant id, and each request gets a new UUID and the current time in
     * milliseconds.
     */
    private void getInfo(String participantId) {
        JsonObject request = new JsonObject();
        request.addProperty("command", "info");
        request.addProperty("id", participantId);
        TalkPayload payLoad = new TalkPayload.Builder()
                .setTo(participantId)
                .setFrom(participantId)
                .setType("request")
                .setText("Get info for user")
                .setRequest(request)
                .setTimeStamp(IOUtils.getCurrentTimeInMillis())
                .setUuid(IOUtils.getUUID()).build();
        BusProvider.getEventBus().post(new TalkMessageEvent.Outgoing(payLoad));
    }
}
