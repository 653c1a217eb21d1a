/*
 * Declares participant operations: looking up a user or a group by id, and blocking, muting,
 * unblocking or unmuting one participant or an array of them. Every result goes to a callback
 * instead of being returned. Ids are marked @NonNull; callbacks carry no annotation.
 */
package com.solnevex.peppertalk;

import android.support.annotation.NonNull;

interface IParticipants {

    public void getUser(@NonNull String userId, UserCallback callback);

    public void getGroup(@NonNull String groupId, GroupCallback callback);

    public void blockParticipant(@NonNull String participantId, UserCallback callback);

    /**
     * The array versions report through a single UserCallback, the same type the single-id
     * versions use.
     */
    public void blockParticipants(@NonNull String[] participantIds, UserCallback callback);

    public void muteParticipant(@NonNull String participantId, UserCallback callback);

    public void muteParticipants(@NonNull String[] participantIds, UserCallback callback);

    public void unblockParticipant(@NonNull String participantId, UserCallback callback);

    public void unblockParticipants(@NonNull String[] participantIds, UserCallback callback);

    public void unMuteParticipant(@NonNull String participantId, UserCallback callback);

    public void unMuteParticipants(@NonNull String[] participantIds, UserCallback callback);

}
