/*
 * Covers user and group look-ups, the profile update, and block and mute. alice goes through
 * PepperTalk, while other ids are raw PhoneClients on the stub server. Most checks compare how
 * many times alice sent a given command ("info", "update_user" and so on), to show when the
 * library asks the server and when it answers from its own store. The helpers user, group and
 * answered wait on a callback and fail the test on an error; ask lets a phone send a raw request
 * and returns the server's answer.
 */
package com.solnevex.peppertalk;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.solnevex.peppertalk.ParticipantCallbacks.GroupResult;
import com.solnevex.peppertalk.ParticipantCallbacks.UserResult;
import com.solnevex.peppertalk.testing.PhoneClient;
import com.solnevex.peppertalk.testing.TalkTestSupport;
import com.solnevex.peppertalk.util.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static com.solnevex.peppertalk.testing.PhoneClient.ofType;
import static com.solnevex.peppertalk.testing.TalkTestSupport.server;
import static com.solnevex.peppertalk.testing.TalkTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Look-ups, the profile update, and block and mute: alice uses the library, bob (and others) are
 * plain WebSocket clients on the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class ParticipantsTest {

    private Application app;
    private PepperTalk talk;

    @Before
    public void setUp() {
        app = TalkTestSupport.freshApp();
        talk = TalkTestSupport.connectAlice(app);
    }

    private int count(String command) {
        return Collections.frequency(server().commands("alice"), command);
    }

    private User user(String id) {
        UserResult result = new UserResult();
        talk.getUser(id, result);
        assertTrue(waitFor(result::done));
        assertNull(result.error);
        return result.user;
    }

    private Group group(String id) {
        GroupResult result = new GroupResult();
        talk.getGroup(id, result);
        assertTrue(waitFor(result::done));
        assertNull(result.error);
        return result.group;
    }

    private static User answered(UserResult result) {
        assertTrue(waitFor(result::done));
        assertNull(result.error);
        return result.user;
    }

    /** Sends a request as the phone and waits for the server's answer to it. */
    private static JsonObject ask(PhoneClient phone, String to, String command, JsonObject fields) {
        String uuid = phone.request(to, command, fields);
        // A response is matched to its request by "ref_uuid"; other frames the phone receives
        // meanwhile are passed over.
        assertTrue(waitFor(() -> phone.find(f -> ofType("response").test(f) && uuid.equals(f.get("ref_uuid").getAsString())) != null));
        return phone.find(f -> ofType("response").test(f) && uuid.equals(f.get("ref_uuid").getAsString())).getAsJsonObject("response");
    }

    @Test
    public void lookUpsAskTheServerOnceThenAnswerFromTheStore() {
        PhoneClient bob = TalkTestSupport.phone("bob");
        // Registered under its escaped wire id; alice asks for the decoded form and still finds
        // it.
        TalkTestSupport.phone("dave\\40home.example"); // dave@home.example on the wire

        assertEquals("bob", user("bob").getId());
        assertEquals(1, count("info"));
        assertEquals("bob", user("bob").getId());
        // The second look-up adds no "info", so bob is now served from the store.
        assertEquals(1, count("info"));
        assertEquals("dave@home.example", user("dave@home.example").getId());
        assertEquals(2, count("info"));

        UserResult nobody = new UserResult();
        talk.getUser("nobody", nobody);
        assertTrue(waitFor(nobody::done));
        // An unknown user ends with no user; done() returns true here only because an error was
        // recorded.
        assertNull(nobody.user);

        // a group alice is not in, so nothing has told her client of it
        JsonObject club = new JsonObject();
        club.addProperty("group_id", "grp:club");
        club.addProperty("name", "Club");
        JsonArray members = new JsonArray();
        members.add("carol");
        members.add("dave\\40home.example");
        club.add("members", members);
        // bob creates the group himself, with escaped member ids, so alice's client has never
        // heard of it.
        ask(bob, "router@chat.example", "create_group", club);
        Group group = group("grp:club");
        assertEquals("Club", group.getName());
        // The creator bob comes last, and the escaped member id reaches alice decoded.
        assertEquals(Arrays.asList("carol", "dave@home.example", "bob"), group.getMembers());
        // Four "info" commands so far: bob, dave, nobody and the group; asking for the group again
        // below adds none.
        assertEquals(4, count("info"));
        assertEquals("Club", group("grp:club").getName());
        assertEquals(4, count("info"));
        // the decoded copy has members of its own: the group it is made from keeps its ids
        Group wire = new Group();
        wire.setId("grp:club");
        wire.setMembers(Arrays.asList("carol", "dave\\40home.example"));
        assertEquals(Arrays.asList("carol", "dave@home.example"), Utils.getParticipantDecoded(wire).getMembers());
        // The source group still holds the escaped id, so getParticipantDecoded changed a copy and
        // not the original list.
        assertEquals(Arrays.asList("carol", "dave\\40home.example"), wire.getMembers());

        GroupResult none = new GroupResult();
        talk.getGroup("grp:none", none);
        assertTrue(waitFor(none::done));
        assertNull(none.group);

        // carol is not stored yet, dave and bob are: one User per member all the same
        TalkTestSupport.phone("carol");
        TalkCallbacks.Recording<List<User>> users = new TalkCallbacks.Recording<>();
        group.getMembersAsUsers(app, users);
        assertTrue(waitFor(() -> users.succeeded));
        List<String> ids = new ArrayList<>();
        for (User u : users.result) ids.add(u.getId());
        // The users come back in member order, whether each was stored already or had to be
        // fetched.
        assertEquals(Arrays.asList("carol", "dave@home.example", "bob"), ids);

        assertEquals("alice", talk.getRegisteredUser().getId());
    }

    @Test
    public void severalPendingLookUpsEachGetTheirOwnAnswer() {
        TalkTestSupport.phone("bob");
        TalkTestSupport.phone("carol");
        Group group = new Group();
        group.setMembers(Arrays.asList("bob", "nobody", "carol"));
        TalkCallbacks.Recording<List<User>> users = new TalkCallbacks.Recording<>();
        group.getMembersAsUsers(app, users);
        UserResult bob = new UserResult();
        UserResult carol = new UserResult();
        talk.getUser("bob", bob);
        talk.getUser("carol", carol);

        assertEquals("bob", answered(bob).getId());
        assertEquals("carol", answered(carol).getId());
        assertTrue(waitFor(() -> users.error != null));
        // One unknown member fails the whole members look-up with a message naming that member, so
        // no partial list is delivered.
        assertEquals("User with Id nobody is not available", users.error.getCause().getMessage());
        assertFalse(users.succeeded);
    }

    @Test
    public void updateUserAsksTheServerAndStoresTheProfile() {
        UserResult updated = new UserResult();
        talk.updateUser("Alice A", "http://img.example/alice.png", updated);
        User me = answered(updated);
        assertEquals("alice", me.getId());
        assertEquals("Alice A", me.getName());
        assertEquals("http://img.example/alice.png", me.getImageUrl());
        assertEquals("Alice A", talk.getRegisteredUser().getName());
        assertEquals("alice", talk.getRegisteredUser().getId());
        // Exactly one "update_user" is sent, and the stored registered user shows the new name at
        // once.
        assertEquals(1, count("update_user"));
    }

    @Test
    public void blockAndMuteOneOrSeveralParticipants() {
        TalkTestSupport.phone("bob");
        TalkTestSupport.phone("ann@mail.example");

        // The answer is alice's own user, whose blocked list now holds bob.
        assertEquals(Collections.singletonList("bob"), answered(block(true, "bob")).getBlockedParticipants());
        assertTrue(talk.isParticipantBlocked("bob"));
        answered(block(false, "bob"));
        assertFalse(talk.isParticipantBlocked("bob"));

        PepperTalk.NotificationBuilder builder = new PepperTalk.NotificationBuilder()
                .notificationStatIcon(R.drawable.pt_male_large);
        answered(mute(true, "bob"));
        assertTrue(talk.isParticipantMuted("bob"));
        // A push from a muted participant is refused and posts nothing; after unmuting, the same
        // kind of push is accepted and posts one notification.
        assertFalse(talk.handleNotification(push("bob", "muted"), builder));
        answered(mute(false, "bob"));
        assertFalse(talk.isParticipantMuted("bob"));
        assertTrue(talk.handleNotification(push("bob", "heard"), builder));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(waitFor(() -> shadowOf(notifications).size() == 1));

        int blocks = count("block_participant");
        int mutes = count("mute_participant");
        answered(block(true, "bob", "ann@mail.example"));
        assertTrue(talk.isParticipantBlocked("bob") && talk.isParticipantBlocked("ann@mail.example"));
        // The array form sends a single command for both ids, so the count rises by one, not two.
        assertEquals(blocks + 1, count("block_participant"));
        answered(mute(true, "bob", "ann@mail.example"));
        assertTrue(talk.isParticipantMuted("bob") && talk.isParticipantMuted("ann@mail.example"));
        assertEquals(mutes + 1, count("mute_participant"));
        answered(block(false, "bob", "ann@mail.example"));
        answered(mute(false, "bob", "ann@mail.example"));
        assertFalse(talk.isParticipantBlocked("bob") || talk.isParticipantBlocked("ann@mail.example"));
        assertFalse(talk.isParticipantMuted("bob") || talk.isParticipantMuted("ann@mail.example"));
    }

    /** One id goes through the single form, several through the array form. */
    private UserResult block(boolean on, String... ids) {
        UserResult result = new UserResult();
        if (ids.length == 1 && on) talk.blockParticipant(ids[0], result);
        else if (ids.length == 1) talk.unblockParticipant(ids[0], result);
        else if (on) talk.blockParticipants(ids, result);
        else talk.unblockParticipants(ids, result);
        return result;
    }

    private UserResult mute(boolean on, String... ids) {
        UserResult result = new UserResult();
        if (ids.length == 1 && on) talk.muteParticipant(ids[0], result);
        else if (ids.length == 1) talk.unMuteParticipant(ids[0], result);
        else if (on) talk.muteParticipants(ids, result);
        else talk.unMuteParticipants(ids, result);
        return result;
    }

    /** The extras a PepperTalk push carries (see NotificationRequest). */
    private static Intent push(String from, String text) {
        return new Intent()
                .putExtra("sender", "pepper")
                .putExtra("pid", Utils.getParticipantIdEncoded(from))
                .putExtra("tid", "t1")
                .putExtra("message", text);
    }
}
