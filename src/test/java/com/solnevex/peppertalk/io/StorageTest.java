package com.solnevex.peppertalk.io;

import android.app.Application;

import com.solnevex.peppertalk.Conversation;
import com.solnevex.peppertalk.PepperTalk;
import com.solnevex.peppertalk.io.model.TalkPayload;
import com.solnevex.peppertalk.testing.TalkTestSupport;
import com.solnevex.peppertalk.ui.MessageBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {

    private Application app;

    @Before
    public void setUp() {
        app = TalkTestSupport.freshApp();
        PepperTalk.getInstance(app).init("client-1", "secret-1", "alice").connect();
    }

    @Test
    public void sentMessageListsItsConversationAndAnIncomingOneCountsAsUnread() {
        TalkPayload sent = new MessageBuilder(app).uuid("m1").text("hi").to("bob").from("alice")
                .topicId("t1").topicTitle("Trip").send();
        assertEquals("t1", sent.getTopicId());

        TalkData data = new TalkData(app);
        assertEquals("Trip", data.getTopic("t1").getTitle());
        assertNotNull(data.getMessage("m1"));

        List<Conversation> conversations = PepperTalk.getInstance(app).getAllConversationsList();
        assertEquals(1, conversations.size());
        Conversation conversation = conversations.get(0);
        assertEquals("bob", conversation.getUserId());
        assertEquals("m1", conversation.getLastMessageId());
        assertEquals("Trip", conversation.getTopic().getTitle());
        assertEquals(0, conversation.getUnRead());

        TalkPayload incoming = new TalkPayload.Builder().setUuid("m2").setFrom("bob").setTo("alice")
                .setText("hello").setType("text").setTopicId("t1").setTimeStamp(System.currentTimeMillis()).build();
        new ServerDataHandler(app).addIncomingMessage(incoming);

        conversation = PepperTalk.getInstance(app).getAllConversationsList().get(0);
        assertEquals("m2", conversation.getLastMessageId());
        assertEquals(1, conversation.getUnRead());
    }
}
