/*
 * Resolves a participant id to a group or a user, first from local storage and otherwise by
 * posting an info request on the event bus, then reports the result to callbacks. getParticipant
 * stores its callback in a shared list before it looks anything up. Answers that arrive later as
 * ParticipantEvents go to every stored callback, not only the one that asked. Those events reach
 * this object only after registerBus, and a callback stays in the list until removeCallback is
 * called.
 */
package com.solnevex.peppertalk.ui;

import android.content.Context;

import com.solnevex.peppertalk.Participant;
import com.solnevex.peppertalk.events.BusProvider;
import com.solnevex.peppertalk.events.ParticipantEvent;
import com.solnevex.peppertalk.events.TalkMessageEvent;
import com.solnevex.peppertalk.io.IOUtils;
import com.solnevex.peppertalk.io.TalkData;
import com.solnevex.peppertalk.io.model.TalkGroup;
import com.solnevex.peppertalk.io.model.TalkPayload;
import com.solnevex.peppertalk.io.model.TalkUser;
import com.solnevex.peppertalk.util.Utils;
import com.google.gson.JsonObject;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ParticipantHandler {

    /**
     * The constructor replaces this at once with a copy-on-write list, so callbacks can be added
     * while an event loop reads the list.
     */
    private List<ParticipantCallback> participantCallbacks = Collections.EMPTY_LIST;

    public ParticipantHandler() {
        participantCallbacks = new CopyOnWriteArrayList<>();
    }

    public void registerBus() {
        // The check means registration happens only while not registered, so calling this again
        // does nothing.
        if (!BusProvider.getEventBus().isRegistered(this)) {
            BusProvider.getEventBus().register(this);
        }
    }

    public void unregisterBus() {
        if (BusProvider.getEventBus().isRegistered(this)) {
            BusProvider.getEventBus().unregister(this);
        }
    }

    public boolean isRegistered() {
        return BusProvider.getEventBus().isRegistered(this);
    }

    private void addCallback(ParticipantCallback callback) {
        // A callback already stored is not stored again, so it hears each event once.
        if (callback == null || participantCallbacks.contains(callback)) {
            return;
        }
        participantCallbacks.add(callback);
    }

    public void removeCallback(ParticipantCallback callback) {
        participantCallbacks.remove(callback);
    }

    /**
     * The callback is stored even when the answer is found locally, so it also hears later Found,
     * Updated and NotFound events until it is removed. A local hit answers at once. A miss with a
     * network posts a request and returns without answering. A miss with no network falls through
     * to onParticipantNotFound.
     */
    public void getParticipant(final Context context, String participantId, final ParticipantCallback callback) {
        addCallback(callback);
        TalkData data = new TalkData(context);
        // Group ids are looked up with getGroup and all other ids with getUser.
        if (Utils.isGroupId(participantId)) {
            TalkGroup participant = data.getGroup(participantId);
            if (null != participant) {
                callback.onParticipantFound(participant);
                return;
            } else {
                if (IOUtils.isNetworkAvailable(context)) {
                    getInfo(participantId);
                    return;
                }
            }
        } else {
            TalkUser participant = data.getUser(participantId);
            if (null != participant) {
                callback.onParticipantFound(participant);
                return;
            } else {
                if (IOUtils.isNetworkAvailable(context)) {
                    getInfo(participantId);
                    return;
                }
            }
        }
        callback.onParticipantNotFound();
    }

    /**
     * Builds a request with command info for the id, addressed to and from that same id and
     * stamped with the current time and a fresh UUID. It then posts the request as an outgoing
     * message event. Nothing here waits for a reply.
     */
    private void getInfo(String participantId) {
        TalkPayload talkPayload;
        JsonObject request = new JsonObject();
        request.addProperty("command", "info");
        request.addProperty("id", participantId);
        talkPayload = new TalkPayload.Builder().setTo(participantId).setFrom(participantId)
                .setType("request").setText("Get info for user").
                        setRequest(request).setTimeStamp(IOUtils.getCurrentTimeInMillis())
                .setUuid(IOUtils.getUUID()).build();
        BusProvider.getEventBus().post(new TalkMessageEvent.Outgoing(talkPayload));
    }

    /**
     * Passes the found participant to each stored callback in list order, including callbacks
     * whose own lookup was answered locally.
     */
    public void onEventMainThread(ParticipantEvent.Found event) {
        if (participantCallbacks.size() > 0) {
            for (int i = 0; i < participantCallbacks.size(); i++) {
                ParticipantCallback cb = participantCallbacks.get(i);
                cb.onParticipantFound(event.getParticipant());
            }

        }
    }

    public void onEventMainThread(ParticipantEvent.Updated updated) {
        if (participantCallbacks.size() > 0) {
            for (int i = 0; i < participantCallbacks.size(); i++) {
                ParticipantCallback cb = participantCallbacks.get(i);
                cb.onParticipantUpdated(updated.getParticipant());
            }

        }
    }

    /**
     * Every stored callback hears NotFound, whichever id it asked about.
     */
    public void onEventMainThread(ParticipantEvent.NotFound event) {
        if (participantCallbacks.size() > 0) {
            for (int i = 0; i < participantCallbacks.size(); i++) {
                ParticipantCallback cb = participantCallbacks.get(i);
                cb.onParticipantNotFound();
            }

        }
    }

    /**
     * One instance may get several calls, because a stored callback hears every later event.
     */
    public static interface ParticipantCallback {
        void onParticipantFound(Participant participant);
        void onParticipantUpdated(Participant participant);
        void onParticipantNotFound();
    }
}
