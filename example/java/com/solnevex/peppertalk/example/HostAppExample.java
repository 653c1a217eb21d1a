/*
 * Drives alice's side of a chat through the library inside a Robolectric test, with bob played by
 * a raw client, and prints what each screen shows. A stub server is started first unless one is
 * named, and its URL is published as a system property before PepperTalk is created. Robolectric
 * only records the activities the library starts, so each screen is built by hand from the intent
 * that was just started. Every wait polls with waitFor until a condition holds, and state shared
 * between polls lives in one-element arrays.
 */
package com.solnevex.peppertalk.example;

import android.app.Application;
import android.view.View;

import com.solnevex.peppertalk.PepperTalk;
import com.solnevex.peppertalk.PepperTalkError;
import com.solnevex.peppertalk.R;
import com.solnevex.peppertalk.io.TalkProvider;
import com.solnevex.peppertalk.stubserver.StubChatServer;
import com.solnevex.peppertalk.testing.ChatScreens;
import com.solnevex.peppertalk.testing.PhoneClient;
import com.solnevex.peppertalk.testing.TalkTestSupport;
import com.solnevex.peppertalk.ui.ChatActivity;
import com.solnevex.peppertalk.ui.ConversationsActivity;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import static com.solnevex.peppertalk.testing.TalkTestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

/**
 * A host app's part, run under Robolectric (the Android host) against the stub chat server: alice
 * logs in, chats with bob (a plain WebSocket client standing for the other phone), and looks at
 * her conversations. It prints each step and asserts nothing. Run it with
 * <pre>mvn -q test -Dtest=HostAppExample -Dsurefire.failIfNoSpecifiedTests=false</pre>
 * It starts the stub server itself, unless -Dpeppertalk.base names one already running, which
 * must know the client demo-client:demo-secret.
 */
@RunWith(RobolectricTestRunner.class)
public class HostAppExample {

    /**
     * Both phones log in with this pair, so a server given through peppertalk.base has to accept
     * it.
     */
    private static final String CLIENT_ID = "demo-client";
    private static final String CLIENT_SECRET = "demo-secret";

    private static void step(String text) {
        System.out.println(">> " + text);
    }

    @Test
    public void run() throws Exception {
        String base = System.getProperty("peppertalk.base");
        if (base == null) {
            // Registers only this one client with the stub server.
            StubChatServer server = new StubChatServer(0, Collections.singletonMap(CLIENT_ID, CLIENT_SECRET));
            server.start();
            base = server.baseUrl();
            System.setProperty("peppertalk.base", base); // read by the library when it loads
        }
        step("chat server: " + base);

        // What Android does for the app: create the provider, and the service PepperTalk starts.
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(TalkProvider.class);
        PepperTalk talk = PepperTalk.getInstance(app);
        TalkTestSupport.startChatService(app);
        step("provider and chat service created");

        talk.init(CLIENT_ID, CLIENT_SECRET, "alice").connectionListener(new PepperTalk.ConnectionListener() {
            @Override
            public void onConnecting(int status) {
                step("alice: connecting, status " + status);
            }

            @Override
            public void onConnected() {
                step("alice: connected");
            }

            @Override
            public void onConnectionFailed(PepperTalkError error) {
                step("alice: connection failed: " + error.getMessage());
            }
        }).connect();
        // Holds every later step until alice's connection reports true.
        waitFor(talk::isConnected);

        PhoneClient bob = PhoneClient.login(base, CLIENT_ID, CLIENT_SECRET, "bob");
        step("bob's phone is online");
        // Fires for messages that reach alice, which here is bob's answer; the sender arrives as a
        // decoded id.
        talk.registerMessageListener((message, sender, type) -> step("alice hears a new message from " + sender + ": " + message));

        String text = "Hi Bob, lunch today?";
        step("alice opens a chat with bob about 'Lunch' and sends: " + text);
        // start() only fires an intent, and under Robolectric nothing opens it, so the next line
        // builds ChatActivity from getNextStartedActivity.
        talk.chatWithParticipant("bob").topicId("lunch").topicTitle("Lunch").sendMessage(text).start();
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();

        // One-element arrays let the polled lambda keep state between calls, since it can only
        // capture effectively final locals.
        String[] shown = {null};
        boolean[] answered = {false};
        waitFor(() -> {
            String status = ChatScreens.status(chat, text);
            // Logs a status only when it differs from the last one logged, so repeated polls print
            // each change once.
            if (status != null && !status.equals(shown[0])) {
                step("alice's message reads: " + status);
                shown[0] = status;
            }
            JsonObject received = bob.find(f -> text.equals(f.get("text").getAsString()));
            // answered stops bob from replying again on every later poll once he has found the
            // message.
            if (received != null && !answered[0]) {
                answered[0] = true;
                step("bob reads it and answers");
                // The read receipt goes first; it is what lets alice's message reach the Read
                // status awaited below.
                bob.sendReadReceipt(received);
                bob.sendText("alice", "Sure, at one?", "lunch", "Lunch");
            }
            // The wait ends only when alice's message shows Read and bob's reply appears in her
            // chat.
            return "Read".equals(shown[0]) && ChatScreens.status(chat, "Sure, at one?") != null;
        });

        talk.showAllConversations();
        // Built the same way as the chat screen, from the intent that showAllConversations just
        // fired.
        ConversationsActivity list = Robolectric.buildActivity(ConversationsActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        waitFor(() -> ChatScreens.rows(list, R.id.pt_recycle_conversations).size() > 1);
        step("alice's conversations:");
        for (View row : ChatScreens.rows(list, R.id.pt_recycle_conversations)) {
            // A row with a title view is a topic heading; every other row is one conversation,
            // printed with its name, last message, time and unread count.
            if (row.findViewById(R.id.pt_textView_title) != null) {
                step("  [" + ChatScreens.text(row, R.id.pt_textView_title) + "]");
            } else {
                step("  " + ChatScreens.text(row, R.id.pt_textView_user_name) + ": " + ChatScreens.text(row, R.id.pt_textView_last_message)
                        + " at " + ChatScreens.text(row, R.id.pt_textView_last_seen) + ", unread " + ChatScreens.text(row, R.id.pt_textView_count));
            }
        }
        bob.close();
    }
}
