package com.solnevex.peppertalk;

import android.content.Context;

import com.solnevex.peppertalk.events.BusProvider;
import com.solnevex.peppertalk.events.ResponseEvent;
import com.solnevex.peppertalk.events.TalkMessageEvent;
import com.solnevex.peppertalk.io.IOUtils;
import com.solnevex.peppertalk.io.model.TalkGroup;
import com.solnevex.peppertalk.io.model.TalkPayload;
import com.solnevex.peppertalk.util.Utils;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.List;

/**
 * Builds group commands as "request" payloads posted on the event bus. Errors from the actions are
 * posted as a failed TalkGroupEvent carrying this request's uuid.
 */
class GroupRequest {
    private Context context;
    private String uuid;
    private TalkGroup talkGroup;


    /**
     * Constructor
     * Set the group id of the group the action is performed on (must start with grp:).
     * If the id is not valid, TalkError is sent.
     *
     * @param groupId Group id.
     */
    GroupRequest(Context context, String userId, String groupId, String uuid) {
        this.context = context;
        // Set before the id is checked: the error posted for an invalid id carries this uuid, by
        // which the caller's callback is found.
        this.uuid = uuid;
        // An invalid id posts an error and leaves the id null. Every action then returns silently,
        // so the error is reported only once.
        groupId = validateId(groupId);
        talkGroup = new TalkGroup();
        talkGroup.setId(groupId);
        // The encoded owner id is the sender of every payload built here.
        talkGroup.setOwner(Utils.encode(userId));
    }

    /**
     * Private function to validate the group id
     *
     * @param id Group Id
     * @return Encoded Group ID
     */
    private String validateId(String id) {
        if (id == null) {
            sendError(new PepperTalkError(new NullPointerException("Group Id is not set")));
            return null;
        }
        // The prefix is checked on the raw id, before encoding.
        if (!id.startsWith("grp:")) {
            sendError(new PepperTalkError(new IllegalArgumentException("Group Id should start with grp:")));
            return null;
        }

        return Utils.getParticipantIdEncoded(id);
    }

    /**
     * Set the name of the group. Group name is compulsory while creating a group.
     * If the name is not set, Talk error is sent.
     *
     * @param groupName Name of the group
     * @return GroupRequest Request
     */
    public GroupRequest name(String groupName) {
        talkGroup.setName(groupName);
        return this;
    }

    /**
     * The group, if public, will be visible globally
     *
     * @param flag True to set a group as public
     * @return GroupRequest
     */
    public GroupRequest isPublic(boolean flag) {
        talkGroup.isPublic = flag;
        return this;
    }

    /**
     * Marks the group as open for join.
     *
     * @param flag true to set the group 'open' for join
     * @return GroupRequest
     */
    public GroupRequest isOpen(boolean flag) {
        talkGroup.isOpen = flag;
        return this;
    }

    /**
     * Url of the image of the group.
     *
     * @param groupImage Url of the image of the group
     * @return GroupRequest Request
     */
    public GroupRequest image(String groupImage) {
        talkGroup.setImageUrl(groupImage);
        return this;
    }

    /**
     * Set the member ids of the group
     *
     * @param groupMembers List of members
     * @return GroupRequest Request
     */
    public GroupRequest members(List<String> groupMembers) {
        talkGroup.setMembers(groupMembers);
        return this;
    }

    /**
     * Create a new Group. A name and at least one member are required;
     * otherwise an error is sent to the user callback.
     */
    public void create() {
        if (talkGroup.getId() == null) {
            return;
        }

        // Checks run as id, then name, then members. Only the first failure is reported.
        if (talkGroup.getName() == null) {
            sendError(new PepperTalkError(new NullPointerException("Group Name is not set")));
            return;
        }

        if (talkGroup.getImageUrl() == null) {
            // not showing error.
        }

        if (talkGroup.getMembers() == null || talkGroup.getMembers().size() == 0) {
            sendError(new PepperTalkError(new IllegalArgumentException("No Members in group")));
            return;
        }

        // initialize request
        JsonObject request = new JsonObject();
        request.addProperty("command", "create_group");
        // Create is addressed to the router with group_id in the body. Update, join, leave and
        // delete are addressed to the group id itself.
        request.addProperty("group_id", talkGroup.getId());
        request.addProperty("name", talkGroup.getName());
        // A null image is sent as JSON null, not omitted.
        request.addProperty("profile_photo", talkGroup.getImageUrl());
        request.add("members", getJsonArray(talkGroup.getMembers()));
        // At most one flag is sent, with public taking precedence; a closed group sends neither.
        if (talkGroup.isPublic) {
            request.addProperty("public_group", true);
        } else if (talkGroup.isOpen) {
            request.addProperty("open_group", true);
        }

        TalkPayload payload = new TalkPayload.Builder()
                .setTo("router@messaging.example")
                .setFrom(talkGroup.getOwner())
                .setType("request")
                .setText("Create a group")
                .setRequest(request)
                .setTimeStamp(IOUtils.getCurrentTimeInMillis())
                .setUuid(uuid).build();

        sendEvent(payload);
    }


    /**
     * Update the name and profile photo of a group.
     */
    public void update() {
        // Update sends only name and photo; members and the public/open flags set on this request
        // are ignored.
        if (talkGroup.getId() == null) {
            return;
        }

        if (talkGroup.getName() == null) {
            sendError(new PepperTalkError(new NullPointerException("Group Name is not set")));
            return;
        }

        if (talkGroup.getImageUrl() == null) {
            // not showing error.
        }

        // initialize request
        JsonObject request = new JsonObject();
        request.addProperty("command", "update_group");
        request.addProperty("name", talkGroup.getName());
        request.addProperty("profile_photo", talkGroup.getImageUrl());

        TalkPayload payload = new TalkPayload.Builder()
                .setTo(talkGroup.getId())
                .setFrom(talkGroup.getOwner())
                .setType("request")
                .setText("Update a group")
                .setRequest(request)
                .setTimeStamp(IOUtils.getCurrentTimeInMillis())
                .setUuid(uuid).build();

        sendEvent(payload);
    }


    /**
     * Add new members to the group.
     * If list of members/user id is empty, TalkError is sent and event is ignored.
     */
    public void join() {
        if (talkGroup.getId() == null) {
            return;
        }

        // Join and leave both require a non-empty member list, which is sent as the members to add
        // or remove.
        if (talkGroup.getMembers() == null || talkGroup.getMembers().size() == 0) {
            sendError(new PepperTalkError(new IllegalArgumentException("No Members in group")));
            return;
        }

        // initialize request
        JsonObject request = new JsonObject();
        request.addProperty("command", "join_group");
        request.add("members", getJsonArray(talkGroup.getMembers()));

        TalkPayload payload = new TalkPayload.Builder()
                .setTo(talkGroup.getId())
                .setFrom(talkGroup.getOwner())
                .setType("request")
                .setText("Add users to a group")
                .setRequest(request).setUuid(uuid)
                .setTimeStamp(IOUtils.getCurrentTimeInMillis())
                .build();

        sendEvent(payload);
    }


    /**
     * Remove existing members from the group.
     * If list of members/user id is empty, TalkError is sent and event is ignored.
     */
    public void leave() {
        if (talkGroup.getId() == null) {
            return;
        }

        if (talkGroup.getMembers() == null || talkGroup.getMembers().size() == 0) {
            sendError(new PepperTalkError(new IllegalArgumentException("No Members in group")));
            return;
        }

        // initialize request
        JsonObject request = new JsonObject();
        request.addProperty("command", "leave_group");
        request.add("members", getJsonArray(talkGroup.getMembers()));

        TalkPayload payload = new TalkPayload.Builder()
                .setTo(talkGroup.getId())
                .setFrom(talkGroup.getOwner())
                .setType("request")
                .setText("Leave a group")
                .setRequest(request).setUuid(uuid)
                .setTimeStamp(IOUtils.getCurrentTimeInMillis())
                .build();

        sendEvent(payload);
    }


    /**
     * Deletes a group.
     */
    public void delete() {
        // Delete needs only a valid group id.
        if (talkGroup.getId() == null) {
            return;
        }


        // initialize request
        JsonObject request = new JsonObject();
        request.addProperty("command", "delete_group");


        TalkPayload payload = new TalkPayload.Builder()
                .setTo(talkGroup.getId())
                .setFrom(talkGroup.getOwner())
                .setType("request")
                .setText("Delete group")
                .setRequest(request)
                .setTimeStamp(IOUtils.getCurrentTimeInMillis())
                .setUuid(uuid).build();

        sendEvent(payload);
    }


    /**
     * Send Group Error to the user call back
     *
     * @param error PepperTalkError
     */
    private void sendError(PepperTalkError error) {
        ResponseEvent.TalkGroupEvent event = new ResponseEvent.TalkGroupEvent(uuid, null, false);
        event.setError(error);
        BusProvider.getEventBus().post(event);
    }

    /**
     * Post outgoing event with the packet.
     *
     * @param payload Packet
     */
    private void sendEvent(TalkPayload payload) {
        TalkMessageEvent.Outgoing event = new TalkMessageEvent.Outgoing(payload);
        BusProvider.getEventBus().post(event);
    }

    /**
     * Function to encode list of ids to JsonArray
     *
     * @param members list of members
     * @return Json array of user ids
     */
    private JsonArray getJsonArray(List<String> members) {
        // Members go through the plain encoder, unlike the group id. Order and duplicates are kept
        // as given.
        JsonArray array = new JsonArray();
        for (String member : members) {
            member = Utils.encode(member);
            JsonPrimitive elem = new JsonPrimitive(member);
            array.add(elem);
        }
        return array;
    }
}
