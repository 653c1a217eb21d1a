/*
 * Holds a user as Gson reads it from JSON and fills the Participant interface, which also covers
 * groups. The member and owner parts do nothing for a user: reads return null and writes are
 * ignored. TalkRequest decodes the id in place through setId once a server answer arrives.
 */
package com.solnevex.peppertalk;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a Pepper Talk User. The blocked and muted lists are never null: they start empty and
 * a null list set on them is stored as an empty one.
 */
public class User implements Participant {

    @SerializedName("user_id")
    protected String id;
    @SerializedName("name")
    protected String name;
    @SerializedName("profile_photo")
    protected String imageUrl;
    /**
     * A user made with the no-argument constructor starts with both lists empty.
     */
    @SerializedName("blocked_participants")
    protected List<String> blockedParticipants = new ArrayList<>();
    @SerializedName("muted_participants")
    protected List<String> mutedParticipants = new ArrayList<>();

    /**
     * Gives Gson a constructor to create users with, so the field initialisers above run.
     */
    public User() {
        // no op
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getImageUrl() {
        return imageUrl;
    }

    @Override
    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    /**
     * A user has no members; always null.
     */
    @Override
    public List<String> getMembers() {
        return null;
    }

    @Override
    public void setMembers(List<String> members) {
        // a user has no members
    }

    /**
     * A user has no owner; always null.
     */
    @Override
    public String getOwner() {
        return null;
    }

    @Override
    public void setOwner(String owner) {
        // a user has no owner
    }

    public List<String> getBlockedParticipants() {
        // Returns the stored list itself, so changes made by the caller change the user.
        return blockedParticipants;
    }

    public void setBlockedParticipants(List<String> blockedParticipants) {
        // Null becomes a fresh empty list; a non-null list is kept by reference, not copied.
        this.blockedParticipants = blockedParticipants == null ? new ArrayList<String>() : blockedParticipants;
    }

    public List<String> getMutedParticipants() {
        return mutedParticipants;
    }

    public void setMutedParticipants(List<String> mutedParticipants) {
        this.mutedParticipants = mutedParticipants == null ? new ArrayList<String>() : mutedParticipants;
    }
}
