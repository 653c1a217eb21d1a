/*
 * Exercises ChatActivity, ChatPepperFragment and ChatPepperAdapter end to end. Alice runs the
 * library inside Robolectric, and other users are PhoneClient connections to the same stub server.
 * setUp only resets the app and fetches PepperTalk, so each test decides whether and when alice
 * connects and when the chat service starts. Every asynchronous effect is awaited with waitFor,
 * and settle is used before checking that something did not happen again.
 */
package com.solnevex.peppertalk.ui;

import android.app.Application;
import android.content.Intent;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.solnevex.peppertalk.JSONCallback;
import com.solnevex.peppertalk.Message;
import com.solnevex.peppertalk.MessageRequest;
import com.solnevex.peppertalk.PepperTalk;
import com.solnevex.peppertalk.PepperTalkError;
import com.solnevex.peppertalk.R;
import com.solnevex.peppertalk.TalkCallbacks;
import com.solnevex.peppertalk.events.TalkMessageEvent;
import com.solnevex.peppertalk.io.ServerDataHandler;
import com.solnevex.peppertalk.io.model.TalkMessage;
import com.solnevex.peppertalk.io.model.TalkPayload;
import com.solnevex.peppertalk.testing.ChatScreens;
import com.solnevex.peppertalk.testing.PhoneClient;
import com.solnevex.peppertalk.testing.TalkTestSupport;
import com.google.gson.JsonObject;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static com.solnevex.peppertalk.testing.PhoneClient.ofType;
import static com.solnevex.peppertalk.testing.TalkTestSupport.CLIENT_ID;
import static com.solnevex.peppertalk.testing.TalkTestSupport.CLIENT_SECRET;
import static com.solnevex.peppertalk.testing.TalkTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The chat screens, with bob as the other phone on the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    private Application app;
    private PepperTalk talk;

    @Before
    public void setUp() {
        app = TalkTestSupport.freshApp();
        // freshApp nulled the old singleton, so this returns a new PepperTalk for this test.
        talk = PepperTalk.getInstance(app);
    }

    private void connectAlice() {
        TalkTestSupport.connectAlice(app);
    }

    /**
     * Lets a test add options such as sendMessage or populateMessage to the request before
     * startedChat starts it.
     */
    interface MessageRequestSetup {
        MessageRequest apply(MessageRequest request);
    }

    private static String shown(View view) {
        return ((TextView) view).getText().toString();
    }

    /** How many text frames with this text the phone received. */
    private static long texts(PhoneClient phone, String text) {
        // Only text frames are matched, and the match is on exact text, so other frames with the
        // same words are not counted.
        return phone.received.stream().filter(f -> ofType("text").test(f) && text.equals(f.get("text").getAsString())).count();
    }

    private void send(ChatActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.pt_editText_message)).setText(text);
        chat.findViewById(R.id.pt_button_send).performClick();
    }

    @Test
    public void startOpensTheChatAndSendsItsTextOnce() {
        connectAlice();
        PhoneClient bob = TalkTestSupport.phone("bob");
        ActivityController<ChatActivity> controller = Robolectric.buildActivity(ChatActivity.class,
                startedChat(request -> request.sendMessage("hi"))).setup();
        ChatActivity chat = controller.get();
        assertEquals("bob", shown(chat.findViewById(R.id.pt_textView_user_name)));
        assertEquals("Trip", shown(chat.findViewById(R.id.pt_textView_topic_title)));
        assertTrue(waitFor(() -> bob.find(f -> "hi".equals(f.get("text").getAsString())) != null));

        // Recreation must show the sent bubble again without sending "hi" a second time; the count
        // below checks this.
        controller.recreate();
        assertTrue(waitFor(() -> ChatScreens.bubble(controller.get(), "hi") != null));

        ChatActivity draft = Robolectric.buildActivity(ChatActivity.class,
                startedChat(request -> request.populateMessage("draft"))).setup().get();
        assertEquals("draft", shown(draft.findViewById(R.id.pt_editText_message)));
        // Waits half a second so that a late duplicate frame would be counted.
        TalkTestSupport.settle();
        assertEquals(1, texts(bob, "hi"));
        assertEquals(0, texts(bob, "draft"));
    }

    @Test
    public void aNewIntentWithATopicShowsItsTitleAgain() {
        connectAlice();
        talk.chatWithParticipant("bob").start();
        ActivityController<ChatActivity> controller = Robolectric.buildActivity(ChatActivity.class,
                shadowOf(app).getNextStartedActivity()).setup();
        TextView title = controller.get().findViewById(R.id.pt_textView_topic_title);
        // With no topic given, the title view is hidden.
        assertEquals(View.GONE, title.getVisibility());

        // The same activity gets a new Intent that carries a topic; the title appears and the user
        // name switches to the medium text size.
        controller.newIntent(startedChat(request -> request));
        assertEquals(View.VISIBLE, title.getVisibility());
        assertEquals("Trip", shown(title));
        assertEquals(app.getResources().getDimension(R.dimen.text_size_medium),
                ((TextView) controller.get().findViewById(R.id.pt_textView_user_name)).getTextSize(), 0);
    }

    private Intent startedChat(MessageRequestSetup setup) {
        // Every call leaves one started-activity Intent, which is consumed here so the next call
        // gets its own.
        setup.apply(talk.chatWithParticipant("bob").topicId("t1").topicTitle("Trip")).start();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void fragmentShowsTheSameChatInAHostActivity() {
        connectAlice();
        Robolectric.buildActivity(ChatActivity.class, startedChat(request -> request.sendMessage("hi"))).setup();

        // A fragment for the same participant and topic shows the stored "hi" without any new
        // send.
        ChatPepperFragment fragment = talk.chatWithParticipant("bob").topicId("t1").topicTitle("Trip").getFragment();
        ActivityController<AppCompatActivity> host = Robolectric.buildActivity(AppCompatActivity.class);
        // The plain host activity needs the library's theme, and it must be set before setup
        // inflates any views.
        host.get().setTheme(R.style.Theme_PepperTalk);
        host.setup();
        host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        assertEquals("bob", fragment.getParticipantId());
        assertEquals("Trip", fragment.getTopicTitle());
        assertTrue(waitFor(() -> ChatScreens.bubble(host.get(), "hi") != null));
    }

    @Test
    public void sentTextMovesFromSendingToRead() {
        TalkTestSupport.phone("alice").close();
        PhoneClient bob = TalkTestSupport.phone("bob");
        // Bob logs in once and then goes offline, so alice's text can only reach Sent until bob
        // connects again.
        bob.close();
        // Alice connects, but startChatService is not called, so the text waits in the queue.
        talk.init(CLIENT_ID, CLIENT_SECRET, "alice").connect();
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, startedChat(request -> request)).setup().get();

        send(chat, "hello"); // the chat service is not up yet
        assertTrue(waitFor(() -> "Sending".equals(ChatScreens.status(chat, "hello"))));
        // Starting the service lets the queued text go out, which moves it to Sent.
        TalkTestSupport.startChatService(app);
        assertTrue(waitFor(() -> "Sent".equals(ChatScreens.status(chat, "hello"))));

        PhoneClient bobAgain = TalkTestSupport.phone("bob");
        // Bob's new connection receives the text, and the status becomes Delivered.
        assertTrue(waitFor(() -> "Delivered".equals(ChatScreens.status(chat, "hello"))));
        // The read receipt refers to the frame bob received, which moves alice's status to Read.
        bobAgain.sendReadReceipt(bobAgain.find(f -> "hello".equals(f.get("text").getAsString())));
        assertTrue(waitFor(() -> "Read".equals(ChatScreens.status(chat, "hello"))));
    }

    @Test
    public void incomingTextAndTypingShowAndReadReceiptsGoBack() {
        connectAlice();
        PhoneClient bob = TalkTestSupport.phone("bob");
        JsonObject name = new JsonObject();
        name.addProperty("name", "Bob B");
        // Bob's profile name is set on the server first, and the chat header is expected to pick
        // it up.
        bob.request("bob", "update_user", name);
        assertTrue(waitFor(() -> bob.find(ofType("response")) != null));
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, startedChat(request -> request)).setup().get();
        assertTrue(waitFor(() -> "Bob B".equals(shown(chat.findViewById(R.id.pt_textView_user_name)))));

        // The returned uuid is matched below against the ref_uuid of the status frame that alice
        // sends back on reading.
        String uuid = bob.sendText("alice", "how are you", "t1", "Trip");
        assertTrue(waitFor(() -> ChatScreens.bubble(chat, "how are you") != null));
        View bubble = ChatScreens.bubble(chat, "how are you");
        assertEquals("Bob B", ChatScreens.text(bubble, R.id.pt_textView_user_name));
        // Row 0 is the date header for today's messages.
        assertEquals("Today", ChatScreens.text(ChatScreens.rows(chat, R.id.pt_recycle_chats).get(0), R.id.pt_textView_date));
        assertTrue(waitFor(() -> bob.find(f -> f.has("status") && f.has("ref_uuid")
                && uuid.equals(f.get("ref_uuid").getAsString())) != null));

        TextView typing = chat.findViewById(R.id.pt_textView_user_status);
        bob.sendTyping("alice", "t1", true);
        // A typing flag from bob shows "<name> is typing.." in the header, and a false flag hides
        // it again.
        assertTrue(waitFor(() -> typing.getVisibility() == View.VISIBLE && "Bob B is typing..".equals(shown(typing))));
        bob.sendTyping("alice", "t1", false);
        assertTrue(waitFor(() -> typing.getVisibility() == View.GONE));

        EditText composer = chat.findViewById(R.id.pt_editText_message);
        composer.setText("x");
        // The send button appears once the composer has text.
        assertTrue(waitFor(() -> chat.findViewById(R.id.pt_button_send).getVisibility() == View.VISIBLE));
        composer.setText("");
        // Typing one character and then clearing the composer must produce exactly two typing
        // status frames to bob, no more.
        assertTrue(waitFor(() -> bob.received.stream().filter(f -> f.has("status")
                && "typing".equals(f.getAsJsonObject("status").get("command").getAsString())).count() == 2));
    }

    @Test
    public void stateUpdatesKeepTheLowestChangedRowInAdapterPositions() {
        // The chat service is never started; the messages below go straight into the local store.
        talk.init(CLIENT_ID, CLIENT_SECRET, "alice").connect();
        long now = System.currentTimeMillis();
        String[] texts = {"old", "one", "two"};
        // Two days ago, one second ago and now: "old" gets a date row of its own, and "one" and
        // "two" share another. That gives five rows, with "one" at position 3 and "two" at 4.
        long[] at = {now - 2 * 86400000L, now - 1000, now};
        for (int i = 0; i < texts.length; i++) {
            new ServerDataHandler(app).addIncomingMessage(new TalkPayload.Builder().setUuid(texts[i]).setFrom("bob")
                    .setTo("alice").setText(texts[i]).setType("text").setTopicId("t1").setTopicTitle("Trip").setTimeStamp(at[i]).build());
        }
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, startedChat(request -> request)).setup().get();
        assertTrue(waitFor(() -> ChatScreens.bubble(chat, "two") != null));

        // rows: date, old, date, one, two
        ChatPepperAdapter adapter = ((ChatPepperFragment) chat.getSupportFragmentManager()
                .findFragmentById(R.id.pt_fragment_chat)).mChatsAdapter;
        adapter.notifyItemsUpdated();
        adapter.updateState(new TalkMessageEvent.StateUpdate("one", TalkMessage.MESSAGE_STATE.READ));
        adapter.updateState(new TalkMessageEvent.StateUpdate("two", TalkMessage.MESSAGE_STATE.READ));
        // Updates at positions 3 and then 4 leave the lowest changed position, 3.
        assertEquals(3, adapter.mUpdatePosition);

        // an open list with no rows yet has nothing to update
        MatrixCursor empty = new MatrixCursor(new String[]{"_id", "message_uuid"});
        // Passes as long as updateState on a cursor with zero rows does not throw.
        new ChatPepperAdapter(app, empty, "alice").updateState(new TalkMessageEvent.StateUpdate("one", TalkMessage.MESSAGE_STATE.READ));
        empty.close();
    }

    @Test
    public void textSentOfflineFailsThenGoesOutAfterReconnecting() {
        connectAlice();
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, startedChat(request -> request)).setup().get();
        View strip = chat.findViewById(R.id.pt_layout_error);
        TalkTestSupport.setNetwork(app, false);
        // The network change reaches the library only through this broadcast.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(waitFor(() -> strip.getVisibility() == View.VISIBLE));
        assertEquals("No internet connection", shown(chat.findViewById(R.id.pt_textView_error)));
        // Turning the shadow network off does not touch the real loopback socket, so the server
        // drops alice's connection itself.
        TalkTestSupport.server().dropConnections("alice");
        assertTrue(waitFor(() -> !TalkTestSupport.socketOpen())); // the library has seen the drop
        send(chat, "offline");
        // A text sent with no socket is marked Failed rather than left as Sending.
        assertTrue(waitFor(() -> "Failed".equals(ChatScreens.status(chat, "offline"))));

        TalkTestSupport.setNetwork(app, true);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Once the network returns, the failed text goes out again and becomes Sent.
        assertTrue(waitFor(() -> "Sent".equals(ChatScreens.status(chat, "offline"))));
        assertTrue(waitFor(() -> strip.getVisibility() == View.GONE));
    }

    @Test
    public void messageListenerHearsEachNewIncomingText() {
        connectAlice();
        // Synchronized because the listener may be called on a thread other than the test's.
        List<String> heard = Collections.synchronizedList(new ArrayList<String>());
        talk.registerMessageListener((message, sender, type) -> heard.add(message + "|" + sender + "|" + type));
        PhoneClient bob = TalkTestSupport.phone("bob");
        // A text with no topic is heard as well as a topic text.
        bob.sendText("alice", "one", null, null);
        bob.sendText("alice", "two", "t1", "Trip");
        assertTrue(waitFor(() -> heard.size() == 2));
        TalkTestSupport.settle();
        // Both texts are reported in arrival order with type 0, and no more calls arrive after
        // settle.
        assertEquals(Arrays.asList("one|bob|0", "two|bob|0"), heard);
    }

    @Test
    public void customDataGoesBothWays() throws Exception {
        connectAlice();
        PhoneClient bob = TalkTestSupport.phone("bob");
        JSONObject data = new JSONObject("{\"game\":\"chess\",\"move\":\"e4\"}");
        TalkCallbacks.Recording<JSONObject> sent = new TalkCallbacks.Recording<>();
        talk.sendCustomData("bob", "text", null, null, data, new JsonRecording(sent));
        assertTrue(waitFor(() -> sent.succeeded && bob.find(ofType("plugin")) != null));
        assertEquals(data.toString(), sent.result.toString());
        // Bob receives the custom data under the frame's plugin key.
        assertEquals("e4", bob.find(ofType("plugin")).getAsJsonObject("plugin").get("move").getAsString());

        TalkCallbacks.Recording<JSONObject> missing = new TalkCallbacks.Recording<>();
        // Sending null data reports an error through onFail.
        talk.sendCustomData("bob", "text", null, null, null, new JsonRecording(missing));
        assertTrue(waitFor(() -> missing.error != null));

        List<Object[]> heard = new ArrayList<>();
        talk.registerCustomDataListener((message, json) -> heard.add(new Object[]{message, json}));
        JsonObject plugin = new JsonObject();
        plugin.addProperty("move", "e5");
        bob.sendPlugin("alice", plugin);
        assertTrue(waitFor(() -> heard.size() == 1));
        // A plugin frame from bob reaches the listener as a Message together with its JSON object.
        Message message = (Message) heard.get(0)[0];
        assertEquals("bob", message.getFrom());
        assertEquals("alice", message.getTo());
        assertEquals("e5", ((JSONObject) heard.get(0)[1]).getString("move"));
    }

    /**
     * Adapts JSONCallback to a TalkCallbacks.Recording, so a test can poll whether the call
     * succeeded, its result and its error.
     */
    static class JsonRecording extends JSONCallback {
        final TalkCallbacks.Recording<JSONObject> record;

        JsonRecording(TalkCallbacks.Recording<JSONObject> record) {
            this.record = record;
        }

        @Override
        public void onSuccess(JSONObject object) {
            record.onSuccess(object);
        }

        @Override
        public void onFail(PepperTalkError error) {
            record.onFail(error);
        }
    }

    @Test
    public void unreadCountsFallAsAliceReads() {
        connectAlice();
        PhoneClient bob = TalkTestSupport.phone("bob");
        bob.sendText("alice", "first", "t1", "Trip");
        bob.sendText("alice", "second", "t1", "Trip");
        // Two unread texts count both per topic and per participant on that topic.
        assertTrue(waitFor(() -> talk.getTopicUnreadCount("t1") == 2));
        assertEquals(2, talk.getParticipantUnreadCount("bob", "t1"));

        Robolectric.buildActivity(ChatActivity.class, startedChat(request -> request)).setup();
        // Opening the chat marks them read, and both counts fall to zero.
        assertTrue(waitFor(() -> talk.getTopicUnreadCount("t1") == 0));
        assertEquals(0, talk.getParticipantUnreadCount("bob", "t1"));
    }
}
