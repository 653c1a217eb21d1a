/*
 * Exercises the group calls of the library on a stub server. alice is connected through PepperTalk
 * in each fresh app, and bob only exists as a raw client. Every call hands in a GroupResult, and
 * await blocks until that result is filled. The stored helper checks that a later getGroup is
 * answered locally by counting the "info" commands alice sent before and after the call.
 */
package com.solnevex.peppertalk;

import android.app.Application;

import com.solnevex.peppertalk.ParticipantCallbacks.GroupResult;
import com.solnevex.peppertalk.testing.TalkTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static com.solnevex.peppertalk.testing.TalkTestSupport.server;
import static com.solnevex.peppertalk.testing.TalkTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Groups: alice uses the library, bob is a plain WebSocket client on the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupsTest {

    private Application app;
    private PepperTalk talk;

    @Before
    public void setUp() {
        app = TalkTestSupport.freshApp();
        talk = TalkTestSupport.connectAlice(app);
    }

    private static GroupResult await(GroupResult result) {
        // waitFor reports whether the condition came true in time, so asserting its result turns a
        // callback that never arrives into a test failure instead of a silent null.
        assertTrue(waitFor(result::done));
        return result;
    }

    private Group stored(String groupId) {
        GroupResult local = new GroupResult();
        int asked = count("info");
        talk.getGroup(groupId, local);
        assertNotNull(await(local).group);
        // An unchanged "info" count proves the group came from local data, not from a new server
        // round trip.
        assertEquals("answered from local data", asked, count("info"));
        return local.group;
    }

    private int count(String command) {
        return Collections.frequency(server().commands("alice"), command);
    }

    @Test
    public void createUpdateJoinLeaveAndDeleteGroups() {
        // bob must exist on the stub server before the groups below list him as a member.
        TalkTestSupport.phone("bob");

        GroupResult created = new GroupResult();
        talk.createGroup("grp:team", "Team", null, Arrays.asList("alice", "bob"), created);
        Group group = await(created).group;
        assertEquals("grp:team", group.getId());
        assertEquals("Team", group.getName());
        assertEquals("alice", group.getOwner());
        assertEquals(Arrays.asList("alice", "bob"), group.getMembers());
        // A group made by plain createGroup reports the CLOSED type.
        assertEquals(Group.GROUP_TYPE.CLOSED.getValue(), group.getType());
        group.setPublic(false);
        group.setOpen(false);
        // Clearing both the public and open flags leaves the type at CLOSED, so the type reads as
        // a result of those two flags.
        assertEquals("still closed", Group.GROUP_TYPE.CLOSED.getValue(), group.getType());
        assertEquals("Team", stored("grp:team").getName());

        // public and open groups; reserved characters in the ids show that the callback decodes
        GroupResult fans = new GroupResult();
        talk.createPublicGroup("grp:fans@club", "Fans", null, Arrays.asList("bob", "dave@home.example"), fans);
        assertEquals("grp:fans@club", await(fans).group.getId());
        // alice was not in the list she passed, so the creator is added at the end; for "grp:team"
        // she was listed first and is not added twice.
        assertEquals(Arrays.asList("bob", "dave@home.example", "alice"), fans.group.getMembers());
        assertEquals(Group.GROUP_TYPE.PUBLIC.getValue(), stored("grp:fans@club").getType());
        GroupResult club = new GroupResult();
        talk.createOpenGroup("grp:club", "Club", null, Collections.singletonList("bob"), club);
        assertTrue(await(club).group.isOpen());
        assertEquals(Group.GROUP_TYPE.OPEN.getValue(), stored("grp:club").getType());

        GroupResult renamed = new GroupResult();
        talk.updateGroup("grp:team", "Team B", null, renamed);
        assertEquals("Team B", await(renamed).group.getName());
        assertEquals("Team B", stored("grp:team").getName());

        GroupResult joined = new GroupResult();
        talk.joinGroup("grp:team", Collections.singletonList("carol"), joined);
        // Joined members are appended after the existing ones, in order.
        assertEquals(Arrays.asList("alice", "bob", "carol"), await(joined).group.getMembers());
        assertEquals(Arrays.asList("alice", "bob", "carol"), stored("grp:team").getMembers());

        GroupResult left = new GroupResult();
        talk.leaveGroup("grp:team", Collections.singletonList("carol"), left);
        assertEquals(Arrays.asList("alice", "bob"), await(left).group.getMembers());
        assertEquals(Arrays.asList("alice", "bob"), stored("grp:team").getMembers());

        // The client stores the group that a delete_group response carries, like any other group
        // response: deleting removes the group on the server, not locally.
        GroupResult deleted = new GroupResult();
        talk.deleteGroup("grp:team", deleted);
        assertEquals("grp:team", await(deleted).group.getId());
        GroupResult afterwards = new GroupResult();
        talk.updateGroup("grp:team", "Team C", null, afterwards);
        // Once the group is deleted on the server, an update is rejected through onFail, even
        // though the local copy remains.
        assertNull(await(afterwards).group);
        assertNotNull(afterwards.error);
    }

    @Test
    public void badGroupInputFailsThroughTheCallback() {
        List<String> members = Collections.singletonList("bob");
        GroupResult noPrefix = new GroupResult();
        talk.createGroup("team", "Team", null, members, noPrefix);
        GroupResult noName = new GroupResult();
        talk.createGroup("grp:team", null, null, members, noName);
        GroupResult noMembers = new GroupResult();
        talk.createGroup("grp:team", "Team", null, Collections.<String>emptyList(), noMembers);

        // The library reports bad input through onFail, with an IllegalArgumentException as the
        // cause, instead of throwing to the caller.
        assertEquals("Group Id should start with grp:", await(noPrefix).error.getCause().getMessage());
        assertTrue(noPrefix.error.getCause() instanceof IllegalArgumentException);
        assertEquals("Group Name is not set", await(noName).error.getCause().getMessage());
        assertEquals("No Members in group", await(noMembers).error.getCause().getMessage());
        assertNull(noPrefix.group);
        assertNull(noName.group);
        assertNull(noMembers.group);
        // settle lets any pending work finish, so the absence of "create_group" shows that none of
        // the three requests was sent, not only that none had been sent yet.
        TalkTestSupport.settle();
        assertFalse(server().commands("alice").contains("create_group"));
    }
}
