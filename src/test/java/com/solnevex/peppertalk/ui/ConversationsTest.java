/*
 * Drives PepperTalk as the user alice while other users send her messages through PhoneClient,
 * then checks both the conversation list screens and the conversation queries. Messages are sent
 * one at a time, and each send waits until alice has stored it, so every conversation's last
 * message and time order are fixed before a screen opens. Each show call starts an activity, and
 * opened() must follow it to build that activity from the started Intent. Rows are compared as
 * strings built by shown(), with times formatted from the stored timestamps rather than from the
 * clock.
 */
package com.solnevex.peppertalk.ui;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.solnevex.peppertalk.Conversation;
import com.solnevex.peppertalk.PepperTalk;
import com.solnevex.peppertalk.R;
import com.solnevex.peppertalk.io.AbstractTalkContract;
import com.solnevex.peppertalk.io.ServerDataHandler;
import com.solnevex.peppertalk.io.model.TalkPayload;
import com.solnevex.peppertalk.testing.ChatScreens;
import com.solnevex.peppertalk.testing.PhoneClient;
import com.solnevex.peppertalk.testing.TalkTestSupport;
import com.solnevex.peppertalk.util.Utils;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import static com.solnevex.peppertalk.testing.TalkTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The conversation screens and queries, over conversations made of real messages.
 */
@RunWith(RobolectricTestRunner.class)
public class ConversationsTest {

    /**
     * Replaced for every test by setUp, together with talk, the PepperTalk instance for that app.
     */
    private Application app;
    private PepperTalk talk;

    @Before
    public void setUp() {
        app = TalkTestSupport.freshApp();
        talk = PepperTalk.getInstance(app);
    }

    /** Sends a text to alice whose data holds the given json, and waits until alice has it. */
    private void send(PhoneClient from, String text, String topicId, String title, String data) {
        // Carries the fields ChatRouter.frame puts on every server frame, plus topic_id and
        // topic_title; the random uuid is what the wait below looks for.
        JsonObject frame = new JsonObject();
        frame.addProperty("uuid", UUID.randomUUID().toString());
        frame.addProperty("from", from.userId);
        frame.addProperty("to", "alice");
        frame.addProperty("type", "text");
        frame.addProperty("text", text);
        frame.addProperty("timestamp", System.currentTimeMillis());
        frame.addProperty("topic_id", topicId);
        frame.addProperty("topic_title", title);
        // data must be a JSON object: other JSON makes getAsJsonObject throw and fails the test,
        // and null leaves the field out.
        if (data != null) frame.add("data", JsonParser.parseString(data).getAsJsonObject());
        from.send(frame);
        String uuid = frame.get("uuid").getAsString();
        // Blocks until some conversation has this uuid as its last message id. Because each send
        // waits this way, the sends in the first test are stored in call order, which fixes the
        // times and orderings asserted later. A wait that times out fails through assertTrue.
        assertTrue(waitFor(() -> talk.getAllConversationsList().stream().anyMatch(c -> uuid.equals(c.getLastMessageId()))));
    }

    private ConversationsActivity opened() {
        // Takes one started Intent from Robolectric's record, so each show call must be followed
        // by exactly one opened() call, or a later screen is built from an earlier Intent.
        Intent intent = shadowOf(app).getNextStartedActivity();
        return Robolectric.buildActivity(ConversationsActivity.class, intent).setup().get();
    }

    /** Each row as "name|last message|time|count", and each section header as "# title". */
    private static List<String> shown(ConversationsActivity screen) {
        List<String> shown = new ArrayList<>();
        for (View row : ChatScreens.rows(screen, R.id.pt_recycle_conversations)) {
            String title = ChatScreens.text(row, R.id.pt_textView_title);
            // A row with a section title is a header, written "# Trip"; any other row is a
            // conversation, such as "Bob B|there|01:05 pm|2" for bob's Trip conversation.
            shown.add(title != null ? "# " + title : ChatScreens.text(row, R.id.pt_textView_user_name) + "|"
                    + ChatScreens.text(row, R.id.pt_textView_last_message) + "|"
                    + ChatScreens.text(row, R.id.pt_textView_last_seen) + "|"
                    + ChatScreens.text(row, R.id.pt_textView_count));
        }
        return shown;
    }

    private String time(String participantId, String topicId) {
        long at = Long.parseLong(talk.getConversationByParticipantTopic(participantId, topicId).getTimestamp());
        // Formats the stored millisecond timestamp as English "hh:mm a" and lowercases it, so
        // 13:05 gives "01:05 pm" in the default time zone; the expected rows are built from what
        // was stored, not from the clock.
        return new SimpleDateFormat("hh:mm a", Locale.ENGLISH).format(new Date(at)).toLowerCase(Locale.getDefault());
    }

    private static boolean hasIcon(ConversationsActivity screen, int row) {
        View view = ChatScreens.rows(screen, R.id.pt_recycle_conversations).get(row);
        // Index 0 of getCompoundDrawables is the left drawable, so this is true when the
        // last-message text has an icon to its left.
        return ((TextView) view.findViewById(R.id.pt_textView_last_message)).getCompoundDrawables()[0] != null;
    }

    @Test
    public void screensListTheMatchingConversationsUnderTopicSectionsAndOpenTheChat() {
        TalkTestSupport.connectAlice(app);
        PhoneClient bob = TalkTestSupport.phone("bob", "Bob B");
        PhoneClient carol = TalkTestSupport.phone("carol", "Carol C");
        // bob's Work message and carol's Trip message carry location and image data, so their rows
        // are expected to show the words Location and Image instead of the text.
        send(bob, "here", "t2", "Work", "{\"locations\":[{\"name\":\"Cafe\",\"lat\":1.5,\"lng\":2.5}]}");
        send(carol, "photo", "t1", "Trip", "{\"images\":[{\"img_src\":\"http://127.0.0.1:1/a.png\"}]}");
        // the topics interleave in time: by time alone a Work row would stand between Trip's rows
        send(carol, "later", "t2", "Work", null);
        // Two Trip messages from bob, both unread, give his Trip row the count 2 and the last text
        // "there".
        send(bob, "hi", "t1", "Trip", null);
        send(bob, "there", "t1", "Trip", null);
        // Expected rows use display names, so the test waits until both users' names, not just
        // their ids, are stored for the Trip conversations.
        assertTrue(waitFor(() -> "Bob B".equals(talk.getConversationByParticipantTopic("bob", "t1").getParticipant().getName())
                && "Carol C".equals(talk.getConversationByParticipantTopic("carol", "t1").getParticipant().getName())));
        String bobTrip = "Bob B|there|" + time("bob", "t1") + "|2";
        String carolTrip = "Carol C|Image|" + time("carol", "t1") + "|1";
        String bobWork = "Bob B|Location|" + time("bob", "t2") + "|1";
        String carolWork = "Carol C|later|" + time("carol", "t2") + "|1";

        talk.showAllConversations();
        ConversationsActivity all = opened();
        assertTrue(waitFor(() -> shown(all).size() == 6));
        // By send order, the latest message of bobTrip is fifth, carolWork third, carolTrip second
        // and bobWork first. Newest first, that is bobTrip, carolWork, carolTrip, bobWork, but the
        // screen must keep each topic's rows under its header, newest first within the section,
        // with Trip ahead of Work.
        assertEquals(List.of("# Trip", bobTrip, carolTrip, "# Work", carolWork, bobWork), shown(all));
        // Row indexes count headers: 1 is bobTrip (plain text, no icon), 2 is carolTrip (image)
        // and 5 is bobWork (location).
        assertTrue(!hasIcon(all, 1) && hasIcon(all, 2) && hasIcon(all, 5));

        talk.showConversationsByTopicId("t2");
        ConversationsActivity byTopic = opened();
        // A filtered screen still shows the header of each topic it lists.
        assertTrue(waitFor(() -> List.of("# Work", carolWork, bobWork).equals(shown(byTopic))));

        talk.showConversationsByParticipantId("bob");
        ConversationsActivity byParticipant = opened();
        assertTrue(waitFor(() -> List.of("# Trip", bobTrip, "# Work", bobWork).equals(shown(byParticipant))));

        talk.showConversationByParticipantTopic("bob", "t1");
        ConversationsActivity byBoth = opened();
        assertTrue(waitFor(() -> List.of("# Trip", bobTrip).equals(shown(byBoth))));

        talk.showConversationsByTopicId("none");
        ConversationsActivity empty = opened();
        // With no matching conversation, the screen shows the error layout with the
        // no-conversations title and no rows at all, not even a header.
        assertTrue(waitFor(() -> empty.findViewById(R.id.pt_layout_error).getVisibility() == View.VISIBLE));
        assertEquals(app.getString(R.string.pt_no_conversations_title),
                ((TextView) empty.findViewById(R.id.pt_textView_error_title)).getText().toString());
        assertTrue(shown(empty).isEmpty());

        // Row 1 is bobTrip because row 0 is the Trip header; clicking it must start ChatActivity
        // with that participant, topic id and title.
        ChatScreens.rows(byBoth, R.id.pt_recycle_conversations).get(1).performClick();
        Intent chat = shadowOf(app).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("bob", chat.getStringExtra(ChatActivity.CHAT_USER_ID));
        assertEquals("t1", chat.getStringExtra(ChatActivity.CHAT_TOPIC_ID));
        assertEquals("Trip", chat.getStringExtra(ChatActivity.CHAT_TOPIC_TITLE));

        // a last message of another kind does not keep the text the row showed before
        new MessageBuilder(app).uuid("p1").text("move").to("bob").from("alice").topicId("t1").topicTitle("Trip")
                .data(JsonParser.parseString("{\"plugin\":{\"move\":\"e4\"}}").getAsJsonObject()).send();
        // The row on the still-open byBoth screen must update in place to an empty string, not to
        // the text "move" that the message carries.
        assertTrue(waitFor(() -> "".equals(ChatScreens.text(ChatScreens.rows(byBoth, R.id.pt_recycle_conversations).get(1),
                R.id.pt_textView_last_message))));

        // a list emptied while shown drops its rows
        app.getContentResolver().delete(AbstractTalkContract.Conversations.with(app).getContentUri(),
                "conversation_topic_id=?", new String[]{"t2"});
        // byTopic was opened for t2; once its conversations are deleted, its header must go too,
        // so shown() returns an empty list.
        assertTrue(waitFor(() -> shown(byTopic).isEmpty()));
    }

    @Test
    public void queriesReturnConversationsWithDecodedIdsParticipantAndTopic() {
        // This test connects through init(...).connect() instead of connectAlice and stores
        // incoming messages directly, with no phone client.
        talk.init(TalkTestSupport.CLIENT_ID, TalkTestSupport.CLIENT_SECRET, "alice").connect();
        // alice's own message to bob creates the bob/t1 conversation.
        new MessageBuilder(app).uuid("m1").text("hi").to("bob").from("alice").topicId("t1").topicTitle("Trip").send();
        String ann = "ann@mail.example";
        for (String topic : new String[]{"t1", "t2"}) {
            // Stored straight through ServerDataHandler, with the sender in Utils.encode form; the
            // queries below must give it back as the plain ann address, as both userId and
            // participant id.
            new ServerDataHandler(app).addIncomingMessage(new TalkPayload.Builder().setUuid("in-" + topic)
                    .setFrom(Utils.encode(ann)).setTo("alice").setText("hello").setType("text").setTopicId(topic)
                    .setTopicTitle(topic.equals("t1") ? "Trip" : "Work").setTimeStamp(System.currentTimeMillis()).build());
        }

        // The three conversations are bob/t1, ann/t1 and ann/t2.
        assertEquals(3, talk.getAllConversationsList().size());
        List<Conversation> trip = talk.getConversationsByTopicId("t1");
        assertEquals(2, trip.size());
        for (Conversation c : trip) {
            assertEquals("Trip", c.getTopic().getTitle());
            assertEquals(c.getUserId(), c.getParticipant().getId());
        }
        List<Conversation> anns = talk.getConversationsByParticipantId(ann);
        assertEquals(2, anns.size());
        for (Conversation c : anns) {
            assertEquals(ann, c.getUserId());
            assertEquals(ann, c.getParticipant().getId());
        }
        Conversation work = talk.getConversationByParticipantTopic(ann, "t2");
        assertEquals("Work", work.getTopic().getTitle());
        assertEquals("in-t2", work.getLastMessageId());
        // The one incoming message in ann's Work conversation counts as unread.
        assertEquals(1, work.getUnRead());
        assertNotNull(talk.getConversationByParticipantTopic("bob", "t1").getParticipant());
        // bob has no t2 conversation, and the query gives null rather than an empty object.
        assertNull(talk.getConversationByParticipantTopic("bob", "t2"));
    }
}
