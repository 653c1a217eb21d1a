package com.solnevex.peppertalk;

import android.content.Context;

import com.solnevex.peppertalk.io.IOUtils;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Represents a Pepper Talk Group
 */
public class Group implements Participant {

    @SerializedName("group_id")
    protected String id;
    @SerializedName("name")
    protected String name;
    /**
     * The default is an immutable empty list, so members are replaced through setMembers() rather
     * than added to in place.
     */
    @SerializedName("members")
    protected List<String> members = Collections.EMPTY_LIST;
    @SerializedName("owner")
    protected String owner;
    @SerializedName("profile_photo")
    protected String imageUrl;
    @SerializedName("public")
    protected boolean isPublic;
    @SerializedName("open")
    protected boolean isOpen;
    /**
     * The stored type can be overridden when read, because getType() re-derives it from isPublic
     * and isOpen.
     */
    protected GROUP_TYPE type = GROUP_TYPE.CLOSED;

    /**
     * getType() and setType() exchange these numeric values; CLOSED (0) is the fallback.
     */
    enum GROUP_TYPE {
        PUBLIC(1), OPEN(2), CLOSED(0);
        int value;

        GROUP_TYPE(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }
    }

    /**
     * Constructor
     */
    public Group() {
        // no op
    }


    /**
     * @return Group id
     */
    @Override
    public String getId() {
        return id;
    }

    /**
     * Set the group id
     *
     * @param id id of the group
     */
    @Override
    public void setId(String id) {
        this.id = id;
    }

    /**
     * @return Group name
     */
    @Override
    public String getName() {
        return name;
    }

    /**
     * Set the group name
     *
     * @param name name of the group
     */
    @Override
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns a list of strings that contains member ids of the group.
     *
     * @return List of Group members
     */
    @Override
    public List<String> getMembers() {
        return members;
    }

    /**
     * Set the members of this group
     *
     * @param members List of members to the group
     */
    @Override
    public void setMembers(List<String> members) {
        this.members = members;
    }

    /**
     * Returns User object for all the participant ids present in the group: onSuccess gets one
     * User per member, in member order, once every member is found; each member that is not found
     * gives its own onFail instead, and then there is no onSuccess.
     *
     * @param context  Context
     * @param callback User Callback
     */
    public void getMembersAsUsers(final Context context, final TalkCallback<List<User>> callback) {
        if (callback == null) {
            return;
        }
        // The main-thread flag is set before any result is produced, including the early failure
        // below.
        callback.setFlagForMainThread();
        // Null or empty members fail at once and no lookups are started.
        if (this.members == null || this.members.size() == 0) {
            callback.onFail(new PepperTalkError(new NullPointerException("No members in this group")));
            return;
        }
        // One request per member: a request holds one uuid and one callback, and look-ups that
        // wait for the server are answered later, in any order, some from local data at once.
        final List<String> ids = new ArrayList<>(members);
        final User[] found = new User[ids.size()];
        final AtomicInteger remaining = new AtomicInteger(ids.size());
        for (int i = 0; i < ids.size(); i++) {
            final String memberId = ids.get(i);
            final int index = i;
            new ParticipantRequest(context.getApplicationContext()).uuid(IOUtils.getUUID()).callback(new UserCallback() {
                @Override
                public void onSuccess(User user) {
                    found[index] = user;
                    if (remaining.decrementAndGet() == 0) {
                        callback.onPreSuccess(new ArrayList<>(Arrays.asList(found)));
                    }
                }

                @Override
                public void onFail(PepperTalkError error) {
                    // Each failed lookup produces its own failure naming that member id.
                    callback.onPreFail(new PepperTalkError(new IllegalArgumentException("User with Id " + memberId + " is not available")));
                }
            }).find(memberId);
        }

    }

    /**
     * @return user id of the owner
     */
    @Override
    public String getOwner() {
        return owner;
    }

    /**
     * Set the owner of the group
     *
     * @param owner user id of the owner
     */
    @Override
    public void setOwner(String owner) {
        this.owner = owner;
    }

    /**
     * Returns the image url of the profile photo of the group
     *
     * @return image url of the group profile photo
     */
    @Override
    public String getImageUrl() {
        return imageUrl;
    }

    /**
     * Set the image url of the group
     *
     * @param imageUrl url of the image of the group
     */
    @Override
    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }


    public boolean isPublic() {
        return isPublic;
    }

    public void setPublic(boolean isPublic) {
        this.isPublic = isPublic;
        if (isPublic) {
            this.type = GROUP_TYPE.PUBLIC;
        }
    }

    public boolean isOpen() {
        return isOpen;
    }

    public void setOpen(boolean isOpen) {
        this.isOpen = isOpen;
        if (isOpen) {
            this.type = GROUP_TYPE.OPEN;
        }
    }


    /**
     * Closed depends only on the two flags, not on the stored type.
     */
    public boolean isClosed() {
        return (!this.isPublic && !this.isOpen);
    }

    /**
     * An unknown value falls back to CLOSED, e.g. setType(5) leaves the type CLOSED.
     */
    public void setType(int type) {
        this.type = GROUP_TYPE.CLOSED;
        for (GROUP_TYPE t : GROUP_TYPE.values()) {
            if (t.getValue() == type) {
                this.type = t;
                break;
            }
        }
    }

    public int getType() {
        // Public takes precedence over open. When neither flag is set, the stored type is
        // returned, which setType() may have changed.
        if (isPublic) {
            this.type = GROUP_TYPE.PUBLIC;
        } else if (isOpen) {
            this.type = GROUP_TYPE.OPEN;
        }
        return type.getValue();
    }

    @Override
    public String toString() {
        return this.id + " " + this.name + " " + this.imageUrl + " " + this.owner + " num of members " + (this.members == null ? 0 : this.members.size());
    }

    // ------------
    // Deprecated Methods start
    // ------------

    /**
     * @return Participant Id
     * @deprecated use getId().
     */
    @Deprecated
    public String getParticipantId() {
        return getId();
    }


    /**
     * @return Participant Name
     * @deprecated use getName().
     */
    @Deprecated
    public String getParticipantName() {
        return getName();
    }

    /**
     * @return Participant image url
     * @deprecated use getImageUrl().
     */
    @Deprecated
    public String getParticipantImage() {
        return getImageUrl();
    }


    /**
     * @return Participant members if the participant is of type Group.
     * @deprecated use getMembers().
     */
    @Deprecated
    public List<String> getParticipantMembers() {
        return getMembers();
    }

    /**
     * @return Participant owner if the participant is of type Group.
     * @deprecated use getOwner().
     */
    @Deprecated
    public String getParticipantOwner() {
        return getOwner();
    }

    /**
     * Set Participant Id
     *
     * @param id The participant id
     */
    @Deprecated
    public void setParticipantId(String id) {
        this.id = id;
    }

    /**
     * Set Participant Name
     *
     * @param name the participant name
     */
    @Deprecated
    public void setParticipantName(String name) {
        this.name = name;
    }

    /**
     * Set the image url of the participant
     *
     * @param image image url of the participant
     */
    @Deprecated
    public void setParticipantImage(String image) {
        this.imageUrl = image;
    }

    /**
     * Set the member ids of the participant if the participant is of type Group
     *
     * @param members List of participant ids
     */
    @Deprecated
    public void setParticipantMembers(List<String> members) {
        this.members = members;
    }

    /**
     * Set the owner of the group
     *
     * @param owner id of the participant who owns the group
     */
    @Deprecated
    public void setParticipantOwner(String owner) {
        this.owner = owner;
    }

    // ------------
    // Deprecated Methods end
    // ------------
}
