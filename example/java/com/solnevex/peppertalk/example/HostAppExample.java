package com.solnevex.peppertalk.example;

import android.app.Application;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.solnevex.peppertalk.PepperTalk;
import com.solnevex.peppertalk.PepperTalkError;
import com.solnevex.peppertalk.R;
import com.solnevex.peppertalk.io.ChatService;
import com.solnevex.peppertalk.io.TalkProvider;
import com.solnevex.peppertalk.stubserver.StubChatServer;
import com.solnevex.peppertalk.testing.PhoneClient;
import com.solnevex.peppertalk.ui.ChatActivity;
import com.solnevex.peppertalk.ui.ConversationsActivity;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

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

    private static final String CLIENT_ID = "demo-client";
    private static final String CLIENT_SECRET = "demo-secret";

    private static void step(String text) {
        System.out.println(">> " + text);
    }

    @Test
    public void run() throws Exception {
        String base = System.getProperty("peppertalk.base");
        if (base == null) {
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
        Robolectric.buildService(ChatService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        for (Looper looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idle();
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
        waitFor(talk::isConnected);

        PhoneClient bob = PhoneClient.login(base, CLIENT_ID, CLIENT_SECRET, "bob");
        step("bob's phone is online");
        talk.registerMessageListener((message, sender, type) -> step("alice hears a new message from " + sender + ": " + message));

        String text = "Hi Bob, lunch today?";
        step("alice opens a chat with bob about 'Lunch' and sends: " + text);
        talk.chatWithParticipant("bob").topicId("lunch").topicTitle("Lunch").sendMessage(text).start();
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();

        String[] shown = {null};
        boolean[] answered = {false};
        waitFor(() -> {
            String status = status(chat, text);
            if (status != null && !status.equals(shown[0])) {
                step("alice's message reads: " + status);
                shown[0] = status;
            }
            JsonObject received = bob.find(f -> text.equals(f.get("text").getAsString()));
            if (received != null && !answered[0]) {
                answered[0] = true;
                step("bob reads it and answers");
                bob.sendReadReceipt(received);
                bob.sendText("alice", "Sure, at one?", "lunch", "Lunch");
            }
            return "Read".equals(shown[0]) && status(chat, "Sure, at one?") != null;
        });

        talk.showAllConversations();
        ConversationsActivity list = Robolectric.buildActivity(ConversationsActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        waitFor(() -> rows(list, R.id.pt_recycle_conversations).getChildCount() > 1);
        step("alice's conversations:");
        RecyclerView rows = rows(list, R.id.pt_recycle_conversations);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (row.findViewById(R.id.pt_textView_title) != null) {
                step("  [" + text(row, R.id.pt_textView_title) + "]");
            } else {
                step("  " + text(row, R.id.pt_textView_user_name) + ": " + text(row, R.id.pt_textView_last_message)
                        + " at " + text(row, R.id.pt_textView_last_seen) + ", unread " + text(row, R.id.pt_textView_count));
            }
        }
        bob.close();
    }

    private static RecyclerView rows(android.app.Activity activity, int id) {
        RecyclerView list = activity.findViewById(id);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * The status line of the chat bubble with that text, or null while it is not shown.
     */
    private static String status(ChatActivity chat, String message) {
        RecyclerView rows = rows(chat, R.id.pt_recycle_chats);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            TextView body = row.findViewById(R.id.pt_textView_message);
            if (body != null && message.equals(body.getText().toString())) return text(row, R.id.pt_textView_status);
        }
        return null;
    }
}
