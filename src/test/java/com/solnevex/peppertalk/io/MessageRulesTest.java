/*
 * Checks the local chat rules that do not depend on a live socket: message states never move
 * backwards, a read receipt is sent only once, the message queries filter correctly, the default
 * topic is handled and a malformed socket frame is skipped. setUp initializes and connects as
 * alice but starts no chat service, so most tests write straight into local storage through
 * ServerDataHandler and MessageBuilder and read the results back through TalkData or the content
 * resolver. Only the receipt test starts the service and uses PhoneClient to watch real frames.
 */
package com.solnevex.peppertalk.io;

import android.app.Application;
import android.database.Cursor;
import android.net.Uri;

import com.solnevex.peppertalk.PepperTalk;
import com.solnevex.peppertalk.events.BusProvider;
import com.solnevex.peppertalk.events.TalkMessageEvent;
import com.solnevex.peppertalk.io.model.TalkMessage;
import com.solnevex.peppertalk.io.model.TalkPayload;
import com.solnevex.peppertalk.testing.PhoneClient;
import com.solnevex.peppertalk.testing.TalkTestSupport;
import com.solnevex.peppertalk.ui.MessageBuilder;
import com.koushikdutta.async.http.WebSocket;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static com.solnevex.peppertalk.testing.TalkTestSupport.CLIENT_ID;
import static com.solnevex.peppertalk.testing.TalkTestSupport.CLIENT_SECRET;
import static com.solnevex.peppertalk.testing.TalkTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The rules chat rests on: message states, read receipts, message queries, the default
 * topic and frame handling.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageRulesTest {

    private Application app;
    private TalkData data;

    /**
     * Without startChatService the library never reaches the server, so local writes here are
     * never overwritten by server traffic.
     */
    @Before
    public void setUp() {
        app = TalkTestSupport.freshApp();
        PepperTalk.getInstance(app).init(CLIENT_ID, CLIENT_SECRET, "alice").connect();
        data = new TalkData(app);
    }

    /**
     * Every incoming text goes from bob to alice on topic t1 with the current time; callers change
     * the topic afterwards where they need another one.
     */
    private TalkPayload fromBob(String uuid, String text) {
        return new TalkPayload.Builder().setUuid(uuid).setFrom("bob").setTo("alice").setText(text)
                .setType("text").setTopicId("t1").setTimeStamp(System.currentTimeMillis()).build();
    }

    @Test
    public void aMessageStateOnlyMovesForward() {
        // send() stores the outgoing message locally, which gives the state updates below a row to
        // work on.
        TalkPayload sent = new MessageBuilder(app).uuid("m1").text("hi").to("bob").from("alice").topicId("t1").send();
        ServerDataHandler handler = new ServerDataHandler(app);
        handler.updateMessageStatus("m1", TalkMessage.MESSAGE_STATE.DELIVERED);
        // An acknowledge that arrives after DELIVERED must not move the state back down.
        handler.updateMessageAsAck(sent); // a late acknowledge
        assertEquals(TalkMessage.MESSAGE_STATE.DELIVERED, data.getMessage("m1").getMessageState());
        handler.updateMessageStatus("m1", TalkMessage.MESSAGE_STATE.READ);
        // READ followed by DELIVERED has to leave READ in place, so an update to a lower state is
        // ignored.
        handler.updateMessageStatus("m1", TalkMessage.MESSAGE_STATE.DELIVERED);
        assertEquals(TalkMessage.MESSAGE_STATE.READ, data.getMessage("m1").getMessageState());
    }

    @Test
    public void aReadReceiptIsQueuedOncePerMessage() {
        // Makes alice known to the server before the service logs her in.
        TalkTestSupport.phone("alice").close();
        PhoneClient bob = TalkTestSupport.phone("bob");
        // The message is stored before the service starts, so the receipts posted below are queued
        // until the login completes.
        new ServerDataHandler(app).addIncomingMessage(fromBob("m2", "hello"));
        TalkTestSupport.startChatService(app); // logs in; the receipts below wait in its queue
        TalkMessage message = data.getMessage("m2");
        BusProvider.getEventBus().post(new TalkMessageEvent.Read(message));
        // The same Read event is posted twice; the test expects only one receipt frame at bob.
        BusProvider.getEventBus().post(new TalkMessageEvent.Read(message));

        assertTrue(waitFor(() -> bob.find(f -> f.has("ref_uuid") && "m2".equals(f.get("ref_uuid").getAsString())) != null));
        // settle gives a duplicate receipt time to arrive, so the count on the next line means
        // something.
        TalkTestSupport.settle();
        assertEquals(1, bob.received.stream().filter(f -> f.has("ref_uuid") && "m2".equals(f.get("ref_uuid").getAsString())).count());
        // The receipt carries alice, the reader, as its sender.
        assertEquals("alice", bob.find(f -> f.has("ref_uuid") && "m2".equals(f.get("ref_uuid").getAsString())).get("from").getAsString());
    }

    @Test
    public void messageQueriesKeepToTheirParticipantTopicAndStateAndDroppingTheDatabaseEmptiesIt() {
        ServerDataHandler handler = new ServerDataHandler(app);
        handler.addIncomingMessage(fromBob("m5", "unread"));
        handler.addIncomingMessage(fromBob("m6", "read"));
        TalkPayload otherTopic = fromBob("m7", "elsewhere");
        otherTopic.setTopicId("t2");
        handler.addIncomingMessage(otherTopic);
        // m5 stays unread, m6 becomes read and m7 sits in t2, so each filter in the query is
        // tested separately.
        handler.updateMessageStatus("m6", TalkMessage.MESSAGE_STATE.READ);
        // Only bob's messages in t1 that are still unread come back: m6 is excluded because it is
        // read and m7 because of its topic.
        List<TalkMessage> toReceipt = handler.getSentReadReceiptsForUser("bob", "t1");
        assertEquals(1, toReceipt.size());
        assertEquals("m5", toReceipt.get(0).getUuid());

        // The .../users/bob uri returns all of bob's messages whatever their topic or state, hence
        // three rows.
        Uri bobs = AbstractTalkContract.Messages.with(app).getContentUri().buildUpon().appendPath("users").appendPath("bob").build();
        try (Cursor cursor = app.getContentResolver().query(bobs, null, null, null, null)) {
            assertEquals(3, cursor.getCount());
        }
        // A delete on the base content uri with no selection removes every message.
        app.getContentResolver().delete(DataUtils.getBaseContentUri(app), null, null);
        assertNull(data.getMessage("m5"));
    }

    @Test
    public void aMessageInTheDefaultTopicGoesOutWithoutTopic() {
        // No topicId is set, so the message goes to the default topic and topicTitle is dropped.
        TalkPayload payload = new MessageBuilder(app).uuid("m3").text("hi").to("bob").from("alice")
                .topicTitle("ignored").send();
        assertNull(payload.getTopicId());
        assertNull(payload.getTopicTitle());
        // Locally, the default topic is stored under IOUtils.getHash of the other participant.
        assertEquals(IOUtils.getHash("bob"), data.getMessage("m3").getTopicId());
    }

    @Test
    public void aMalformedFrameIsSkippedAndTheNextOneHandled() {
        // Frames are fed straight into the socket's string callback, with no network involved.
        WebSocket.StringCallback frames = PepperSocket.getInstance(app).mPepperStringCallback;
        // Truncated JSON; if it threw or stalled the callback, m4 on the next line would never be
        // stored.
        frames.onStringAvailable("{\"uuid\": \"broken\", \"type\": ");
        frames.onStringAvailable(fromBob("m4", "after").toString());
        assertNotNull(data.getMessage("m4"));
    }
}
