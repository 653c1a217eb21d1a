package com.solnevex.peppertalk.io;

import android.accounts.NetworkErrorException;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.solnevex.peppertalk.PepperTalk;
import com.solnevex.peppertalk.PepperTalkError;
import com.solnevex.peppertalk.TalkCallbacks;
import com.solnevex.peppertalk.events.BusProvider;
import com.solnevex.peppertalk.events.NetworkStateEvent;
import com.solnevex.peppertalk.events.TalkMessageEvent;
import com.solnevex.peppertalk.io.model.TalkMessage;
import com.solnevex.peppertalk.testing.PhoneClient;
import com.solnevex.peppertalk.testing.TalkTestSupport;
import com.solnevex.peppertalk.ui.MessageBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static com.solnevex.peppertalk.testing.TalkTestSupport.CLIENT_ID;
import static com.solnevex.peppertalk.testing.TalkTestSupport.CLIENT_SECRET;
import static com.solnevex.peppertalk.testing.TalkTestSupport.server;
import static com.solnevex.peppertalk.testing.TalkTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Logging in and out, push registration and network changes, against the stub chat server.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {

    private Application app;
    private PepperTalk talk;
    private final RecordingListener listener = new RecordingListener();

    public static class RecordingListener implements PepperTalk.ConnectionListener {
        final List<String> events = Collections.synchronizedList(new ArrayList<String>());

        @Override
        public void onConnecting(int connectingStatusCode) {
            events.add("connecting " + connectingStatusCode);
        }

        @Override
        public void onConnected() {
            events.add("connected");
        }

        @Override
        public void onConnectionFailed(PepperTalkError error) {
            events.add("failed");
        }
    }

    public static class NetworkEvents {
        final List<IOUtils.NETWORK_STATE> states = new ArrayList<>();

        public void onEvent(NetworkStateEvent event) {
            states.add(event.getStatus());
        }
    }

    @Before
    public void setUp() {
        app = TalkTestSupport.freshApp();
        talk = PepperTalk.getInstance(app);
    }

    /**
     * Logs alice in in a host app's order: connect() in onCreate, then Android creates the service.
     */
    private void loginAlice() {
        talk.init(CLIENT_ID, CLIENT_SECRET, "alice").connectionListener(listener).connect();
        TalkTestSupport.startChatService(app);
        assertTrue(waitFor(() -> listener.events.contains("connected")));
    }

    private void setNetwork(boolean up) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (!up) shadowOf(cm).setActiveNetworkInfo(null);
        else shadowOf(cm).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
    }

    private String sendText(String text) {
        String uuid = IOUtils.getUUID();
        BusProvider.getEventBus().post(new TalkMessageEvent.Outgoing(new MessageBuilder(app)
                .uuid(uuid).text(text).to("bob").from("alice").send()));
        return uuid;
    }

    @Test
    public void clientCredentialsLogInConnectsAndReceives() {
        loginAlice();
        assertEquals(Arrays.asList("connecting 1", "connecting 2", "connected"), listener.events);
        assertTrue(talk.isConnected());

        PhoneClient bob = TalkTestSupport.phone("bob");
        String uuid = bob.sendText("alice", "hello", null, null);
        TalkData data = new TalkData(app);
        assertTrue(waitFor(() -> data.getMessage(uuid) != null));
        assertEquals("hello", data.getMessage(uuid).getText());
    }

    @Test
    public void wrongSecretFailsAndEmptyUserIdThrows() {
        talk.init(CLIENT_ID, "wrong", "alice").connectionListener(listener).connect();
        TalkTestSupport.startChatService(app);
        assertTrue(waitFor(() -> listener.events.contains("failed")));
        assertTrue(!talk.isConnected());
        try {
            talk.init(CLIENT_ID, CLIENT_SECRET, "").connect();
            fail();
        } catch (NullPointerException expected) {
        }
    }

    @Test
    public void ssoLogInUsesTheGeneratorsTokenAndNoSecret() {
        List<String> asked = new ArrayList<>();
        talk.init(CLIENT_ID, "alice", callback -> {
            asked.add("token");
            callback.onSuccess("sso:alice");
        }).connectionListener(listener).connect();
        TalkTestSupport.startChatService(app);
        assertTrue(waitFor(() -> listener.events.contains("connected")));
        assertTrue(!asked.isEmpty());
        assertNull(DataUtils.getClientSecret(app));
        assertNull(DataUtils.getAccessToken(app));
    }

    @Test
    public void logoutRemovesTheDeviceAndClearsTheCredentials() {
        loginAlice();
        TalkCallbacks.Recording<Void> done = new TalkCallbacks.Recording<>();
        talk.logout(done);
        assertTrue(waitFor(() -> done.succeeded));
        assertTrue(server().commands("alice").contains("remove_device"));
        assertNull(talk.getClientId());
        assertNull(talk.getClientSecret());
        assertNull(talk.getUserId());
        assertTrue(!talk.isInitialized());

        talk.init(CLIENT_ID, "alice", callback -> callback.onSuccess("sso:alice")).connect();
        assertTrue(waitFor(talk::isConnected));
        TalkCallbacks.Recording<Void> ssoDone = new TalkCallbacks.Recording<>();
        talk.logout(ssoDone);
        assertTrue(waitFor(() -> ssoDone.succeeded));
        assertTrue(!talk.isInitialized());
    }

    @Test
    public void logoutWithoutNetworkFailsAtOnce() {
        loginAlice();
        setNetwork(false);
        TalkCallbacks.Recording<Void> done = new TalkCallbacks.Recording<>();
        talk.logout(done);
        assertTrue(done.error.getCause() instanceof NetworkErrorException);
    }

    @Test
    public void registerGcmAddsTheDevice() {
        loginAlice();
        talk.registerGcm("gcm-1");
        assertTrue(waitFor(() -> server().devices("alice").containsValue("gcm-1")));
        assertTrue(talk.isGcmRegistered());
    }

    @Test
    public void lostNetworkFailsQueuedTexts() {
        loginAlice();
        server().reset(); // the server forgets alice: her socket closes and cannot come back
        assertTrue(waitFor(() -> !ChatService.mPepperSocket.isConnected()));
        String uuid = sendText("queued");
        NetworkEvents events = new NetworkEvents();
        BusProvider.getEventBus().register(events);

        setNetwork(false);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        TalkData data = new TalkData(app);
        assertTrue(waitFor(() -> data.getMessage(uuid).getMessageState() == TalkMessage.MESSAGE_STATE.FAILED));
        assertEquals(Collections.singletonList(IOUtils.NETWORK_STATE.TYPE_NOT_CONNECTED), events.states);
    }

    @Test
    public void anExpiredTokenIsFetchedAgain() {
        DataUtils.setUserAccessToken(app, "{\"access_token\":\"old\",\"expires_in\":60,\"start_time\":1,\"resource_owner\":\"alice\"}");
        loginAlice();
        assertNotEquals("old", DataUtils.getUserAccessToken(app).getAccessToken());
    }

    @Test
    public void aKnownUserLogsInWithoutBeingAddedAgain() {
        TalkTestSupport.phone("alice").close();
        loginAlice();
        assertEquals(Arrays.asList("connecting 1", "connecting 2", "connected"), listener.events);
    }

    @Test
    public void afterTheSocketDropsQueuedTextsGoOut() {
        loginAlice();
        PhoneClient bob = TalkTestSupport.phone("bob");
        server().dropConnections("alice");
        assertTrue(waitFor(() -> !ChatService.mPepperSocket.isConnected()));

        String uuid = sendText("after the drop");
        assertTrue(waitFor(() -> bob.find(f -> uuid.equals(f.get("uuid").getAsString())) != null));
        TalkData data = new TalkData(app);
        assertTrue(waitFor(() -> data.getMessage(uuid).getState() >= TalkMessage.MESSAGE_STATE.ACKNOWLEDGED.getValue()));
    }
}
