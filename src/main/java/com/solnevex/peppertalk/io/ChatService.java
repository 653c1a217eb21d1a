/*
 * Keeps a background service that queues outgoing TalkPayloads and delivers them over a shared
 * PepperSocket once TalkConnect supplies a user token. Payloads enter through sendData, mostly
 * from bus events, and wait in mRequests keyed by uuid. reviveConnection and sendToServer then
 * either connect or hand the queue to SendData, which drains it in timed bursts. TalkConnect
 * callbacks and bus events for socket, network and app status keep re-entering this path. A
 * lifecycle tracker turns activity visibility into idle/active connection payloads and a timer
 * that drops an idle socket. When delivery is impossible, queued text messages are marked failed.
 */
package com.solnevex.peppertalk.io;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.widget.Toast;

import com.solnevex.peppertalk.PepperTalk;
import com.solnevex.peppertalk.PepperTalkError;
import com.solnevex.peppertalk.events.ApplicationStatusEvent;
import com.solnevex.peppertalk.events.BusProvider;
import com.solnevex.peppertalk.events.GsonProvider;
import com.solnevex.peppertalk.events.LogoutEvent;
import com.solnevex.peppertalk.events.NetworkStateEvent;
import com.solnevex.peppertalk.events.TalkConnectionEvent;
import com.solnevex.peppertalk.events.TalkMessageEvent;
import com.solnevex.peppertalk.io.model.TalkPayload;
import com.solnevex.peppertalk.util.Utils;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

public class ChatService extends Service implements PepperTalk.ConnectionListener {

    public static final String TAG = "ChatService.class";

    /**
     * Set as msg.arg1 by onStartCommand; ServiceHandler revives the connection only for messages
     * carrying it.
     */
    public static final int START_SERVICE_COMMAND = 97129;

    Timer mTimer = new Timer();
    TalkConnect mTalkConnect;
    /**
     * Static, so every instance of the service shares one socket; startTimer may set it to null,
     * after which sendToServer and sendFailedEvents call init to fetch it again.
     */
    static PepperSocket mPepperSocket;

    String mUserToken;
    private SendData mSendData;
    /**
     * The outgoing queue, keyed by payload uuid. A concurrent map is used because the bus, the
     * handler thread and timer threads all add and remove entries.
     */
    private Map<String, TalkPayload> mRequests = new ConcurrentHashMap<String, TalkPayload>();
    /**
     * Holds sent payloads that are not acknowledgements until a MessageSentEvent reports them as
     * sent.
     */
    private Map<String, TalkPayload> mSentRequests = new ConcurrentHashMap<String, TalkPayload>();
    private static final ApplicationLifeCycleCallbacks sLifeCycleCallbacks = new ApplicationLifeCycleCallbacks();
    private boolean mConnected = false;
    /**
     * Last status reported through onConnecting; it stays 0 until the first report and is used
     * only to avoid starting a second connect while one is in progress.
     */
    private int mTalkStatus = 0;

    private Looper mServiceLooper;
    private ServiceHandler mServiceHandler;

    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Messages from onStartCommand without the "ChatService" action have arg1 0 and do
            // nothing.
            if (msg.arg1 == START_SERVICE_COMMAND) {
                synchronized (this) {
                    reviveConnection();
                }
            }
        }
    }

    @Override
    public void onCreate() {
        // The callbacks object is static, so activity state is kept across service restarts.
        getApplication().registerActivityLifecycleCallbacks(sLifeCycleCallbacks);
        HandlerThread thread = new HandlerThread("ServiceStartArguments",
                Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);
        // Registering for sticky events delivers any TalkConnectionEvent or ApplicationStatusEvent
        // already posted, so a service started after the app posted them still reacts.
        BusProvider.getEventBus().registerSticky(this, 1);
        init();
    }

    /**
     * Creates TalkConnect only once and registers this service as its internal listener, so
     * onConnecting, onConnected and onConnectionFailed come back here; setup runs on every call.
     */
    private void init() {
        if (mTalkConnect == null) {
            mTalkConnect = new TalkConnect(this);
            mTalkConnect.setInternalListener(this);
        }
        if (mPepperSocket == null) {
            mPepperSocket = PepperSocket.getInstance(this);
        }
        mTalkConnect.setup();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Message msg = mServiceHandler.obtainMessage();
        if (null != intent && "ChatService".equals(intent.getAction()))
            msg.arg1 = START_SERVICE_COMMAND;
        mServiceHandler.sendMessage(msg);

        // START_STICKY asks Android to recreate the service after it is killed; the intent is then
        // null, which leaves arg1 at 0.
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs before the bus unregisters, so anything still queued is marked failed rather than
        // left pending.
        sendFailedEvents();
        BusProvider.getEventBus().unregister(this);
        getApplication().unregisterActivityLifecycleCallbacks(sLifeCycleCallbacks);
        mTimer.cancel();
        // Ends the HandlerThread started in onCreate.
        mServiceLooper.quit();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * With no token, or a token but no connection, connect unless an attempt is in progress.
     * When connected, drain the queue through the socket.
     */
    private void reviveConnection() {
        if (mTalkConnect == null) return;
        // Re-read on every call because login can finish between calls; sendToServer needs this
        // token to open the socket.
        mUserToken = mTalkConnect.getUserAccessToken();
        if (mUserToken == null) {
            if (mTalkStatus != PepperTalk.STATUS_CONNECTING) mTalkConnect.connect();
        } else if (!mTalkConnect.isConnected()) {
            // a connection attempt is already in progress
            if (mTalkStatus != PepperTalk.STATUS_CONNECTING) {
                mTalkConnect.connect();
            }
        } else {
            sendToServer();
        }
    }

    private void disconnect() {
        if (mTalkConnect != null) {
            mTalkConnect.reset();
            mTalkConnect.sendDisconnected(null);
        }
        if (mPepperSocket != null)
            mPepperSocket.disconnect();
    }

    /**
     * Drops duplicates: a read receipt whose refUuid matches one already queued, or any payload
     * whose uuid is already a key. The payload is then sent right away when the network is up,
     * otherwise everything queued is marked failed.
     */
    public void sendData(TalkPayload payload) {
        boolean add = true;
        // skip read receipts that already wait for the same message
        if (isPayloadReadReceipt(payload)) {
            for (TalkPayload p : mRequests.values()) {
                String uid = p.getRefUuid();
                String rUid = payload.getRefUuid();
                if (uid != null && rUid != null) {
                    if (uid.equals(payload.getRefUuid())) {
                        add = false;
                    }
                }
            }
        }
        if (mRequests.containsKey(payload.getUuid())) add = false;
        if (add)
            mRequests.put(payload.getUuid(), payload);
        if (IOUtils.isNetworkAvailable(this)) {
            reviveConnection();
        } else {
            sendFailedEvents();
        }
    }

    @Override
    public void onConnecting(int flag) {
        // Flags other than these three leave mTalkStatus unchanged.
        if (flag == PepperTalk.STATUS_CONNECTING) {
            mTalkStatus = PepperTalk.STATUS_CONNECTING;
        } else if (flag == PepperTalk.STATUS_CONNECTED) {
            mTalkStatus = PepperTalk.STATUS_CONNECTED;
        } else if (flag == PepperTalk.STATUS_CONNECTION_FAILED) {
            mTalkStatus = PepperTalk.STATUS_CONNECTION_FAILED;
        }
    }

    @Override
    public void onConnected() {
        // mConnected gates the reconnects triggered by network changes in
        // onEvent(NetworkStateEvent).
        mConnected = true;
        Utils.setIsConnected(this, true);
        mUserToken = mTalkConnect.getUserAccessToken();
        sendToServer();
    }

    @Override
    public void onConnectionFailed(PepperTalkError error) {
        Utils.setIsConnected(this, false);
        sendFailedEvents();
    }

    /**
     * With the socket up, starts a drain. When it is down but network and token exist, opens it
     * unless it is already connecting; the drain then starts from the SocketConnectEvent.
     * Otherwise the queue is failed.
     */
    private void sendToServer() {
        if (mPepperSocket == null) {
            init();
        }
        if (mPepperSocket.isConnected()) {
            sendDataOrConnect();
        } else if (IOUtils.isNetworkAvailable(this) && mUserToken != null) {
            if (!mPepperSocket.isConnecting()) {
                mPepperSocket.connect(mUserToken);
            }
        } else {
            sendFailedEvents();
        }
    }

    private void sendFailedEvents() {
        // Empties the whole queue. ConcurrentHashMap iteration tolerates removal during the loop.
        // Only payloads of type "text" are reported to the socket, using refUuid for read receipts
        // and uuid otherwise; other payloads are simply discarded.
        if (mRequests.size() > 0) {
            if (mPepperSocket == null) {
                init();
            }
            for (TalkPayload payload : mRequests.values()) {
                mRequests.remove(payload.getUuid());
                String uuid = payload.getUuid();
                if (isPayloadReadReceipt(payload)) {
                    uuid = payload.getRefUuid();
                }
                if (payload.getType().equals("text")) {
                    mPepperSocket.markMessageFailed(uuid);
                }
            }
        }
    }

    // Queues in-process and failed messages again after the socket reconnects
    public void resendMessages() {
        ServerDataHandler handler = mPepperSocket.getDataHandler();

        // Takes messages the data handler still lists as in process or failed and queues them
        // again through sendData, which skips uuids that are already queued.
        List<String> messages = handler.getInProcessMessages();
        messages.addAll(handler.getFailedMessageForCurrent());
        for (String message : messages) {
            try {
                TalkPayload payload = GsonProvider.getGson().fromJson(message, TalkPayload.class);
                // A topic id equal to the hash of the recipient is cleared along with its title
                // before resending.
                if (IOUtils.getHash(payload.getTo()).equals(payload.getTopicId())) {
                    payload.setTopicId(null);
                    payload.setTopicTitle(null);
                }
                sendData(payload);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        handler.sendFailedReadReceipts();

    }

    public void onEvent(PepperSocket.SocketConnectEvent event) {
        // A LOGOUT state clears the stored GCM id and user and disconnects instead of reconnecting.
        if (event.getState() == PepperSocket.SocketConnectEvent.LOGOUT) {
            Utils.setGcmId(this, null);
            Utils.setUser(this, null, null);
            disconnect();
        } else if (event.isConnected()) {
            // After a reconnect, the server is told again that the app is idle when it is in the
            // background.
            if (Utils.isApplicationBackground(this))
                applicationStatus(true);
            if (mTalkConnect != null) {
                mTalkConnect.sendConnected();
            }
            sendDataOrConnect();
            // Runs after the drain has started, so resent payloads join the same queue.
            resendMessages();
        } else {
            if (mTalkConnect != null) {
                mTalkConnect.sendDisconnected(null);
            }
            // A drop that is not a logout tries to reconnect straight away.
            reviveConnection();
        }
    }

    public void onEvent(PepperSocket.MessageSentEvent event) {
        String uuid = event.getPayload().getUuid();
        if (mSentRequests.containsKey(uuid)) {
            // Entries reported as not sent stay in mSentRequests.
            if (event.isSent()) {
                mSentRequests.remove(uuid);
            }
        }
    }

    public void onEvent(TalkMessageEvent.Outgoing event) {
        if (event != null && event.getPayload() != null)
            sendData(event.getPayload());
    }


    public void onEvent(NetworkStateEvent event) {
        switch (event.getStatus()) {
            case TYPE_NOT_CONNECTED : {
                sendFailedEvents();
                break;
            }
            case TYPE_MOBILE : {
                // A network change reconnects only if a TalkConnect login had succeeded and the
                // background timer has not cleared mConnected since.
                if (mConnected) {
                    reviveConnection();
                }
                break;
            }
            case TYPE_WIFI : {
                if (mConnected) {
                    reviveConnection();
                }
                break;
            }
        }
    }

    public void onEvent(ApplicationStatusEvent event) {
        applicationStatus(event.getStatus());
    }


    public void onEvent(TalkConnectionEvent event) {
        newConnect(event);
        // Removing the sticky event stops it from being delivered again when the service is
        // recreated and registers again.
        BusProvider.getEventBus().removeStickyEvent(event);
    }

    /**
     * Stores the credentials from the event and sets TalkConnect up, then queues a remove_device
     * request so the server can drop this device's push token.
     */
    public void onEvent(LogoutEvent event) {
        DataUtils.setClientId(this, event.getClientId());
        DataUtils.setClientSecret(this, event.getClientSecret());
        DataUtils.setUserId(this, event.getUserId());
        init();
        mTalkConnect.setup();
        TalkPayload payload = removeDeviceFromGcm(event.getUuid(), event.getUserId());
        if (payload != null) {
            sendData(payload);
        }
    }

    /**
     * Returns null when uuid or userId is null, so no request is sent. Otherwise the payload is
     * addressed from and to the encoded user id and reuses the given uuid, which makes repeated
     * calls dedupe in sendData.
     */
    private TalkPayload removeDeviceFromGcm(String uuid, String userId) {
        if (uuid != null && userId != null) {
            JsonObject request = new JsonObject();
            request.addProperty("command", "remove_device");
            request.addProperty("id", IOUtils.getDeviceId(this));
            request.addProperty("type", "android");
            request.addProperty("token", Utils.getGcmId(this));
            return new TalkPayload.Builder()
                    .setFrom(Utils.encode(userId))
                    .setTo(Utils.encode(userId))
                    .setTimeStamp(IOUtils.getCurrentTimeInMillis())
                    .setType("request")
                    .setRequest(request).setText("Remove Device token")
                    .setUuid(uuid)
                    .build();
        }
        return null;
    }

    private void newConnect(TalkConnectionEvent event) {
        DataUtils.setClientId(this, event.getClientId());
        DataUtils.setClientSecret(this, event.getClientSecret());
        DataUtils.setUserId(this, event.getUserId());
        init();
        mTalkConnect.setup();
        // The caller's listener is set on each event, separate from the internal listener set in
        // init.
        mTalkConnect.setConnectionListener(event.getListener());
        if (event.isConnect()) {
            reviveConnection();
        } else {
            disconnect();
        }

    }

    /**
     * Tracks started activities by local class name, 1 while started and 0 once stopped or
     * destroyed. The app counts as in the background when no entry is 1, including when the map is
     * empty.
     */
    private static class ApplicationLifeCycleCallbacks
            implements Application.ActivityLifecycleCallbacks {

        HashMap<String, Integer> activities = new HashMap<String, Integer>();

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

        }

        @Override
        public void onActivityStarted(Activity activity) {
            activities.put(activity.getLocalClassName(), 1);
            updateConnectionStatus(activity);
        }

        @Override
        public void onActivityResumed(Activity activity) {

        }

        @Override
        public void onActivityPaused(Activity activity) {

        }

        @Override
        public void onActivityStopped(Activity activity) {
            activities.put(activity.getLocalClassName(), 0);
            updateConnectionStatus(activity);
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            if (activities != null) {
                if (activities.get(activity.getLocalClassName()) != null) {
                    // Only an activity still marked started triggers an update, so a normal stop
                    // then destroy posts at most once.
                    if (activities.get(activity.getLocalClassName()) == 1) {
                        activities.put(activity.getLocalClassName(), 0);
                        updateConnectionStatus(activity);
                    }
                }
            }
        }

        private boolean isBackGround() {
            boolean isBackground = true;
            for (String key : activities.keySet()) {
                if (activities.get(key) == 1) {
                    isBackground = false;
                    break;
                }
            }
            return isBackground;
        }

        /**
         * Posts a sticky ApplicationStatusEvent only when the computed state differs from the
         * stored one. The service receives it in onEvent(ApplicationStatusEvent) and calls
         * applicationStatus.
         */
        private void updateConnectionStatus(final Context context) {
            boolean status = isBackGround();
            if (Utils.isApplicationBackground(context) != status) {
                Utils.setApplicationStatus(context, status);
                BusProvider.getEventBus().postSticky(new ApplicationStatusEvent(status));
            }
        }
    }

    /**
     * Queues a "connection" payload telling the router whether the app is idle, then arms or
     * cancels the disconnect timer to match.
     */
    private void applicationStatus(boolean isBackground) {
        TalkPayload payload = new TalkPayload.Builder()
                .setType("connection")
                .setText(isBackground ? "connection idle true" : "connection idle false")
                .setTo("router@chatserver.example").setFrom("router@chatserver.example").setUuid(IOUtils.getUUID())
                .setTimeStamp(IOUtils.getCurrentTimeInMillis())
                .build();
        payload.setIdle(isBackground);
        sendData(payload);
        startTimer(isBackground);
    }

    private void makeToast(final Context context, final String value) {
        // Toast must be shown on a thread with a Looper, so the call is posted to the main thread
        // because callers may be on worker threads.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, value, Toast.LENGTH_SHORT).show();
            }
        });
    }


    enum STATUS {STARTED, RUNNING, STOPPED, WAITING}

    /**
     * Drains mRequests through the socket. STOPPED lets sendDataOrConnect start a run, RUNNING
     * covers the drain itself, and WAITING covers the gap until the next scheduled run, so no
     * second drain starts.
     */
    private class SendData {
        private STATUS status = STATUS.STOPPED;
        private int counter = 0;

        SendData() {
            status = STATUS.STOPPED;
            counter = 0;
        }

        public STATUS getState() {
            return status;
        }

        public void setState(STATUS status) {
            this.status = status;
        }

        public void run() {
            status = STATUS.RUNNING;
            counter = 0;
            long time = System.currentTimeMillis();
            long dT = 0;
            boolean connected = true;
            // Keeps draining while items remain, the socket is up and less than 800 ms have
            // passed.
            while (mRequests.size() > 0 && dT >= 0 && dT < 800 && connected) {
                for (TalkPayload request : mRequests.values()) {
                    if (mPepperSocket.isConnected()) {
                        connected = true;
                        // Removed before sending; an item already marked sent is removed and ends
                        // the pass.
                        mRequests.remove(request.getUuid());
                        if (!request.isSent()) {
                            mPepperSocket.message(request);
                            request.setSent(true);
                            counter++;
                            if (!request.getType().equals(TalkConstants.MESSAGE_TYPE.ACKNOWLEDGE.getTypeString())) {
                                mSentRequests.put(request.getUuid(), request);
                            }
                            // Breaking leaves only the for loop; the while loop starts a new pass
                            // over the queue. counter starts again at 0 with each run.
                            if (counter > 25) break;
                            dT = System.currentTimeMillis() - time;
                        } else {
                            break;
                        }
                    } else {
                        connected = false;
                        break;
                    }
                }
            }
            // If the socket dropped with items left, STOPPED is set and a reconnect is tried; the
            // block below still reschedules.
            if (!mPepperSocket.isConnected()) {
                if (mRequests.size() > 0) {
                    status = STATUS.STOPPED;
                    reviveConnection();
                }
            }
            if (mRequests.size() > 0) {
                // Keeps the delay positive. Example: a drain taking 300 ms reschedules after 700
                // ms, one taking 950 ms reschedules after 50 ms, and one taking 1200 ms resets dT
                // to 0 and waits 1000 ms.
                if (dT >= 1000) dT = 0;
                status = STATUS.WAITING;
                Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        SendData.this.run();
                    }
                }, 1000 - dT);
            } else {
                status = STATUS.STOPPED;
            }
        }
    }


    private void sendDataOrConnect() {
        if (mSendData == null) {
            mSendData = new SendData();
        }
        // A drain that is RUNNING or WAITING already covers new items, so nothing more is started.
        if (mSendData.getState() == STATUS.STOPPED) {
            mSendData.run();
        }
    }


    private boolean isPayloadReadReceipt(TalkPayload payload) {
        // True only when the status object has a "command" member equal to "read_receipt"; a null
        // status gives false.
        JsonObject status = payload.getStatus();
        if (status != null) {
            if (status.has("command")) {
                if (status.get("command").getAsString().equals("read_receipt")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Going background arms a 3-minute (180000 ms) timer. If the socket is then connected with
     * nothing queued, it is disconnected, set to null and mConnected is cleared. Going foreground
     * cancels the timer, and going background again replaces it.
     */
    private void startTimer(boolean status) {
        if (status) {
            if (mTimer != null)
                mTimer.cancel();
            mTimer = new Timer();
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (mPepperSocket != null && mPepperSocket.isConnected()) {
                        if (mRequests.size() == 0) {
                            mConnected = false;
                            mPepperSocket.disconnect();
                            // Clearing the static reference makes the next sendToServer or
                            // sendFailedEvents call init to fetch a socket again.
                            mPepperSocket = null;
                        }
                    }
                }
            }, 1000 * 60 * 3);
        } else {
            if (mTimer != null)
                mTimer.cancel();
        }
    }
}
