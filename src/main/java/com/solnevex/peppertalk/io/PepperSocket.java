/*
 * Keeps one websocket connection to the chat server, writes serialized payloads to it and
 * dispatches each incoming JSON frame by its message type. connectSocket opens the socket with a
 * bearer token and device headers, then reports the outcome as a SocketConnectEvent on the event
 * bus. Each text frame goes through the string callback to processMessage, which acknowledges most
 * frames and hands the rest to the ServerDataHandler or turns them into bus events. The socket
 * reference is static and shared by every caller, so message only works after a successful
 * connect.
 */
package com.solnevex.peppertalk.io;

import android.content.Context;

import com.solnevex.peppertalk.Message;
import com.solnevex.peppertalk.PepperTalkError;
import com.solnevex.peppertalk.User;
import com.solnevex.peppertalk.events.BusProvider;
import com.solnevex.peppertalk.events.GsonProvider;
import com.solnevex.peppertalk.events.ParticipantEvent;
import com.solnevex.peppertalk.events.ResponseEvent;
import com.solnevex.peppertalk.events.TalkMessageEvent;
import com.solnevex.peppertalk.events.TalkPluginEvent;
import com.solnevex.peppertalk.events.TypingEvent;
import com.solnevex.peppertalk.io.model.TalkMessage;
import com.solnevex.peppertalk.io.model.TalkPayload;
import com.solnevex.peppertalk.util.Logger;
import com.solnevex.peppertalk.util.Utils;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpGet;
import com.koushikdutta.async.http.AsyncHttpRequest;
import com.koushikdutta.async.http.WebSocket;

import de.greenrobot.event.EventBus;

import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Package-private singleton; callers use getInstance. Connection state (socket, attempt counters,
 * isConnecting) lives here and is changed from the websocket library's callbacks.
 */
class PepperSocket {

    private static final String TAG = "PepperSocket.class";

    private final Context mContext;
    private final Gson mGson;
    static WebSocket mWebSocket;
    ServerDataHandler mServerDataHandler;
    PepperStringCallback mPepperStringCallback;
    EventBus mEventBus;
    boolean isConnecting;

    private static PepperSocket singleton;

    /**
     * Creates the instance lazily under a class lock, using the application context so no activity
     * is kept alive. The context passed on later calls is ignored once the instance exists.
     */
    public static PepperSocket getInstance(Context context){
        if(singleton == null){
            synchronized (PepperSocket.class){
                if(singleton == null)
                    singleton = new PepperSocket(context.getApplicationContext());
            }
        }

        return singleton;
    }

    private PepperSocket(Context context){
        this.mContext = context;
        //set the callback for websocket when it returns string
        mPepperStringCallback = new PepperStringCallback();
        // provide GSON
        mGson = GsonProvider.getGson();

        // The handler starts listening on the event bus as soon as the socket object exists;
        // onDisconnected is the matching call that stops it.
        mServerDataHandler = new ServerDataHandler(context);
        // the server handler listens for events on the event bus
        mServerDataHandler.registerEventBus();

        // get eventbus instance
        mEventBus = BusProvider.getEventBus();
    }


    /**
     * Serializes with the shared Gson and writes straight to the socket, so the socket must
     * already be open.
     */
    public void message(TalkPayload payload) {

        String payloadJson = mGson.toJson(payload);
        sendData(payloadJson);
    }

    /**
     * reply that we have received this incoming socket Message
     * @param payload
     */
    private void acknowledge(String payload){
        // Re-parses the raw frame to get a separate payload object. Type, text, uuid and timestamp
        // are overwritten, and the incoming uuid becomes refUuid, so the server can match the ack
        // to its message. Other fields of the incoming frame are carried over into the ack.
        TalkPayload talkPayload = mGson.fromJson(payload, TalkPayload.class);
        String refUuid = talkPayload.getUuid();
        // response = ACK
        talkPayload.setType(TalkConstants.MESSAGE_TYPE.ACKNOWLEDGE.getTypeString());

        talkPayload.setText("ack");
        talkPayload.setUuid(IOUtils.getUUID());
        talkPayload.setTimestamp(IOUtils.getCurrentTimeInMillis());
        talkPayload.setRefUuid(refUuid);
        // The ack is not written here; it is posted as an outgoing message event for whichever
        // subscriber sends outgoing payloads.
        BusProvider.getEventBus().post(new TalkMessageEvent.Outgoing(talkPayload));
    }

    public ServerDataHandler getDataHandler() {
        return mServerDataHandler;
    }

    /**
     * disconnect data event handler
     */
    public void onDisconnected() {
        // Stops the data handler from receiving bus events; it does not close the socket, which
        // disconnect does.
        mServerDataHandler.unregisterEventBus();
    }

    /**
     * Posted for each connect outcome. state stays 0 unless a successful REMOVE_DEVICE response
     * marks it as LOGOUT.
     */
    public static class SocketConnectEvent{
        public static final int LOGOUT = 1;
        int state;
        boolean isConnected;
        public SocketConnectEvent(boolean isConnected) {
            this.isConnected = isConnected;
        }

        public boolean isConnected() {
            return isConnected;
        }

        public int getState() {
            return state;
        }

        public void setState(int state) {
            this.state = state;
        }
    }

    /**
     * Posted with isSent true for each ACKNOWLEDGE frame, carrying the message the server
     * acknowledged.
     */
    public static class MessageSentEvent{
        TalkPayload payload;
        boolean isSent;
        public MessageSentEvent(TalkPayload payload, boolean isSent) {
            this.payload = payload;
            this.isSent = isSent;

        }

        public TalkPayload getPayload() {
            return payload;
        }

        public boolean isSent() {
            return isSent;
        }
    }

    public void connect(String accessToken){
        connectSocket(accessToken);
    }

    public void disconnect(){
        // Clearing the static reference makes isConnected return false afterwards, even if close
        // completes later.
        if(mWebSocket != null)
            mWebSocket.close();

        mWebSocket = null;
    }

    public boolean isConnected(){
        // A socket that is open but paused counts as not connected.
        return (mWebSocket != null && mWebSocket.isOpen() && !mWebSocket.isPaused());
    }

    public boolean isConnecting(){
        return isConnecting;
    }

    private class PepperStringCallback implements WebSocket.StringCallback{
        /**
         * Any exception while parsing or handling a frame is printed and swallowed, so one bad
         * frame does not propagate into the websocket library's callback.
         */
        @Override
        public void onStringAvailable(String s) {
            try {

                processMessage(s);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    private void sendData(String data){

        // Locks on the socket so sends from different threads are written one at a time.
        synchronized(mWebSocket)
        {
            mWebSocket.send(data);
        }
    }

    /**
     * Delay in milliseconds recorded after a failed connect.
     */
    private final int DEFAULT_TIME_DELAY = 15000;

    private int mTimeDelay = 0;
    private final Timer mTimer = new Timer();
    /**
     * Failed connects allowed before connect calls are ignored for REATTEMPT_DELAY milliseconds.
     */
    private static final int MAX_ATTEMPTS = 5;
    int attempts = 0;
    private static final long REATTEMPT_DELAY = 90000;
    /**
     * Time of the last connect attempt that actually went ahead; calls that return early leave it
     * unchanged.
     */
    long lastAttempt = 0;

    private void connectSocket(String accessToken){
        // if we failed to connect 5 times, do not continue trying for a certain period
        if(attempts >= MAX_ATTEMPTS && (IOUtils.getCurrentTimeInMillis() - lastAttempt < REATTEMPT_DELAY)) {
            return;
        }

        lastAttempt = IOUtils.getCurrentTimeInMillis();

        // Cleared in the callback on every outcome, so isConnecting only spans the handshake.
        isConnecting = true;
        AsyncHttpRequest request = new AsyncHttpGet(TalkConstants.WEB_SOCKET_URL);
        request.addHeader("Authorization", "Bearer "+ accessToken);
        request.addHeader("x-device-id", IOUtils.getDeviceId(mContext));
        request.addHeader("x-client", IOUtils.getXClient(mContext));
        // Connection is asynchronous; this method returns before the outcome, which arrives only
        // through the callback below and the SocketConnectEvent it posts.
        AsyncHttpClient.getDefaultInstance().websocket(request, TalkConstants.WEB_SOCKET_PROTOCOL, new AsyncHttpClient.WebSocketConnectCallback() {

            @Override
            public void onCompleted(Exception ex,  WebSocket webSocket) {
                //if failed to connect
                isConnecting = false;
                // Handshake error: count the failure and report not connected. mWebSocket is left
                // as it was.
                if (ex != null) {
                    ++attempts;
                    // also set a time delay before we proceed
                    mTimeDelay =  DEFAULT_TIME_DELAY;
                    ex.printStackTrace();
                    mEventBus.post(new SocketConnectEvent(false));
                    return;
                }
                // No exception but no socket is also treated as a failed attempt, and the shared
                // reference is cleared.
                if (webSocket == null) {
                    mWebSocket = null;
                    ++attempts;
                    mTimeDelay =  DEFAULT_TIME_DELAY;
                    mEventBus.post(new SocketConnectEvent(false));
                    return;
                }

                // upon successful connection, restart the attempts
                mWebSocket = webSocket;
                mWebSocket.setStringCallback(mPepperStringCallback);
                // A close without an error resets the failure count; a close with an error is only
                // printed and keeps the count.
                mWebSocket.setClosedCallback(new CompletedCallback() {
                    @Override
                    public void onCompleted(Exception ex) {
                        if (ex != null) {
                            ex.printStackTrace();
                            return;
                        }
                        // no errors? reset attempts
                        attempts = 0;
                        mTimeDelay = 0;
                    }
                });

                // The socket can already be closed by the time this runs. That is reported as a
                // failure, but attempts is not increased.
                if(mWebSocket.isOpen()){
                    //connected
                    attempts = 0;
                    mTimeDelay = 0;
                    mEventBus.post(new SocketConnectEvent(true));
                }else{
                    //then the connection is immediately closed
                    mEventBus.post(new SocketConnectEvent(false));
                }
            }
        });
    }

    /**
     * Gson returns null for empty input, and frames with an unknown type yield a null type; both
     * are dropped without an ack. SYSTEM, STATUS and RESPONSE are acknowledged before handling,
     * while TEXT and PLUGIN are handled first. ACKNOWLEDGE frames are never acknowledged back.
     */
    private void processMessage(String incomingData){

        TalkPayload payload = mGson.fromJson(incomingData, TalkPayload.class);
        if(payload == null) return;

        TalkConstants.MESSAGE_TYPE type = TalkConstants.MESSAGE_TYPE.getMessageType(payload.getType());
        if(type == null){
            return;
        }
        switch (type) {
            // look messages & update people & profiles
            case SYSTEM:
                acknowledge(incomingData);
                handleSystemCommand(payload);
                break;
            // look messages & update people & profiles
            case STATUS:
                acknowledge(incomingData);
                handleStatusMessage(payload);
                break;
            // handle responses to our commands
            case RESPONSE:
                acknowledge(incomingData);
                handleResponseCommand(payload);
                return;
            // handle incoming messages basically
            case TEXT:
                addIncomingMessage(payload);
                acknowledge(incomingData);
                break;
            case PLUGIN:
                sendPluginCallback(payload);
                acknowledge(incomingData);
                break;
            case ACKNOWLEDGE:
                // Acks from the server embed the message they refer to; what to update depends on
                // that message's type.
                TalkPayload refPayload = payload.getRefMessage();
                if(refPayload != null){
                    if(refPayload.getType().equals("text")){
                        markMessageAck(refPayload);
                    } else if (refPayload.getType().equals("status")) {
                        handleStatusMessage(refPayload);
                    } else if(refPayload.getType().equals("plugin")){
                        sendPluginResponseCallback(refPayload);
                    }
                }
                // update Read Status
                if(isPayloadReadReceipt(payload.getRefMessage())){
                    String refUuid = payload.getRefMessage().getRefUuid();
                    if(refUuid != null) {
                        markMessageRead(refUuid);
                    }
                }
                // notify that the referenced message was sent
                mEventBus.post(new MessageSentEvent(payload.getRefMessage(), true));
                break;

        }
    }

    //this processes the response, and flags it to the EVENTBUS
    private void handleResponseCommand(TalkPayload payload) {
        // refUuid ties every event posted here to the request that produced the response. Success
        // means the response code string starts with "2": "200" or "204" succeed, while "404" or a
        // missing code fail.
        JsonObject response = payload.getResponse();
        if(response == null){
            Logger.D(TAG, "Response is null");
            return;
        }
        String refUuid = payload.getRefUuid();
        JsonElement commandNode = response.get("command");
        if(commandNode == null){
            Logger.D(TAG, "Command is null");
            return;
        }

        TalkConstants.COMMAND command = TalkConstants.COMMAND.getCommand(commandNode.getAsString());
        if(command == null){
            return;
        }

        String code = response.has("code") ? response.get("code").getAsString() : null;
        boolean isSuccess = false;
        if(code != null) {
            isSuccess = code.startsWith("2");
        }
        switch (command){
            case ADD_DEVICE:
                break;
            // if this device must be logged out
            case REMOVE_DEVICE:
                if(isSuccess) {
                    SocketConnectEvent event = new SocketConnectEvent(false);
                    // A successful device removal also means this device is logged out, so a
                    // not-connected event with the LOGOUT state goes out before the result.
                    event.setState(SocketConnectEvent.LOGOUT);
                    BusProvider.getEventBus().post(event);

                    // also inform results of this log out
                    ResponseEvent responseEvent = new ResponseEvent(refUuid, true, null);
                    BusProvider.getEventBus().post(responseEvent);
                }else{
                    PepperTalkError error = new PepperTalkError(new Exception("User Logout failed"));
                    ResponseEvent event = new ResponseEvent(refUuid, false, error);
                    postEventFail(event);
                }
                break;
            case CHECK_REGISTERED:
                break;
            case UPDATE_USER:
                if(isSuccess) {
                    // The response object is turned back into JSON to parse it as a User, then
                    // stored by the user's id before the result is posted.
                    String res = mGson.toJson(response);
                    User me = mGson.fromJson(res, User.class);
                    Utils.setUser(mContext, me.getId(), GsonProvider.getGson().toJson(me));

                    BusProvider.getEventBus().post(new ResponseEvent.TalkUserEvent(refUuid, me, true));
                }else {
                    ResponseEvent.TalkUserEvent event = new ResponseEvent.TalkUserEvent(refUuid, null, false);
                    event.setError(new PepperTalkError(new Exception(payload.getText()+"")));
                    postEventFail(event);
                }
                break;
            case INFO:
                if(isSuccess){
                    // we either got a group info response or user profile info
                    if(response.has("group_id")) {
                        mServerDataHandler.handleGroupResponseMessage(command, payload);
                    }else if(response.has("user_id")){
                        mServerDataHandler.handleUserResponseMessage(command, payload);
                    }

                }else{
                    // Any failed INFO lookup is reported as not found for the requesting uuid.
                    BusProvider.getEventBus().post(new ParticipantEvent.NotFound(refUuid));
                }
                break;
            case UPDATE_GROUP:
                if(isSuccess){
                    // got a successful group update
                    mServerDataHandler.handleGroupResponseMessage(command, payload);
                }else {
                    ResponseEvent.TalkGroupEvent event = new ResponseEvent.TalkGroupEvent(refUuid, null, false);
                    // The error text comes from the payload text; appending an empty string turns
                    // a null text into "null" rather than passing null.
                    event.setError(new PepperTalkError(new Exception(payload.getText()+"")));
                    postEventFail(event);
                }
                break;
            case CREATE_GROUP:
                if(isSuccess){
                    // got a successful group creation
                    mServerDataHandler.handleGroupResponseMessage(command, payload);
                }else {
                    ResponseEvent.TalkGroupEvent event = new ResponseEvent.TalkGroupEvent(refUuid, null, false);
                    event.setError(new PepperTalkError(new Exception(payload.getText()+"")));
                    postEventFail(event);
                }

                break;

            case JOIN_GROUP:
                if(isSuccess){
                    mServerDataHandler.handleGroupResponseMessage(command, payload);
                }else {
                    ResponseEvent.TalkGroupEvent event = new ResponseEvent.TalkGroupEvent(refUuid, null, false);
                    event.setError(new PepperTalkError(new Exception(payload.getText()+"")));
                    postEventFail(event);
                }
                break;

            case DELETE_GROUP:
                if(isSuccess){
                    mServerDataHandler.handleGroupResponseMessage(command, payload);
                }else {
                    ResponseEvent.TalkGroupEvent event = new ResponseEvent.TalkGroupEvent(refUuid, null, false);
                    event.setError(new PepperTalkError(new Exception(payload.getText()+"")));
                    postEventFail(event);
                }
                break;
            case LEAVE_GROUP:
                if(isSuccess){
                    // group left
                    mServerDataHandler.handleGroupResponseMessage(command, payload);
                }else {
                    ResponseEvent.TalkGroupEvent event = new ResponseEvent.TalkGroupEvent(refUuid, null, false);
                    event.setError(new PepperTalkError(new Exception("Left group failed")));
                    postEventFail(event);
                }
                break;

            // The four participant commands are handled alike: the response is parsed as the
            // updated user, stored and posted.
            case BLOCK_PARTICIPANT:
            case UNBLOCK_PARTICIPANT:
            case MUTE_PARTICIPANT:
            case UN_MUTE_PARTICIPANT:
                if(isSuccess){
                    String res = mGson.toJson(response);
                    User me = mGson.fromJson(res, User.class);
                    Utils.setUser(mContext, me.getId(), GsonProvider.getGson().toJson(me));

                    BusProvider.getEventBus().post(new ResponseEvent.TalkUserEvent(refUuid, me, true));
                }else {
                    ResponseEvent.TalkUserEvent event = new ResponseEvent.TalkUserEvent(refUuid, null, false);
                    event.setError(new PepperTalkError(new Exception("Failed")));
                    postEventFail(event);
                }
                break;
        }
    }

    /**
     * Frames without a status object or a recognised command are ignored. For TYPING, "state" is
     * read as a boolean.
     */
    private void handleStatusMessage(TalkPayload payload) {
        JsonObject status = payload.getStatus();
        if(status == null){
            return;
        }
        JsonElement commandNode = status.get("command");
        if(commandNode == null){
            Logger.D(TAG, "Command is null");
            return;
        }

        TalkConstants.STATUS_COMMAND command = TalkConstants.STATUS_COMMAND.getStatusCommand(commandNode.getAsString());
        if(command == null){
            return;
        }

        switch (command) {
            case TYPING:
                // callback with typing event
                boolean state = status.get("state").getAsBoolean();
                // do not dispatch a Event if nobody is listening
                if(mEventBus.hasSubscriberForEvent(TypingEvent.class)) {
                    mEventBus.post(new TypingEvent(payload, state));
                }
                break;
            case READ_RECEIPT:
                // A read receipt marks the message named by the frame's refUuid as read.
                markMessageRead(payload.getRefUuid());
                break;
        }
    }

    /**
     * Frames without a system object or a recognised command are ignored. Group commands pass the
     * whole payload to the handler, while PROFILE_UPDATE passes only the system object.
     */
    private void handleSystemCommand(TalkPayload payload) {
        JsonObject sysMessage = payload.getSystem();
        if(sysMessage == null){
            return;
        }

        JsonElement commandNode = sysMessage.get("command");
        if(commandNode == null){
            Logger.D(TAG, "Command is null");
            return;
        }

        TalkConstants.SYS_MSG_COMMAND command = TalkConstants.SYS_MSG_COMMAND.getSystemCommand(commandNode.getAsString());
        if(command == null){
            return;
        }

        switch (command) {
            case DELIVERY_RECEIPT:
                int code = sysMessage.get("code").getAsInt();
                // Only a numeric code of exactly 200 marks the message delivered; other codes
                // leave its state unchanged.
                if(code == 200){
                    String id = payload.getRefUuid();
                    markMessageDelivered(id);
                }
                break;
            case PROFILE_UPDATE:
                mServerDataHandler.handleUserSystemMessage(command, sysMessage);
                break;
            case LEFT_GROUP:
                mServerDataHandler.handleGroupSystemMessage(command, payload);
                break;
            case GROUP_UPDATED:
                mServerDataHandler.handleGroupSystemMessage(command, payload);
                break;
            case DELETE_GROUP:
                mServerDataHandler.handleGroupSystemMessage(command, payload);
                break;
            case ADDED_TO_GROUP:
                mServerDataHandler.handleGroupSystemMessage(command, payload);
                break;
            case ERROR:
                // A system error frame marks the message named by its refUuid as failed.
                markMessageFailed(payload.getRefUuid());
                break;
        }
    }

    private void addIncomingMessage(TalkPayload payload){
        // plugin data goes to the plugin callback, everything else is stored
        JsonObject payloadData = payload.getData();
        // A text frame whose data carries a plugin entry is answered as a plugin response and is
        // not stored as a chat message.
        if(payloadData != null && payloadData.has("plugin")){
            sendPluginResponseCallback(payload);
        }else{
            mServerDataHandler.addIncomingMessage(payload);
        }
    }

    /**
     * Passes the whole referenced payload, not only its uuid, to the handler.
     */
    private void markMessageAck(TalkPayload refPayload) {
        mServerDataHandler.updateMessageAsAck(refPayload);
    }

    private void markMessageAck(String messageUuid) {
        mServerDataHandler.updateMessageStatus(messageUuid, TalkMessage.MESSAGE_STATE.ACKNOWLEDGED);
    }

    private void markMessageRead(String messageUuid) {
        mServerDataHandler.updateMessageStatus(messageUuid, TalkMessage.MESSAGE_STATE.READ);
    }

    private void markMessageDelivered(String messageUuid) {
        mServerDataHandler.updateMessageStatus(messageUuid, TalkMessage.MESSAGE_STATE.DELIVERED);
    }

    public void markMessageFailed(String messageUuid) {
        // A null uuid is ignored; this is the only public status update and may be called from
        // outside the socket's own dispatch.
        if(null == messageUuid)return;
        mServerDataHandler.updateMessageAsFailed(messageUuid);
    }

    /**
     * Nothing is posted when the payload has no plugin object. The Gson tree is turned into an
     * org.json object by serializing it to a string. The message copy gets its to and from ids
     * decoded before it is posted.
     */
    private void sendPluginCallback(TalkPayload payload){
        try {
            if (payload.getPlugin() != null) {
                JSONObject result = new JSONObject(mGson.toJson(payload.getPlugin()));
                Message message = mGson.fromJson(mGson.toJson(payload), Message.class);
                message.setTo(Utils.getParticipantIdDecoded(message.getTo()));
                message.setFrom(Utils.getParticipantIdDecoded(message.getFrom()));
                BusProvider.getEventBus().post(new TalkPluginEvent(message, result));
            }
        }catch (JSONException ex){
            ex.printStackTrace();
        }
    }

    /**
     * Plugin data is read from the top-level plugin field when the payload has no data, otherwise
     * from data.plugin. The result is posted under the payload's own uuid. A payload with data but
     * no plugin key posts nothing.
     */
    private void sendPluginResponseCallback(TalkPayload payload){
        try {
            if(payload.getData() == null && payload.getPlugin() != null){
                JSONObject result = new JSONObject(mGson.toJson(payload.getPlugin()));
                Message message = mGson.fromJson(mGson.toJson(payload), Message.class);
                message.setTo(Utils.getParticipantIdDecoded(message.getTo()));
                message.setFrom(Utils.getParticipantIdDecoded(message.getFrom()));
                BusProvider.getEventBus().post(new ResponseEvent.TalkJsonEvent(payload.getUuid(), result, true));
            }else if(payload.getData() != null) {
                if (payload.getData().has("plugin")) {
                    JSONObject result = new JSONObject(mGson.toJson(payload.getData().get("plugin")));
                    Message message = mGson.fromJson(mGson.toJson(payload), Message.class);
                    message.setTo(Utils.getParticipantIdDecoded(message.getTo()));
                    message.setFrom(Utils.getParticipantIdDecoded(message.getFrom()));
                    BusProvider.getEventBus().post(new ResponseEvent.TalkJsonEvent(payload.getUuid(), result, true));
                }
            }
        }catch (JSONException ex){
            ex.printStackTrace();
        }
    }

    /**
     * True only when the status object's command is exactly "read_receipt".
     */
    private boolean isPayloadReadReceipt(TalkPayload payload) {
        JsonObject status = payload.getStatus();
        if(status != null){
            if(status.has("command")){
                String command = status.get("command").getAsString();
                if(command.equals("read_receipt")){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Failure events go to the same bus as success events; subscribers tell them apart by the
     * success flag and error each event carries.
     */
    private void postEventFail(Object event){
        BusProvider.getEventBus().post(event);
    }

}
