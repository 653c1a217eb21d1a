/*
 * Provides one chat client per process. getInstance creates it on the application context and
 * starts the request service. Builder.connect() or SSOBuilder.connect() must then store the client
 * id, the secret or token generator, and the user id before any validated call works. Credentials
 * live in fields of the singleton, while the user record, push id and connection flag are kept
 * through Utils against the context. Group, user, participant and custom-data operations register
 * an optional callback with TalkRequest under a fresh random UUID and pass that same UUID to the
 * request they build. Conversation queries, conversation screens, unread counts, push registration
 * and notification handling are passed on to TalkRequest, ConversationsRequest and
 * NotificationRequest.
 */
package com.solnevex.peppertalk;

import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.StyleRes;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;
import android.util.Log;

import com.solnevex.peppertalk.events.GsonProvider;
import com.solnevex.peppertalk.io.IOUtils;
import com.solnevex.peppertalk.ui.Const;
import com.solnevex.peppertalk.util.Utils;

import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

/**
 * PepperTalk client which exposes API for chat and group management.
 *
 */
public class PepperTalk implements IConversations, IParticipants {

    //Connection statuses
    public static final int STATUS_CONNECTING = 1;
    public static final int STATUS_CONNECTED = 2;
    public static final int STATUS_CONNECTION_FAILED = 0;
    /**
     * Always the application context, because getInstance is the only caller of the constructor
     * and passes context.getApplicationContext().
     */
    private Context mContext;
    private TalkRequest mTalkRequest;
    private String mClientId;
    private String mClientSecret;
    /**
     * Holds the encoded form of the user id (Utils.encode). getUserId decodes it before returning
     * it. When it is null, getUserIdOrNull fills it from the stored user record.
     */
    private String mUserId;
    private String mUserName;
    /**
     * Passed to every connect and disconnect call. It is replaced only when a builder supplies a
     * non-null listener, so an earlier listener survives a reconnect without one.
     */
    private ConnectionListener mConnectionListener;
    /**
     * A non-null value means in-app notifications are on. handleNotification(Intent) needs it and
     * returns false when it is null.
     */
    private NotificationBuilder mNotificationBuilder;
    private NotificationRequest mNotificationRequest;
    /**
     * When non-null, connect and disconnect use the TalkRequest overloads that take no secret.
     * SSOBuilder sets it and a successful logout clears it.
     */
    private SSOTokenGenerator mSSOTokenGenerator;
    private boolean mDebugEnabled;

    private PepperTalk(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Context cannot be null");
        }
        mContext = context;
        // Starting the service in the constructor means it runs from the first getInstance call,
        // before any builder has connected.
        mTalkRequest = new TalkRequest(mContext);
        mNotificationRequest = new NotificationRequest(mContext);
        mTalkRequest.startService();
    }

    private void enableLogging(boolean enable) {
        mDebugEnabled = enable;
    }

    /**
     * Passing null here has the same effect as disableInAppNotifications, because
     * isInAppNotificationsEnabled only tests the field for null.
     */
    public void enabledInAppNotifications(NotificationBuilder builder) {
        setNotificationBuilder(builder);
    }

    public void disableInAppNotifications() {
        mNotificationBuilder = null;
    }

    public boolean isInAppNotificationsEnabled() {
        return mNotificationBuilder != null;
    }

    private void setNotificationBuilder(NotificationBuilder builder) {
        mNotificationBuilder = builder;
    }

    private void setUserName(String name) {
        singleton.mUserName = name;
    }

    public void setConnectionListener(ConnectionListener connectionListener) {
        singleton.mConnectionListener = connectionListener;
    }

    public boolean isDebuggingEnabled() {
        return mDebugEnabled;
    }

    /**
     * Returns the client id
     * @return String
     */
    public String getClientId() {
        return mClientId;
    }

    /**
     * Returns client secret key
     * @return String
     */
    public String getClientSecret() {
        return mClientSecret;
    }

    /**
     * Returns the currently logged-in user id
     * @return String
     */
    public String getUserId() {
        // Returns the decoded id, or null when neither the field nor a stored user record has one.
        // A stored record also fills mUserId as a side effect.
        return getUserIdOrNull();
    }

    /**
     * Returns the registered user
     * @return User
     */
    public User getRegisteredUser() {
        // Parses the persisted user JSON and decodes the id on the returned object only; the
        // stored record is not rewritten. The blocked and muted lists keep their encoded ids.
        String userJSON = Utils.getUser(mContext);
        if (userJSON == null) return null;
        User user = GsonProvider.getGson().fromJson(userJSON, User.class);
        user.setId(Utils.getParticipantIdDecoded(user.getId()));
        return user;
    }

    public boolean isParticipantBlocked(String participantId) {
        User user = getRegisteredUser();
        if (null == user) return false;
        boolean blocked = false;
        // A null stored user gives false; otherwise the encoded id must equal a blocked entry,
        // since the stored entries are wire ids.
        for (String id : user.getBlockedParticipants()) {
            if (id.equals(Utils.getParticipantIdEncoded(participantId))) {
                blocked = true;
                break;
            }
        }
        return blocked;
    }

    public boolean isParticipantMuted(String participantId) {
        // Uses the same matching as isParticipantBlocked: the encoded participantId is compared
        // with each stored muted id, and a missing user gives false.
        User user = getRegisteredUser();
        if (null == user) return false;
        boolean muted = false;
        for (String id : user.getMutedParticipants()) {
            if (id.equals(Utils.getParticipantIdEncoded(participantId))) {
                muted = true;
            }
        }
        return muted;
    }

    public String getUserName() {
        return mUserName;
    }

    /**
     * Returns the client context
     * @return Context
     */
    public Context getContext() {
        return mContext;
    }

    private void connect() {
        // validate() throws unless isInitialized(). Without a token generator the secret is sent;
        // otherwise the overload that omits it is used.
        validate();
        if (mSSOTokenGenerator == null) {
            mTalkRequest.connect(mClientId, mClientSecret, mUserId, mConnectionListener);
        } else {
            mTalkRequest.connect(mClientId, mUserId, mConnectionListener);
        }
    }

    private void disconnect() {
        // Also reached from setUser when the user id changes, so it sends whatever client fields
        // are set at that moment.
        validate();
        if (mSSOTokenGenerator == null) {
            mTalkRequest.disconnect(mClientId, mClientSecret, mUserId, mConnectionListener);
        } else {
            mTalkRequest.disconnect(mClientId, mUserId, mConnectionListener);
        }
    }

    /**
     * Logs out currently logged-in user
     * @param callback
     */
    public void logout(final TalkCallback<Void> callback) {
        if (callback != null) {
            // Records whether logout was called on the main thread, so that onPreSuccess later
            // posts the caller's onSuccess to that thread.
            callback.setFlagForMainThread();
        }
        // With no network, the caller's onFail runs directly on the calling thread and no request
        // is sent.
        if (!IOUtils.isNetworkAvailable(mContext)) {
            if (callback != null)
                callback.onFail(new PepperTalkError(new NetworkErrorException("Network not available")));
        } else {
            // The internal callback clears the in-memory credentials and the stored connected flag
            // only on success; a failure leaves them all in place.
            TalkCallback<Void> cb = new TalkCallback<Void>() {
                @Override
                public void onSuccess(Void object) {
                    // The caller's callback is dispatched before the credentials are cleared. When
                    // it is posted to the main thread it may run after the clearing.
                    if (callback != null)
                        callback.onPreSuccess(null);
                    mClientId = null;
                    mClientSecret = null;
                    mUserId = null;
                    mSSOTokenGenerator = null;
                    Utils.setIsConnected(mContext, false);
                }

                @Override
                public void onFail(PepperTalkError error) {
                    if (callback != null)
                        callback.onFail(error);
                }
            };
            // The internal callback is registered under a new UUID, and the same UUID goes with
            // the logout request. The caller's callback is never registered itself; it is reached
            // only through the internal callback.
            String uuid = getUUID();
            cb.setFlagForMainThread();
            mTalkRequest.addTalkCallback(uuid, cb);
            // getUserId() supplies the decoded id, not the encoded mUserId field.
            mTalkRequest.logout(uuid, mClientId, mClientSecret, getUserId(), cb);
        }
    }
    /**
     * Declared volatile so the double-checked getInstance sees a fully built instance. The
     * builders and some setters write to it directly, so getInstance must have run first.
     */
    private static volatile PepperTalk singleton;
    private static final String TAG = "PepperTalk.class";

    /**
     * Creates a new Handler on every call. TalkCallback uses it to post results onto the main
     * thread.
     */
    public static Handler getMainHandler() {
        return new Handler(Looper.getMainLooper());
    }

    /**
     * Method to get an instance of {@code PepperTalk} object.
     *
     * @param context Context object
     * @return PepperTalk
     */
    public static PepperTalk getInstance(Context context) {
        // Get the singleton instance of this class
        if (singleton == null) {
            // The second null check inside the lock stops two threads that both saw null from each
            // creating an instance and starting the service twice.
            synchronized (PepperTalk.class) {
                if (singleton == null) {
                    singleton = new PepperTalk(context.getApplicationContext());
                }
            }
        }
        return singleton;
    }

    /**
     * Nothing is stored until the returned Builder's connect() runs.
     */
    public Builder init(String clientId, String clientSecret, String userId) {
        return new Builder(mContext, clientId, clientSecret, userId);
    }

    public SSOBuilder init(String clientId, String userId, SSOTokenGenerator ssoTokenGenerator) {
        return new SSOBuilder(mContext, clientId, userId, ssoTokenGenerator);
    }

    public SSOTokenGenerator getSSOTokenGenerator() {
        return mSSOTokenGenerator;
    }

    /**
     * Each call returns a new object holding default values, not the saved ones.
     */
    public UIPreferences getUIPreferences() {
        return new UIPreferences(mContext);
    }

    public boolean isInitialized() {
        // Returns true as soon as any one of the four values is present. Because getUserId can
        // load the id from the stored user record, this returns true after a process restart with
        // no builder run if a user was saved earlier, and validate() then lets calls through.
        return this.mSSOTokenGenerator != null || getUserId() != null || getClientSecret() != null || getClientId() != null;
    }

    public boolean isConnected() {
        return Utils.isConnected(mContext);
    }

    /**
     * Guards every operation that needs credentials. It throws instead of returning, so a caller
     * on an uninitialized client gets an exception and no callback.
     */
    private void validate() {
        if (!isInitialized()) {
            Log.i(TAG, "PepperTalk is not connected");
            throw new IllegalArgumentException("PepperTalk not initialized: try isInitialized()");
        }
    }

    /**
     * A UUID is created even for a null callback, so the request still carries an id while nothing
     * is registered under it.
     */
    private String addCallback(TalkCallback callback) {
        String uuid = getUUID();
        if (callback != null) mTalkRequest.addTalkCallback(uuid, callback);
        return uuid;
    }

    /**
     * Creates a chat request to a particular participant
     *
     * @param participantId Decoded participant id
     * @return MessageRequest
     */
    public MessageRequest chatWithParticipant(String participantId) {
        validate();
        return new MessageRequest(participantId, mContext);
    }
    /**
     * Every group operation goes through group(), which validates and registers the callback
     * before the fluent GroupRequest is built and sent.
     */
    public void createGroup(String groupId, String groupName, String groupPic, List<String> members, GroupCallback callback) {
        group(groupId, callback).name(groupName).image(groupPic).members(members).create();
    }

    public void createPublicGroup(String groupId, String groupName, String groupPic, List<String> members, GroupCallback callback) {
        // Same as createGroup with the public flag set; createOpenGroup below sets the open flag
        // instead.
        group(groupId, callback).name(groupName).image(groupPic).members(members).isPublic(true).create();
    }

    public void createOpenGroup(String groupId, String groupName, String groupPic, List<String> members, GroupCallback callback) {
        group(groupId, callback).name(groupName).image(groupPic).members(members).isOpen(true).create();
    }

    public void joinGroup(String groupId, List<String> membersList, GroupCallback callback) {
        group(groupId, callback).members(membersList).join();
    }

    public void leaveGroup(String groupId, List<String> membersList, GroupCallback callback) {
        group(groupId, callback).members(membersList).leave();
    }

    public void deleteGroup(String groupId, GroupCallback callback) {
        group(groupId, callback).delete();
    }

    public void updateGroup(String groupId, String groupName, String groupImage, GroupCallback callback) {
        group(groupId, callback).image(groupImage).name(groupName).update();
    }

    public void updateUser(String userName, String userImage, UserCallback callback) {
        // Always targets the current user, through getUserId(). The callback is registered by
        // user() before the update is sent.
        user(getUserId(), callback).name(userName).image(userImage).update();
    }

    @Override
    public void getUser(@NonNull String userId, UserCallback callback) {
        // Here the callback is handed to ParticipantRequest itself instead of being registered
        // through addCallback. Users and groups are both looked up with the same find() call.
        validate();
        //noinspection unchecked
        new ParticipantRequest(mContext).uuid(getUUID()).callback(callback).find(userId);
    }

    @Override
    public void getGroup(@NonNull String groupId, GroupCallback callback) {
        validate();
        //noinspection unchecked
        new ParticipantRequest(mContext).uuid(getUUID()).callback(callback).find(groupId);
    }

    @Override
    public void blockParticipant(@NonNull String participantId, UserCallback callback) {
        validate();
        String uuid = addCallback(callback);
        new ParticipantRequest(mContext).uuid(uuid).block(getUserId(), participantId);
    }

    @Override
    public void blockParticipants(@NonNull String[] participantIds, UserCallback callback) {
        validate();
        String uuid = addCallback(callback);
        new ParticipantRequest(mContext).uuid(uuid).block(getUserId(), participantIds);
    }

    @Override
    public void muteParticipant(@NonNull String participantId, UserCallback callback) {
        validate();
        String uuid = addCallback(callback);
        new ParticipantRequest(mContext).uuid(uuid).mute(getUserId(), participantId);
    }

    @Override
    public void muteParticipants(@NonNull String[] participantIds, UserCallback callback) {
        validate();
        String uuid = addCallback(callback);
        new ParticipantRequest(mContext).uuid(uuid).mute(getUserId(), participantIds);
    }

    @Override
    public void unblockParticipant(@NonNull String participantId, UserCallback callback) {
        validate();
        String uuid = addCallback(callback);
        new ParticipantRequest(mContext).uuid(uuid).unblock(getUserId(), participantId);
    }

    @Override
    public void unblockParticipants(@NonNull String[] participantIds, UserCallback callback) {
        validate();
        String uuid = addCallback(callback);
        new ParticipantRequest(mContext).uuid(uuid).unblock(getUserId(), participantIds);
    }

    @Override
    public void unMuteParticipant(@NonNull String participantId, UserCallback callback) {
        validate();
        String uuid = addCallback(callback);
        new ParticipantRequest(mContext).uuid(uuid).unMute(getUserId(), participantId);
    }

    @Override
    public void unMuteParticipants(@NonNull String[] participantIds, UserCallback callback) {
        validate();
        String uuid = addCallback(callback);
        new ParticipantRequest(mContext).uuid(uuid).unMute(getUserId(), participantIds);
    }

    public void sendCustomData(@NonNull String to, String text, String topicId, String topicTitle, JSONObject dataMap, JSONCallback callback) {
        // Validation and callback registration happen inside custom() before any field is set, so
        // an uninitialized client throws before anything is sent.
        custom(to, callback)
                .text(text)
                .plugin(dataMap)
                .topicId(topicId)
                .topicTitle(topicTitle)
                .send();
    }

    /**
     * As in group() and user(), the callback is registered before the request object exists, and a
     * validation failure throws before registration.
     */
    private CustomRequest custom(@NonNull String to, JSONCallback callback) {
        validate();
        String uuid = addCallback(callback);
        return new CustomRequest(mContext, getUserId(), to, uuid);
    }

    private GroupRequest group(@NonNull String groupId, GroupCallback callback) {
        validate();
        String uuid = addCallback(callback);
        return new GroupRequest(mContext, getUserId(), groupId, uuid);
    }

    /**
     * Unlike group() and custom(), the request takes the target user id, not the current user.
     */
    private UserRequest user(@NonNull String userId, UserCallback callback) {
        validate();
        String uuid = addCallback(callback);
        return new UserRequest(mContext, userId, uuid);
    }

    /**
     * Returns all the conversations stored locally
     *
     * @return List<Conversation>
     */
    @Override
    public List<Conversation> getAllConversationsList() {
        // Reads through TalkRequest with no validate() call, so the conversation queries below
        // work before connect().
        return mTalkRequest.getAllConversations();
    }

    /**
     * Returns all conversations based on topicId.
     *
     * @param topicId Decoded topic id.
     */
    @Override
    public List<Conversation> getConversationsByTopicId(@NonNull String topicId) {
        return mTalkRequest.getConversationsForTopicId(topicId);
    }

    /**
     * Returns all conversation based on participantId
     *
     * @param participantId Decoded participant id.
     */
    @Override
    public List<Conversation> getConversationsByParticipantId(@NonNull String participantId) {
        return mTalkRequest.getConversationsForParticipantId(participantId);
    }

    /**
     * Returns conversation based on topicId and participantId
     *
     * @param participantId Decoded participant id.
     * @param topicId Decoded topic id.
     */
    @Override
    public Conversation getConversationByParticipantTopic(@NonNull String participantId, @NonNull String topicId) {
        return mTalkRequest.getConversationForParticipantTopic(participantId, topicId);
    }

    /**
     * Displays a list of all conversations ordered by recently updated ones
     */
    @Override
    public void showAllConversations() {
        // Opens the conversation list through ConversationsRequest with the Const.ALL filter. None
        // of the show methods calls validate().
        new ConversationsRequest(mContext).filter(Const.ALL).show();
    }

    /**
     * Displays a list of all conversations ordered by recently updated ones filtered by topicId
     *
     * @param topicId Decoded topic id.
     */
    @Override
    public void showConversationsByTopicId(@NonNull String topicId) {
        new ConversationsRequest(mContext).filter(Const.FILTER_TOPIC).topicId(topicId).show();
    }

    /**
     * Displays a list of all conversations ordered by recently updated ones filtered by participantId
     *
     * @param participantId Encoded user id.
     */
    @Override
    public void showConversationsByParticipantId(@NonNull String participantId) {
        new ConversationsRequest(mContext).filter(Const.FILTER_PARTICIPANT).participantId(participantId).show();
    }

    /**
     * Displays a conversation on the UI by participantId and topicId
     *
     * @param participantId Decoded participant id.
     * @param topicId Decoded topic id.
     */
    @Override
    public void showConversationByParticipantTopic(@NonNull String participantId, @NonNull String topicId) {
        new ConversationsRequest(mContext).filter(Const.FILTER_PARTICIPANT_TOPIC).participantId(participantId).topicId(topicId).show();
    }

    /**
     * Topics by participant are not available; always returns null.
     *
     * @param participantId Decoded participant id.
     * @return List<Topic>
     */
    public List<Topic> getTopicsByParticipantId(@NonNull String participantId) {
        return null;
    }

    private String getUUID() {
        return UUID.randomUUID().toString();
    }

    public void registerGcm(String gcmRegistrationId) {
        // A null id throws. When no user id is known, the id is neither stored nor sent, and no
        // error is raised.
        if (gcmRegistrationId == null) throw new NullPointerException("GCM Registration ID not set");
        String userId = getUserId();
        if (userId != null) {
            // The id is saved before sending, and the user id is re-encoded because getUserId()
            // returns the decoded form.
            Utils.setGcmId(mContext, gcmRegistrationId);
            mTalkRequest.registerGcm(Utils.encode(userId), gcmRegistrationId);
        }
    }

    public boolean isGcmRegistered() {
        // Only reflects whether an id was stored by registerGcm, which stores it before sending.
        // It says nothing about whether the send succeeded.
        return Utils.getGcmId(mContext) != null;
    }

    /**
     * Registers a {@link MessageListener} listener which will be notified if new message is
     * received.
     *
     * @param messageListener MessageListener
     */
    public void registerMessageListener(MessageListener messageListener) {
        mTalkRequest.addMessageListener(messageListener);
    }

    /**
     * Registers a {@link CustomDataListener} listener which will be notified if new message is
     * received.
     *
     * @param customDataListener CustomDataListener
     */
    public void registerCustomDataListener(CustomDataListener customDataListener) {
        mTalkRequest.addCustomDataListener(customDataListener);
    }

    public int getTopicUnreadCount(String topicId) {
        return mTalkRequest.getUnreadForTopic(topicId);
    }

    public int getParticipantUnreadCount(String participantId, String topicId) {
        return mTalkRequest.getUnReadForUserTopic(participantId, topicId);
    }

    /**
     * This method allows you to set a public google server key globally
     *
     * @param gKey Google server key
     */
    @Deprecated
    public void setGoogleServerKey(String gKey) {
        Utils.setGoogleServerKey(mContext, gKey);
    }

    private void setUser(String userId) {
        String encodedUserID = Utils.encode(userId);
        // Adding "" turns a null encoding into the string "null", so equals never throws. When the
        // id is unchanged, nothing happens at all.
        if (!(encodedUserID + "").equals(mUserId)) {
            // A changed id first disconnects the previous user, if there was one, before mUserId
            // is replaced.
            if (mUserId != null) disconnect();
            mUserId = encodedUserID;
            String storedUserJson = Utils.getUser(mContext);
            Log.d(TAG, storedUserJson + "");

            boolean setUser = false;
            // A new record is written only when none is stored or the stored id is null or the
            // literal "null". A record with a real id is kept as it is.
            if (storedUserJson != null) {
                User storedUser = GsonProvider.getGson().fromJson(storedUserJson, User.class);
                if ("null".equals(storedUser.getId()) || storedUser.getId() == null) {
                    setUser = true;
                }
            } else {
                setUser = true;
            }
            if (setUser) {
                User user = new User();
                user.setId(mUserId);
                Utils.setUser(mContext, mUserId, GsonProvider.getGson().toJson(user));
            }
        }
    }

    private String getUserIdOrNull() {
        // Prefers the in-memory field. Otherwise it parses the stored record and caches its id in
        // mUserId, so later calls skip the parse. Both paths return the decoded id.
        if (null != mUserId) return Utils.decode(mUserId);
        String userJson = Utils.getUser(mContext);
        if (null != userJson) {
            User user = GsonProvider.getGson().fromJson(userJson, User.class);
            mUserId = user.getId();
            return Utils.decode(mUserId);
        }
        return null;
    }

    /**
     * Checks if the notification is sent by PepperTalk
     *
     * @param intent The received push intent.
     * @return boolean
     */
    public boolean isNotificationFromPepperTalk(Intent intent) {
        return mNotificationRequest.isPepperTalkNotification(intent);
    }

    /**
     * Called to handle the received notifications for PepperTalk. This method helps to build
     * a Conversation UI which shows a screen for one-one or group messaging
     *
     * @param intent              The received push intent.
     * @param notificationBuilder NotificationBuilder for extra customization
     * @return boolean
     */
    public boolean handleNotification(Intent intent, NotificationBuilder notificationBuilder) {
        // Returns false without handling when no user id is known. Otherwise the builder passed
        // here is used, not the one set through enabledInAppNotifications.
        if (getUserId() == null) return false;
        return mNotificationRequest.handleNotification(intent, notificationBuilder);
    }

    /**
     * Called to handle the received notifications for PepperTalk. This method helps to build
     * a Conversation UI which shows a screen for one-one or group messaging
     *
     * @param intent The received push intent.
     * @return boolean
     */
    public boolean handleNotification(Intent intent) {
        if (getUserId() == null) return false;
        // Uses the builder from enabledInAppNotifications. With in-app notifications disabled the
        // intent is not handled and false is returned.
        if (mNotificationBuilder != null) return mNotificationRequest.handleNotification(intent, mNotificationBuilder);

        return false;
    }

    public interface MessageListener {
        void onNewMessage(String message, String sender, int type);
    }

    public interface CustomDataListener {
        void onNewCustomMessage(Message message, JSONObject customDataMap);
    }

    /**
     * Collects client-secret credentials. Nothing on the singleton changes until connect() runs.
     */
    public static class Builder {
        String clientId;
        String googleServerKey;
        ConnectionListener connectionListener;
        String clientSecret;
        boolean debug = false;
        String userId;
        Context context;

        private Builder(Context context, String clientId, String clientSecret, String userId) {
            this.context = context;
            this.clientId = clientId;
            this.clientSecret = clientSecret;
            this.userId = userId;
        }

        public Builder connectionListener(ConnectionListener connectionListener) {
            this.connectionListener = connectionListener;
            return this;
        }

        public Builder loggingEnabled(boolean debug) {
            this.debug = debug;
            return this;
        }

        @Deprecated
        public Builder googleServerKey(String googleServerKey) {
            this.googleServerKey = googleServerKey;
            return this;
        }

        public void connect() {
            // TextUtils.isEmpty also covers null, so empty strings are rejected too, each with a
            // NullPointerException.
            if (clientId == null || TextUtils.isEmpty(clientId))
                throw new NullPointerException("client id cannot be null");
            if (clientSecret == null || TextUtils.isEmpty(clientSecret))
                throw new NullPointerException("client secret cannot be null");
            if (userId == null || TextUtils.isEmpty(userId))
                throw new NullPointerException("Login User Id cannot be null");

            // The client id and secret are assigned before setUser, because setUser may call
            // disconnect(), which validates and sends the current client fields.
            singleton.enableLogging(debug);
            singleton.mClientId = this.clientId;
            singleton.mClientSecret = this.clientSecret;
            singleton.setUser(userId);

            // A null listener leaves any listener set earlier in place.
            if (connectionListener != null) {
                singleton.setConnectionListener(connectionListener);
            }
            // Connects through the secret-based path only while mSSOTokenGenerator is null.
            singleton.connect();
        }
    }

    /**
     * Token-based variant of Builder: no secret is kept, and the generator's presence selects the
     * token overloads in connect and disconnect.
     */
    public static class SSOBuilder {
        String clientId;
        ConnectionListener connectionListener;
        SSOTokenGenerator ssoTokenGenerator;
        boolean debug = false;
        String userId;
        Context context;

        private SSOBuilder(Context context, String clientId, String userId, SSOTokenGenerator ssoTokenGenerator) {
            this.context = context;
            this.clientId = clientId;
            this.userId = userId;
            this.ssoTokenGenerator = ssoTokenGenerator;
        }

        public SSOBuilder connectionListener(ConnectionListener connectionListener) {
            this.connectionListener = connectionListener;
            return this;
        }

        public SSOBuilder loggingEnabled(boolean debug) {
            this.debug = debug;
            return this;
        }

        public void connect() {
            if (clientId == null || TextUtils.isEmpty(clientId))
                throw new NullPointerException("client id cannot be null");
            if (ssoTokenGenerator == null)
                throw new NullPointerException("SSOToken generator cannot be null");

            singleton.enableLogging(debug);
            singleton.mClientId = this.clientId;
            singleton.mSSOTokenGenerator = this.ssoTokenGenerator;
            // Clearing the secret stops logout and connection from sending one left by an earlier
            // Builder.
            singleton.mClientSecret = null;
            singleton.setUser(userId);

            if (connectionListener != null) {
                singleton.setConnectionListener(connectionListener);
            }
            singleton.connect();
        }
    }

    public interface ConnectionListener {
        void onConnecting(int connectingStatusCode);

        void onConnected();

        void onConnectionFailed(PepperTalkError error);
    }

    /**
     * Held by the singleton and returned by getSSOTokenGenerator. Its non-null presence is what
     * routes connect and disconnect to the token path.
     */
    public interface SSOTokenGenerator {
        void getSSOToken(Callback callback);

        interface Callback {
            void onSuccess(String token);

            void onFail();
        }
    }

    /**
     * Fluent holder with package-private fields. Fields that are never set stay null or 0.
     */
    public static class NotificationBuilder {
        Uri soundUri;

        @DrawableRes
        int notificationStatIcon;
        TaskStackBuilder taskStackBuilder;

        public NotificationBuilder soundUri(Uri soundUri) {
            this.soundUri = soundUri;
            return this;
        }

        /**
         * setting the notification small icon
         * @param notificationDrawableResId drawable id of the notification small icon
         * @return NotificationBuilder
         */
        public NotificationBuilder notificationStatIcon(@DrawableRes int notificationDrawableResId) {
            this.notificationStatIcon = notificationDrawableResId;
            return this;
        }

        public NotificationBuilder taskStackBuilder(TaskStackBuilder taskStackBuilder) {
            this.taskStackBuilder = taskStackBuilder;
            return this;
        }
    }

    /**
     * Starts with locations and images enabled and the library theme. set() writes all three
     * through the Settings returned by Utils.getSettings(), so options left untouched overwrite
     * earlier saved values with these defaults.
     */
    public static class UIPreferences {
        private boolean enableLocations = true;
        private boolean enableImages = true;
        @StyleRes
        private int theme = R.style.Theme_PepperTalk;

        private Context context;
        private Settings settings;

        private UIPreferences(Context context) {
            this.context = context;
            settings = Utils.getSettings();
        }

        public UIPreferences enableLocations(boolean enable) {
            this.enableLocations = enable;
            return this;
        }

        public UIPreferences enableImages(boolean enable) {
            this.enableImages = enable;
            return this;
        }

        public UIPreferences theme(@StyleRes int theme) {
            this.theme = theme;
            return this;
        }

        public void set() {
            settings.setEnableLocations(context, enableLocations);
            settings.setEnableImages(context, enableImages);
            settings.setTheme(context, theme);
        }
    }
}
