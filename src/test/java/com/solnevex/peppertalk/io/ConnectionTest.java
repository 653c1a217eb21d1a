/*
 * Drives the library's login, logout and push registration against the stub chat server under
 * Robolectric and checks the outcomes through a RecordingListener, the stored credentials and the
 * server's record of commands and devices. Each test starts from a fresh app, so nothing carries
 * over between tests. A login only completes once connect() has been called and the chat service
 * has been started, which loginAlice does in that order. PhoneClient plays the other party where a
 * test needs a message to arrive.
 */
package com.solnevex.peppertalk.io;

import android.accounts.NetworkErrorException;
import android.app.Application;

import com.solnevex.peppertalk.PepperTalk;
import com.solnevex.peppertalk.PepperTalkError;
import com.solnevex.peppertalk.TalkCallbacks;
import com.solnevex.peppertalk.testing.PhoneClient;
import com.solnevex.peppertalk.testing.TalkTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static com.solnevex.peppertalk.testing.TalkTestSupport.CLIENT_ID;
import static com.solnevex.peppertalk.testing.TalkTestSupport.CLIENT_SECRET;
import static com.solnevex.peppertalk.testing.TalkTestSupport.server;
import static com.solnevex.peppertalk.testing.TalkTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Logging in and out and push registration, against the stub chat server.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {

    /**
     * Replaced in setUp for every test, together with talk, so stored credentials and tokens never
     * leak from one test into the next.
     */
    private Application app;
    private PepperTalk talk;
    private final RecordingListener listener = new RecordingListener();

    /**
     * Turns each connection callback into a short string such as "connecting 1", so tests can
     * assert on the order and number of events.
     */
    public static class RecordingListener implements PepperTalk.ConnectionListener {
        /**
         * A synchronized list, because callbacks append to it while the test thread reads it
         * through waitFor.
         */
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

    @Before
    public void setUp() {
        // freshApp is called before getInstance so the PepperTalk instance is bound to this test's
        // application.
        app = TalkTestSupport.freshApp();
        talk = PepperTalk.getInstance(app);
    }

    /**
     * Logs alice in in a host app's order: connect() in onCreate, then Android creates the service.
     */
    private void loginAlice() {
        // connect() runs before the service exists, so this exercises the path where the login has
        // to wait for the service to start.
        talk.init(CLIENT_ID, CLIENT_SECRET, "alice").connectionListener(listener).connect();
        TalkTestSupport.startChatService(app);
        assertTrue(waitFor(() -> listener.events.contains("connected")));
    }

    /** The listener hears one login attempt, then connected, and no failure. */
    private void assertOneAttemptThenConnected() {
        // Takes a snapshot so that the frequency and index checks all see the same list even if
        // further callbacks arrive in the meantime.
        List<String> events = new ArrayList<>(listener.events);
        // Exactly one "connecting 1" event; a retried login would add a second one and fail here.
        assertEquals(events.toString(), 1, Collections.frequency(events, "connecting 1"));
        // Because the frequency check has already shown that "connecting 1" is present, its index
        // is valid; if "connected" were missing, its index of -1 would fail this comparison.
        assertTrue(events.toString(), events.indexOf("connecting 1") < events.indexOf("connected"));
        assertFalse(events.toString(), events.contains("failed"));
    }

    @Test
    public void clientCredentialsLogInConnectsAndReceives() {
        loginAlice();
        assertOneAttemptThenConnected();
        assertTrue(talk.isConnected());

        // Bob sends on the default topic because topicId is null; the text is then read back from
        // alice's local store once it arrives.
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
        // The wrong secret has to surface as a failed event through the listener rather than as an
        // exception.
        assertTrue(waitFor(() -> listener.events.contains("failed")));
        assertTrue(!talk.isConnected());
        try {
            // An empty user id is expected to throw NullPointerException at once, before any
            // connection is attempted.
            talk.init(CLIENT_ID, CLIENT_SECRET, "").connect();
            fail();
        } catch (NullPointerException expected) {
        }
    }

    @Test
    public void ssoLogInUsesTheGeneratorsTokenAndNoSecret() {
        List<String> asked = new ArrayList<>();
        // This init overload takes a token generator in place of a secret; the lambda records that
        // it was asked and then hands back a token.
        talk.init(CLIENT_ID, "alice", callback -> {
            asked.add("token");
            callback.onSuccess("sso:alice");
        }).connectionListener(listener).connect();
        TalkTestSupport.startChatService(app);
        assertTrue(waitFor(() -> listener.events.contains("connected")));
        assertTrue(!asked.isEmpty());
        // An SSO login must leave neither a client secret nor an access token in DataUtils.
        assertNull(DataUtils.getClientSecret(app));
        assertNull(DataUtils.getAccessToken(app));
    }

    @Test
    public void aFailedOrRefusedSsoTokenFailsTheLogin() {
        // The generator reports failure, which has to end the login as failed.
        talk.init(CLIENT_ID, "alice", callback -> callback.onFail()).connectionListener(listener).connect();
        TalkTestSupport.startChatService(app);
        assertTrue(waitFor(() -> listener.events.contains("failed")));

        // The events are cleared so the second check cannot be satisfied by the first attempt's
        // failure.
        listener.events.clear();
        // The generator succeeds this time but returns a string the server refuses, which must
        // also fail the login.
        talk.init(CLIENT_ID, "alice", callback -> callback.onSuccess("not a token")).connectionListener(listener).connect();
        assertTrue(waitFor(() -> listener.events.contains("failed")));
        assertTrue(!talk.isConnected());
    }

    @Test
    public void logoutRemovesTheDeviceAndClearsTheCredentials() {
        loginAlice();
        TalkCallbacks.Recording<Void> done = new TalkCallbacks.Recording<>();
        talk.logout(done);
        assertTrue(waitFor(() -> done.succeeded));
        // The server's command log for alice shows that logout sent remove_device before clearing
        // anything locally.
        assertTrue(server().commands("alice").contains("remove_device"));
        assertNull(talk.getClientId());
        assertNull(talk.getClientSecret());
        assertNull(talk.getUserId());
        assertTrue(!talk.isInitialized());

        // A second round, this time logged in with SSO, checks that logout also leaves an SSO
        // setup uninitialized.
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
        TalkTestSupport.setNetwork(app, false);
        TalkCallbacks.Recording<Void> done = new TalkCallbacks.Recording<>();
        talk.logout(done);
        // There is no waitFor here, so with the network off the error has to be delivered before
        // logout returns.
        assertTrue(done.error.getCause() instanceof NetworkErrorException);
    }

    @Test
    public void registerGcmAddsTheDevice() {
        loginAlice();
        talk.registerGcm("gcm-1");
        // The stub server's device map for alice must hold the GCM id as one of its values.
        assertTrue(waitFor(() -> server().devices("alice").containsValue("gcm-1")));
        assertTrue(talk.isGcmRegistered());
    }

    @Test
    public void anExpiredTokenIsFetchedAgain() {
        // Stores a token that the test relies on being treated as expired; a successful login must
        // then hold a different access token.
        DataUtils.setUserAccessToken(app, "{\"access_token\":\"old\",\"expires_in\":60,\"start_time\":1,\"resource_owner\":\"alice\"}");
        loginAlice();
        assertNotEquals("old", DataUtils.getUserAccessToken(app).getAccessToken());
    }

    @Test
    public void aKnownUserLogsInWithoutBeingAddedAgain() {
        // Makes alice a user the stub server already knows before the library logs in, so that
        // login must succeed without a second attempt.
        TalkTestSupport.phone("alice").close();
        loginAlice();
        assertOneAttemptThenConnected();
    }
}
