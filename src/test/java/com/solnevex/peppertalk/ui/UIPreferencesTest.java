/*
 * Checks that ChatActivity's attach options follow the maps key and the image and location
 * preferences, and that a theme preference reaches the toolbars of both the chat screen and the
 * conversations screen. After each preferences change, the test opens a new ChatActivity through
 * chat() and compares the menu state as a short string.
 */
package com.solnevex.peppertalk.ui;

import android.app.Activity;
import android.app.Application;
import android.graphics.drawable.ColorDrawable;
import android.view.Menu;
import android.view.View;

import com.solnevex.peppertalk.PepperTalk;
import com.solnevex.peppertalk.R;
import com.solnevex.peppertalk.testing.TalkTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's UI preferences: the chat's attach menu and the theme of both screens.
 */
@RunWith(RobolectricTestRunner.class)
public class UIPreferencesTest {

    private Application app;
    private PepperTalk talk;

    @Before
    public void setUp() {
        app = TalkTestSupport.freshApp();
        talk = PepperTalk.getInstance(app);
        talk.init(TalkTestSupport.CLIENT_ID, TalkTestSupport.CLIENT_SECRET, "alice").connect();
    }

    private ChatActivity chat() {
        // Each call starts a chat and builds a new activity from the Intent it started, so each
        // check sees a screen built after the latest preferences call.
        talk.chatWithParticipant("bob").topicId("t1").topicTitle("Trip").start();
        return Robolectric.buildActivity(ChatActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
    }

    /** Whether the image entry, the location entry and the attach button show, as "image location button". */
    private static String attach(ChatActivity chat) {
        // mPopShareMenu is read directly off the fragment, so this test depends on that field
        // staying reachable from this package.
        ChatPepperFragment fragment = (ChatPepperFragment) chat.getSupportFragmentManager().findFragmentById(R.id.pt_fragment_chat);
        Menu menu = fragment.mPopShareMenu.getMenu();
        return menu.findItem(R.id.pt_share_image).isVisible() + " " + menu.findItem(R.id.pt_share_location).isVisible()
                + " " + (chat.findViewById(R.id.pt_imageButton_attach).getVisibility() == View.VISIBLE);
    }

    private static int toolbarColor(Activity screen, int toolbarId) {
        return ((ColorDrawable) screen.findViewById(toolbarId).getBackground()).getColor();
    }

    @Test
    public void attachMenuFollowsThePreferencesAndTheMapsKeyAndBothScreensTakeTheTheme() {
        // The defaults, before any maps key is set: images on, locations off, attach button shown.
        assertEquals("true false true", attach(chat()));

        TalkTestSupport.setMapsKey(app, "key");
        assertEquals("true true true", attach(chat()));
        talk.getUIPreferences().enableImages(false).set();
        // Turning images off leaves the location entry, so the button still shows.
        assertEquals("false true true", attach(chat()));

        int theme = android.support.v7.appcompat.R.style.Theme_AppCompat_NoActionBar;
        talk.getUIPreferences().enableImages(false).enableLocations(false).theme(theme).set();
        ChatActivity chat = chat();
        // With both entries hidden, the attach button goes too.
        assertEquals("false false false", attach(chat));
        // Once this AppCompat theme is set, both toolbars must show the same opaque colour,
        // 0xFF212121.
        assertEquals(0xFF212121, toolbarColor(chat, R.id.pt_toolbar_chat));
        talk.showAllConversations();
        ConversationsActivity conversations = Robolectric.buildActivity(ConversationsActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        assertEquals(0xFF212121, toolbarColor(conversations, R.id.pt_toolbar_conversations));
    }
}
