/*
 * Models a stored chat message as Gson reads and writes it, plus a Builder for messages made
 * locally. State is kept as a plain int so it stores and serializes as a number, and MESSAGE_STATE
 * gives it meaning. The type is never stored: it is worked out from which key data holds, and
 * images and locations are parsed from data again on each call. Besides the keys shared with
 * payloads, a message keeps local fields such as participant, snapshot, delivered_to and read_by.
 */
package com.solnevex.peppertalk.io.model;

import com.solnevex.peppertalk.events.GsonProvider;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * A stored chat message. Its JSON shares the keys uuid, from, to, text, data, timestamp, type and
 * topic_id with {@link TalkPayload}, so a message's JSON can be read back as the payload to send.
 * Images and locations travel in data, under "images" and "locations".
 */
public class TalkMessage {

    /**
     * States only move forward by value. FAILED sits below ACKNOWLEDGED and above IN_PROCESS, so
     * "state <= FAILED" selects what has not reached the server and "state <= DELIVERED" what has
     * not been read.
     */
    public enum MESSAGE_STATE {
        /**
         * state holds these numbers, not the ordinals: reordering the constants keeps stored
         * values meaning the same, but renumbering one does not.
         */
        IN_PROCESS(0), FAILED(1), ACKNOWLEDGED(2), DELIVERED(3), READ(4);

        int value;

        MESSAGE_STATE(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * An unknown value reads as IN_PROCESS.
         */
        public static MESSAGE_STATE getState(int value) {
            // Example: getState(3) gives DELIVERED, and getState(9) gives IN_PROCESS.
            for (MESSAGE_STATE state : values()) {
                if (state.value == value) return state;
            }
            return IN_PROCESS;
        }
    }

    /**
     * What the message carries, read from its data.
     */
    public enum MESSAGE_TYPE {
        /**
         * The order is part of the contract: TalkRequest passes the ordinal to MessageListener, so
         * reordering changes the numbers listeners receive.
         */
        TEXT, IMAGE, LOCATION, PLUGIN
    }

    @SerializedName("uuid")
    private String uuid;
    @SerializedName("from")
    private String from;
    @SerializedName("to")
    private String to;
    @SerializedName("text")
    private String text;
    @SerializedName("data")
    private JsonObject data;
    @SerializedName("timestamp")
    private String timestamp;
    @SerializedName("type")
    private String type;
    @SerializedName("topic_id")
    private String topicId;
    /**
     * The raw number; getMessageState maps it to the enum.
     */
    @SerializedName("state")
    private int state;
    @SerializedName("participant")
    private String participant;
    @SerializedName("delivered_to")
    private String deliveredTo;
    @SerializedName("read_by")
    private String readBy;
    @SerializedName("snapshot")
    private String snapShot;
    @SerializedName("system")
    private String system;
    @SerializedName("date")
    private String date;

    public String getUuid() {
        return uuid;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    public String getText() {
        return text;
    }

    public JsonObject getData() {
        return data;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getType() {
        return type;
    }

    public String getTopicId() {
        return topicId;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public MESSAGE_STATE getMessageState() {
        return MESSAGE_STATE.getState(state);
    }

    public String getParticipant() {
        return participant;
    }

    public void setParticipant(String participant) {
        this.participant = participant;
    }

    public String getDeliveredTo() {
        return deliveredTo;
    }

    public String getReadBy() {
        return readBy;
    }

    public String getSnapShot() {
        return snapShot;
    }

    public void setSnapShot(String snapShot) {
        this.snapShot = snapShot;
    }

    public String getSystem() {
        return system;
    }

    public MESSAGE_TYPE getMessageType() {
        // The order of checks settles data holding several keys: images wins over locations, which
        // wins over plugin. Missing data, or data with none of these keys, counts as TEXT.
        if (data != null) {
            if (data.has("images")) return MESSAGE_TYPE.IMAGE;
            if (data.has("locations")) return MESSAGE_TYPE.LOCATION;
            if (data.has("plugin")) return MESSAGE_TYPE.PLUGIN;
        }
        return MESSAGE_TYPE.TEXT;
    }

    /**
     * The locations in data; empty, never null, when there are none.
     */
    public List<Location> getLocations() {
        List<Location> locations = new ArrayList<>();
        // A locations key that is not an array gives an empty list rather than an error.
        if (data != null && data.has("locations") && data.get("locations").isJsonArray()) {
            for (JsonElement element : data.getAsJsonArray("locations")) {
                // Each element is parsed again on every call into a new list, so changing the list
                // does not change data.
                locations.add(GsonProvider.getGson().fromJson(element, Location.class));
            }
        }
        return locations;
    }

    /**
     * The images in data; empty, never null, when there are none.
     */
    public List<Image> getImages() {
        List<Image> images = new ArrayList<>();
        if (data != null && data.has("images") && data.get("images").isJsonArray()) {
            for (JsonElement element : data.getAsJsonArray("images")) {
                images.add(GsonProvider.getGson().fromJson(element, Image.class));
            }
        }
        return images;
    }

    /**
     * A shared place: its name, Google place id, coordinates and a static map picture.
     */
    public static class Location {
        @SerializedName("name")
        private String name;
        @SerializedName("place_id")
        private String googlePlacesID;
        @SerializedName("lat")
        private double lat;
        @SerializedName("lng")
        private double lng;
        @SerializedName("map_thumbnail")
        private String mapThumbnail;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setGooglePlacesID(String googlePlacesID) {
            this.googlePlacesID = googlePlacesID;
        }

        public double getLat() {
            return lat;
        }

        public void setLat(double lat) {
            this.lat = lat;
        }

        public double getLng() {
            return lng;
        }

        public void setLng(double lng) {
            this.lng = lng;
        }

        public String getMapThumbnail() {
            return mapThumbnail;
        }

        public void setMapThumbnail(String mapThumbnail) {
            this.mapThumbnail = mapThumbnail;
        }

        /**
         * Serializes with the same Gson and keys that getLocations reads, so the element can go
         * back into data.
         */
        public JsonElement getJsonElement() {
            return GsonProvider.getGson().toJsonTree(this);
        }
    }

    /**
     * A shared image: a URL once uploaded, a local file path before that.
     */
    public static class Image {
        @SerializedName("img_src")
        private String imgSrc;

        public String getImgSrc() {
            return imgSrc;
        }

        public void setImgSrc(String imgSrc) {
            this.imgSrc = imgSrc;
        }

        public JsonElement getAsJsonElement() {
            return GsonProvider.getGson().toJsonTree(this);
        }
    }

    public static class Builder {
        /**
         * The builder fills one instance and build returns that instance, not a copy, so any
         * setter called after build still changes the message already returned.
         */
        private final TalkMessage message = new TalkMessage();

        public Builder setUuid(String uuid) {
            message.uuid = uuid;
            return this;
        }

        public Builder setFrom(String from) {
            message.from = from;
            return this;
        }

        public Builder setTo(String to) {
            message.to = to;
            return this;
        }

        public Builder setText(String text) {
            message.text = text;
            return this;
        }

        public Builder setData(JsonObject data) {
            message.data = data;
            return this;
        }

        /**
         * A String here, while Message carries its timestamp as a long.
         */
        public Builder setTimeStamp(String timestamp) {
            message.timestamp = timestamp;
            return this;
        }

        public Builder setType(String type) {
            message.type = type;
            return this;
        }

        public Builder setTopicId(String topicId) {
            message.topicId = topicId;
            return this;
        }

        public Builder setState(int state) {
            message.state = state;
            return this;
        }

        /**
         * Stores the enum's value, so READ stores 4.
         */
        public Builder setState(MESSAGE_STATE state) {
            message.state = state.getValue();
            return this;
        }

        public Builder setDeliveredTo(String deliveredTo) {
            message.deliveredTo = deliveredTo;
            return this;
        }

        public Builder setReadBy(String readBy) {
            message.readBy = readBy;
            return this;
        }

        public Builder setSnapShot(String snapShot) {
            message.snapShot = snapShot;
            return this;
        }

        public Builder setDate(String date) {
            message.date = date;
            return this;
        }

        public TalkMessage build() {
            return message;
        }
    }
}
