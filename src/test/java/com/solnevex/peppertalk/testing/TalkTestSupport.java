/*
 * Gives each Robolectric test a fresh copy of the chat library against one shared stub chat
 * server, and supplies the helpers the UI tests use to drive it. Every test must call freshApp
 * first. It starts the server on first use, destroys the previous test's ChatService, empties the
 * server and the library's static state, and then registers the content provider. startChatService
 * and connectAlice bring the service up from the Intent the library queued, and phone opens
 * further users on the same server. Checks on asynchronous results should go through waitFor,
 * which pumps both the main looper and the AsyncServer selector from the test thread.
 */
package com.solnevex.peppertalk.testing;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import com.solnevex.peppertalk.PepperTalk;
import com.solnevex.peppertalk.events.BusProvider;
import com.solnevex.peppertalk.io.AbstractTalkContract;
import com.solnevex.peppertalk.io.ChatService;
import com.solnevex.peppertalk.io.TalkProvider;
import com.solnevex.peppertalk.stubserver.StubChatServer;
import com.google.gson.JsonObject;
import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.http.WebSocket;

import de.greenrobot.event.EventBus;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Joins the library to a fresh Robolectric application for each test, against the stub chat
 * server. The server starts once, on a free loopback port, before the library reads its
 * peppertalk.base setting, and is emptied for every test. Robolectric keeps static state between
 * tests, so the library's singletons and the event bus are emptied too; then the provider is
 * created as Android creates it.
 */
public final class TalkTestSupport {

    /**
     * The stub server is built with this one id and secret pair as its only known client, so
     * connectAlice and phone must log in with exactly these values.
     */
    public static final String CLIENT_ID = "client-1";
    public static final String CLIENT_SECRET = "secret-1";
    /**
     * Null until the first freshApp call; after that the same server is kept for every later test
     * in the JVM and is never stopped here.
     */
    private static StubChatServer server;
    /** The running test's chat service; the next test destroys it first. */
    private static ServiceController<ChatService> service;

    private TalkTestSupport() {
    }

    /**
     * Returns null if called before any freshApp.
     */
    public static StubChatServer server() {
        return server;
    }

    /**
     * The order matters: server, old service, server reset, statics, then provider. Calling
     * resetStatics after the provider is set up would wipe what the provider had just built.
     */
    public static Application freshApp() {
        if (server == null) {
            // Port 0 lets the system pick a free loopback port; baseUrl then reports the port that
            // was actually bound.
            server = new StubChatServer(0, Collections.singletonMap(CLIENT_ID, CLIENT_SECRET));
            try {
                server.start();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            // Set only on the first call; later tests keep the same URL because the server keeps
            // running.
            System.setProperty("peppertalk.base", server.baseUrl());
        }
        // a service left running would go on retrying its queue, logging in again with the last
        // test's credentials; destroying it empties the queue
        if (service != null) service.destroy();
        service = null;
        server.reset();
        resetStatics();
        Application app = RuntimeEnvironment.getApplication();
        // a device has an ANDROID_ID, which the library sends as its device id
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        Robolectric.setupContentProvider(TalkProvider.class);
        return app;
    }

    /**
     * Creates ChatService from the Intent that PepperTalk started, as Android does.
     */
    public static ServiceController<ChatService> startChatService(Application app) {
        Intent intent = shadowOf(app).getNextStartedService();
        // Kept in the static field so that the next freshApp can destroy it. The arguments are
        // flags 0 and start id 1.
        service = Robolectric.buildService(ChatService.class, intent).create().startCommand(0, 1);
        // let its first revive (nothing to log in with yet) finish before a test logs in
        for (Looper looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idle();
        return service;
    }

    /**
     * Starts ChatService and logs alice in with client credentials, as a host app does.
     */
    public static PepperTalk connectAlice(Application app) {
        PepperTalk talk = PepperTalk.getInstance(app);
        startChatService(app);
        talk.init(CLIENT_ID, CLIENT_SECRET, "alice").connect();
        // waitFor gives up after ten seconds, so a login that never completes fails here with an
        // AssertionError rather than later in the test.
        if (!waitFor(talk::isConnected)) throw new AssertionError("alice did not connect");
        return talk;
    }

    public static PhoneClient phone(String userId) {
        // Each call opens a new logged-in connection as userId with the shared credentials.
        return PhoneClient.login(server.baseUrl(), CLIENT_ID, CLIENT_SECRET, userId);
    }

    /**
     * The other phone, after it has set its profile name on the server.
     */
    public static PhoneClient phone(String userId, String name) {
        PhoneClient phone = phone(userId);
        JsonObject fields = new JsonObject();
        fields.addProperty("name", name);
        // The update_user request is addressed to the phone's own user id.
        phone.request(userId, "update_user", fields);
        // Accepts the first response frame of any kind without matching it to this request, and
        // gives up after ten seconds.
        if (!waitFor(() -> phone.find(PhoneClient.ofType("response")) != null)) throw new IllegalStateException("no answer");
        return phone;
    }

    /**
     * Whether the library's WebSocket is open, as far as the library knows.
     */
    public static boolean socketOpen() {
        try {
            // Reads a private static field by reflection; if that class or field is renamed, this
            // surfaces as an IllegalStateException.
            WebSocket socket = (WebSocket) field(Class.forName("com.solnevex.peppertalk.io.PepperSocket"), "mWebSocket").get(null);
            return socket != null && socket.isOpen();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Takes the device's network down, or brings wifi back.
     */
    public static void setNetwork(Application app, boolean up) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how "no connection" is modelled; up reports connected,
        // available wifi. No broadcast is sent here, so callers send CONNECTIVITY_ACTION
        // themselves.
        shadowOf(cm).setActiveNetworkInfo(up ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, true) : null);
    }

    /**
     * Gives the host app a Google Maps API key in its manifest meta-data.
     */
    public static void setMapsKey(Application app, String key) {
        Bundle metaData = new Bundle();
        metaData.putString("com.google.android.geo.API_KEY", key);
        // Replaces the whole meta-data bundle, so any meta-data set earlier on the package is
        // dropped.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
    }

    /**
     * Idles the main looper until the condition holds, for at most ten seconds.
     */
    public static boolean waitFor(BooleanSupplier condition) {
        return waitFor(condition, 10000);
    }

    /**
     * Gives late frames half a second to arrive, for checks that something did not happen.
     */
    public static void settle() {
        // The condition is always false, so this always runs the full half second and ends with
        // the final full idle.
        waitFor(() -> false, 500);
    }

    /**
     * Each round advances the fake clock by 16 ms, wakes the selector, checks the condition and
     * then sleeps 20 ms of real time. A round therefore takes at least 20 ms, so a 10 s limit
     * allows at most about 500 rounds, or about 8 s of looper time.
     */
    private static boolean waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            // advancing the clock a frame lets layout passes and short delays run
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            // AndroidAsync 2.1.6 loses the wakeup for a task posted just before its selector
            // sleeps (its selectNow consumes it), so the task waits for the next socket event;
            // an empty post each frame wakes the selector
            AsyncServer.getDefault().post(() -> { });
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                // Puts the interrupt flag back instead of swallowing it, and reports the condition
                // as not met.
                return false;
            }
        }
        // After the deadline, one full idle runs whatever is still queued. The condition is then
        // checked once more, so a result that lands in that last idle still counts.
        shadowOf(Looper.getMainLooper()).idle();
        return condition.getAsBoolean();
    }

    private static void resetStatics() {
        try {
            Object bus = BusProvider.getEventBus();
            // These maps belong to the bus's own class; clearing them drops subscribers and sticky
            // events left by earlier tests, while the bus object itself is kept.
            for (String name : new String[]{"subscriptionsByEventType", "typesBySubscriber", "stickyEvents"}) {
                ((Map<?, ?>) field(bus.getClass(), name).get(bus)).clear();
            }
            // Robolectric empties the main looper between tests; a main-thread delivery message
            // dropped that way would leave the bus's poster waiting for it for good.
            Object poster = field(bus.getClass(), "mainThreadPoster").get(bus);
            synchronized (poster) {
                Object queue = field(poster.getClass(), "queue").get(poster);
                field(queue.getClass(), "head").set(queue, null);
                field(queue.getClass(), "tail").set(queue, null);
                // With the queue emptied and handlerActive false, the next main-thread post starts
                // delivery again instead of waiting on a message that is gone.
                field(poster.getClass(), "handlerActive").set(poster, false);
            }
            Class<?> socketClass = Class.forName("com.solnevex.peppertalk.io.PepperSocket");
            Object socket = field(socketClass, "mWebSocket").get(null);
            if (socket != null) ((WebSocket) socket).close();
            // Nulling the field after closing it makes socketOpen report false until the library
            // opens a new socket.
            field(socketClass, "mWebSocket").set(null, null);
            // the last test's socket may still finish a connect attempt: it reports to a bus of
            // its own, not to this test's service
            Object lastSocket = field(socketClass, "singleton").get(null);
            if (lastSocket != null) field(socketClass, "mEventBus").set(lastSocket, new EventBus());
            field(socketClass, "singleton").set(null, null);
            field(ChatService.class, "mPepperSocket").set(null, null);
            // With these nulled, the next PepperTalk.getInstance and socket lookup build new
            // objects.
            field(PepperTalk.class, "singleton").set(null, null);
            for (Class<?> helper : AbstractTalkContract.class.getDeclaredClasses()) {
                for (Field f : helper.getDeclaredFields()) {
                    // Only static non-final fields of the nested classes are cleared. Setting null
                    // on a static primitive field would throw IllegalArgumentException, so these
                    // helpers must keep reference-typed mutable statics only.
                    if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
                        f.setAccessible(true);
                        f.set(null, null);
                    }
                }
            }
        } catch (ReflectiveOperationException e) {
            // Any renamed or removed internal field surfaces here, inside freshApp, before the
            // test body runs.
            throw new IllegalStateException(e);
        }
    }

    /**
     * getDeclaredField searches only the given class and not its superclasses, so each name must
     * be declared on exactly the runtime class that is passed in.
     */
    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
