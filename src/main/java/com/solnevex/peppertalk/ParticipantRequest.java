/*
 * Builds participant requests and posts them on the event bus as outgoing talk messages. The
 * block, mute, unblock and unMute commands each post one JSON request naming encoded participant
 * ids, and return without waiting for a reply. find first checks users or groups stored in
 * TalkData, and sends an info request to the server only when nothing is stored and the network is
 * up. It registers the instance on the bus so the matching ParticipantEvent can reach it, and
 * onFound or onNotFound unregisters it. Call uuid and callback before find or a command, because
 * both are read when those run.
 */
package com.solnevex.peppertalk;

import android.content.Context;

import com.solnevex.peppertalk.events.BusProvider;
import com.solnevex.peppertalk.events.ParticipantEvent;
import com.solnevex.peppertalk.events.TalkMessageEvent;
import com.solnevex.peppertalk.io.IOUtils;
import com.solnevex.peppertalk.io.TalkData;
import com.solnevex.peppertalk.io.model.TalkGroup;
import com.solnevex.peppertalk.io.model.TalkPayload;
import com.solnevex.peppertalk.io.model.TalkUser;
import com.solnevex.peppertalk.util.Utils;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

/**
 * A single instance holds one uuid and one callback. Setting them again replaces the earlier ones
 * for any reply still pending, so a look-up that has to wait for the server needs an instance of
 * its own: the server's answer is matched to the request by the info request's uuid.
 */
public class ParticipantRequest {
    private Context context;
    private String uuid;
    private TalkCallback callback;

    /**
     * Sent as the "command" value of the matching command request.
     */
    private final String BLOCK_PARTICIPANT = "block_participant";
    private final String UNBLOCK_PARTICIPANT = "unblock_participant";
    private final String MUTE_PARTICIPANT = "mute_participant";
    private final String UN_MUTE_PARTICIPANT = "unmute_participant";

    /*default*/ ParticipantRequest(Context context) {
        this.context = context;
    }

    /**
     * Operation can be distinguished by an uuid
     *
     * @param uuid an unique id to distinguish operations from other
     * @return chain calls
     */
    public ParticipantRequest uuid(String uuid) {
        this.uuid = uuid;
        return this;
    }

    /**
     * Callback
     *
     * @param callback an interface which will notify outcomes of operations
     * @return chain calls
     */
    public ParticipantRequest callback(TalkCallback callback) {
        // The callback is flagged for the main thread before it is stored. A null callback is
        // allowed, and results are then dropped.
        if (null != callback) {
            callback.setFlagForMainThread();
        }
        this.callback = callback;
        return this;
    }

    void block(String id, String participantId) {
        requestCommand(id, BLOCK_PARTICIPANT, "Block a participant", new String[]{participantId});
    }

    void block(String id, String[] participantIds) {
        requestCommand(id, BLOCK_PARTICIPANT, "Block a participant", participantIds);
    }

    void mute(String id, String participantId) {
        requestCommand(id, MUTE_PARTICIPANT, "Mute a participant", new String[]{participantId});
    }

    void mute(String id, String[] participantIds) {
        requestCommand(id, MUTE_PARTICIPANT, "Mute a participant", participantIds);
    }

    void unblock(String id, String participantId) {
        requestCommand(id, UNBLOCK_PARTICIPANT, "Unblock a participant", new String[]{participantId});
    }

    void unblock(String id, String[] participantIds) {
        requestCommand(id, UNBLOCK_PARTICIPANT, "Unblock a participant", participantIds);
    }

    void unMute(String id, String participantId) {
        requestCommand(id, UN_MUTE_PARTICIPANT, "Un mute a participant", new String[]{participantId});
    }

    void unMute(String id, String[] participantIds) {
        requestCommand(id, UN_MUTE_PARTICIPANT, "Un mute a participant", participantIds);
    }

    /**
     * Takes a decoded id and encodes it before the store and server look-ups. A null id fails at
     * once through onPreFail without touching the bus.
     */
    void find(String id) {
        if (null == id) {
            if (null != callback) {
                callback.onPreFail(new PepperTalkError(new NullPointerException("ID cannot be null")));
            }
            return;
        }

        id = Utils.getParticipantIdEncoded(id);
        // Registering before any look-up means a server answer can't arrive unseen; a local hit
        // unregisters at once in onFound.
        if (!BusProvider.getEventBus().isRegistered(this)) {
            BusProvider.getEventBus().register(this);
        }
        TalkData data = new TalkData(context);

        // Groups and users are looked up in separate TalkData stores, chosen by the form of the
        // id.
        if (Utils.isGroupId(id)) {
            TalkGroup participant = data.getGroup(id);

            if (null != participant) {
                onFound(participant);

            } else if (IOUtils.isNetworkAvailable(context)) {
                getInfo(id);

            } else {
                // Not stored and offline: the look-up fails with "No Network" rather than waiting.
                onNotFound(new PepperTalkError(new Exception("No Network")));
            }
        } else {
            TalkUser participant = data.getUser(id);
            if (null != participant) {
                onFound(participant);

            } else if (IOUtils.isNetworkAvailable(context)) {
                getInfo(id);

            } else {
                onNotFound(new PepperTalkError(new Exception("No Network")));
            }
        }
    }

    /**
     * Encodes the target and every participant id, and sends the payload to and from the same
     * target id. For block("u", "p") the request is
     * {"command":"block_participant","participants":[encoded p]}, with text "Block a participant"
     * and this instance's uuid, which is null if uuid was never set.
     */
    private void requestCommand(String id, String command, String commandText, String[] participantIds) {
        id = Utils.getParticipantIdEncoded(id);
        JsonObject request = new JsonObject();
        request.addProperty("command", command);
        JsonArray array = new JsonArray();

        for (String participantId : participantIds) {
            JsonPrimitive primitive = new JsonPrimitive(Utils.getParticipantIdEncoded(participantId));
            array.add(primitive);
        }

        request.add("participants", array);
        TalkPayload payload = new TalkPayload.Builder()
                .setTo(id)
                .setFrom(id)
                .setType("request")
                .setText(commandText)
                .setRequest(request)
                .setTimeStamp(IOUtils.getCurrentTimeInMillis())
                .setUuid(uuid)
                .build();

        BusProvider.getEventBus().post(new TalkMessageEvent.Outgoing(payload));
    }

    /**
     * The info request is addressed to and from the participant itself. The uuid set on this
     * instance is what onEvent later matches.
     */
    private void getInfo(String participantId) {
        JsonObject request = new JsonObject();
        request.addProperty("command", "info");
        request.addProperty("id", participantId);
        TalkPayload payload = new TalkPayload.Builder()
                .setTo(participantId)
                .setFrom(participantId)
                .setType("request")
                .setText("Get info for user")
                .setRequest(request)
                .setTimeStamp(IOUtils.getCurrentTimeInMillis())
                .setUuid(uuid)
                .build();
        BusProvider.getEventBus().post(new TalkMessageEvent.Outgoing(payload));
    }

    /**
     * The callback type decides how the decoded participant is cast: a UserCallback gets a User, a
     * GroupCallback gets a Group, and any other callback type is told nothing.
     */
    private void onFound(Participant participant) {
        if (null != callback) {
            if (callback instanceof UserCallback) {
                User user = (User) Utils.getParticipantDecoded(participant);
                ((UserCallback) callback).onPreSuccess(user);

            } else if (callback instanceof GroupCallback) {
                Group group = (Group) Utils.getParticipantDecoded(participant);
                ((GroupCallback) callback).onPreSuccess(group);
            }
        }
        if (BusProvider.getEventBus().isRegistered(this)) {
            BusProvider.getEventBus().unregister(this);
        }
    }

    private void onNotFound(PepperTalkError error) {
        if (null != callback) {
            callback.onPreFail(error);
        }
        // Unregisters without checking first; every path that reaches here has registered in find
        // beforehand.
        BusProvider.getEventBus().unregister(this);
    }

    /**
     * Only the answer to this request's own info request (same uuid) completes it: other look-ups
     * may be pending at the same time, and Updated events answer nobody.
     */
    public void onEvent(ParticipantEvent.Found event) {
        // With no uuid set, no server answer is ever accepted, so a find that needs the server
        // never calls back.
        if (uuid == null || !uuid.equals(event.getUuid())) return;
        onFound(event.getParticipant());
    }

    public void onEvent(ParticipantEvent.NotFound event) {
        if (uuid == null || !uuid.equals(event.getUuid())) return;
        onNotFound(new PepperTalkError(new Exception("Participant Not Found")));
    }

}
