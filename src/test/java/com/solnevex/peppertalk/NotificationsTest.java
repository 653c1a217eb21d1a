/*
 * Checks two paths by which PepperTalk posts notifications, using Robolectric's shadow
 * NotificationManager. The first is pushes passed to handleNotification, together with reset
 * intents that clear them. The second is in-app notifications raised for messages that arrive on
 * the socket. Every check reads the single notification at index 0 through shown(), whose
 * "title|text|summary" string carries the sender names and the message count.
 */
package com.solnevex.peppertalk;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.solnevex.peppertalk.testing.PhoneClient;
import com.solnevex.peppertalk.testing.TalkTestSupport;
import com.solnevex.peppertalk.ui.ChatActivity;
import com.solnevex.peppertalk.ui.ConversationsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import static com.solnevex.peppertalk.testing.TalkTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Push notifications handed to the library, and its in-app notifications.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    private Application app;
    private PepperTalk talk;
    private ShadowNotificationManager notifications;
    /**
     * The small status icon a notification needs; the same builder is passed to every call.
     */
    private final PepperTalk.NotificationBuilder builder = new PepperTalk.NotificationBuilder()
            .notificationStatIcon(R.drawable.pt_male_large);

    @Before
    public void setUp() {
        app = TalkTestSupport.freshApp();
        // Gives the app the label "Host App", which is what the notification title shows.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.nonLocalizedLabel = "Host App";
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        talk = TalkTestSupport.connectAlice(app);
    }

    private static Intent push(String sender, String pid, String message) {
        // The push extras: "sender" equal to "pepper" marks it as a PepperTalk push, "pid" names
        // the participant, "tid" the topic, and "message" holds the text.
        return new Intent().putExtra("sender", sender).putExtra("pid", pid).putExtra("tid", "t1").putExtra("message", message);
    }

    private static Intent reset(String who, String what) {
        // A reset names a participant and a topic in "who" and "what"; "all" in "what" with no
        // participant clears everything.
        return new Intent().putExtra("reset", true).putExtra("who", who).putExtra("what", what);
    }

    /** The posted notification as "title|text|summary", or null. */
    private String shown() {
        Notification n = notifications.getNotification(0);
        return n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TITLE) + "|"
                + n.extras.getCharSequence(Notification.EXTRA_TEXT) + "|" + n.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT);
    }

    @Test
    public void pushesMakeOneInboxNotificationThatResetIntentsClear() {
        TalkTestSupport.phone("bob", "Bob B");
        TalkTestSupport.phone("carol", "Carol C");
        // Only the sender value "pepper" is recognized; a push from any other sender is left to
        // the host app.
        assertTrue(talk.isNotificationFromPepperTalk(push("pepper", "bob", "hi")));
        assertFalse(talk.isNotificationFromPepperTalk(push("gcm", "bob", "hi")));

        // back to back, while neither sender is in the local data: both are looked up and shown
        assertTrue(talk.handleNotification(push("pepper", "bob", "hi"), builder));
        assertTrue(talk.handleNotification(push("pepper", "carol", "yo"), builder));
        // Two messages from two senders collapse into one inbox-style notification whose summary
        // counts 2 messages.
        assertTrue(waitFor(() -> shown() != null && shown().endsWith("|2 new messages")));
        assertTrue(shown(), shown().contains("Bob B") && shown().contains("Carol C"));
        assertEquals(1, notifications.size());
        Intent[] tap = shadowOf(notifications.getNotification(0).contentIntent).getSavedIntents();
        // Tapping the notification leads to ConversationsActivity, which is the last intent in the
        // saved stack.
        assertEquals(ConversationsActivity.class.getName(), tap[tap.length - 1].getComponent().getClassName());

        talk.handleNotification(reset("carol", "t1"), builder);
        // Clearing carol's topic t1 leaves only Bob's entry, so the count drops to 1; the text
        // carries a leading space before the name.
        assertEquals("Host App| Bob B|1 new messages", shown());
        talk.handleNotification(reset(null, "all"), builder);
        assertNull(shown());

        // pushes without a topic id count as one entry, which a reset for a topic passes over
        Intent noTopic = push("pepper", "bob", "no topic");
        noTopic.removeExtra("tid");
        talk.handleNotification(noTopic, builder);
        talk.handleNotification(noTopic, builder);
        assertTrue(waitFor(() -> "Host App| Bob B|2 new messages".equals(shown())));
        talk.handleNotification(reset("bob", "t1"), builder);
        assertEquals("Host App| Bob B|2 new messages", shown());
    }

    @Test
    public void inAppNotificationsComeForMessagesOutsideTheOpenChatWhileEnabled() {
        PhoneClient bob = TalkTestSupport.phone("bob", "Bob B");
        PhoneClient carol = TalkTestSupport.phone("carol");
        talk.enabledInAppNotifications(builder);
        talk.chatWithParticipant("bob").topicId("t1").topicTitle("Trip").start();
        // Opens the ChatActivity that chatWithParticipant asked to start, so bob's chat on topic
        // t1 is the open one.
        Robolectric.buildActivity(ChatActivity.class, shadowOf(app).getNextStartedActivity()).setup();

        received(bob, "in the chat");
        TalkTestSupport.settle();
        // A message in the open chat raises no notification, even though in-app notifications are
        // on.
        assertNull(shown());
        received(carol, "elsewhere");
        // a sender known only by its id is named by the id
        assertTrue(waitFor(() -> "Host App| carol|1 new messages".equals(shown())));

        talk.disableInAppNotifications();
        talk.handleNotification(reset(null, "all"), builder);
        received(carol, "again");
        TalkTestSupport.settle();
        // With in-app notifications off and the earlier one cleared, a new message shows nothing.
        assertNull(shown());
    }

    private void received(PhoneClient from, String text) {
        String uuid = from.sendText("alice", text, "t1", "Trip");
        // Waits until alice's conversation shows this message as its last, so the message has been
        // handled before the test looks at notifications.
        assertTrue(waitFor(() -> talk.getConversationByParticipantTopic(from.userId, "t1") != null
                && uuid.equals(talk.getConversationByParticipantTopic(from.userId, "t1").getLastMessageId())));
    }
}
