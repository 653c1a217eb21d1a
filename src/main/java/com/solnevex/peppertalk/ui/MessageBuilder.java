/*
 * Collects the fields of an outgoing text message and, in send, turns them into a stored message
 * and a payload. send checks the message uuid, the recipient and the text, and fills in a default
 * topic. It saves a topic row and an in-process message through TalkData, then returns a
 * TalkPayload parsed from the message's JSON. A payload for the default topic goes out without a
 * topic id or title.
 */
package com.solnevex.peppertalk.ui;

import android.content.Context;
import android.text.TextUtils;

import com.solnevex.peppertalk.events.GsonProvider;
import com.solnevex.peppertalk.io.IOUtils;
import com.solnevex.peppertalk.io.TalkData;
import com.solnevex.peppertalk.io.model.TalkMessage;
import com.solnevex.peppertalk.io.model.TalkPayload;
import com.solnevex.peppertalk.io.model.TalkTopic;
import com.google.gson.JsonObject;

/**
 * Builder class for building {@link TalkPayload}
 */
public class MessageBuilder {
    String to;
    String from;
    String uuid;
    String text;
    String topicId;
    String topicTitle;
    JsonObject data;
    Context context;

    public MessageBuilder(Context context) {
        this.context = context;
    }

    public MessageBuilder text(String text) {
        this.text = text;
        return this;
    }

    public MessageBuilder uuid(String uuid) {
        this.uuid = uuid;
        return this;
    }

    public MessageBuilder to(String to) {
        this.to = to;
        return this;
    }

    public MessageBuilder from(String from) {
        this.from = from;
        return this;
    }

    public MessageBuilder topicId(String topicId) {
        this.topicId = topicId;
        return this;
    }

    public MessageBuilder topicTitle(String topicTitle) {
        this.topicTitle = topicTitle;
        return this;
    }

    public MessageBuilder data(JsonObject data) {
        this.data = data;
        return this;
    }

    public TalkPayload send() {
        // uuid, to and a non-empty text are required; if any is missing, a NullPointerException is
        // thrown before anything is stored.
        if (uuid == null) {
            throw new NullPointerException("User to cannot be null");
        }
        if (to == null) {
            throw new NullPointerException("User to cannot be null");
        }
        if (text == null || TextUtils.isEmpty(text)) {
            throw new NullPointerException("Text is empty or null");
        }

        // Without a topic, the recipient's hash becomes the topic id, e.g. to set to u1 gives
        // getHash of u1, which the final check then strips from the payload; a missing title
        // becomes empty.
        if (topicId == null) {
            topicId = IOUtils.getHash(to);
        }
        if (topicTitle == null) {
            topicTitle = "";
        }

        TalkData talkData = new TalkData(context);
        // The message is marked as text, in process and delivered to the recipient, with the
        // current time as its timestamp.
        TalkMessage message = new TalkMessage.Builder()
                .setTo(to)
                .setText(text)
                .setFrom(from)
                .setUuid(uuid)
                .setTimeStamp(IOUtils.getCurrentTimeInMillisAsString())
                .setData(data)
                .setTopicId(topicId)
                .setType("text")
                .setState(TalkMessage.MESSAGE_STATE.IN_PROCESS)
                .setDeliveredTo(to)
                .build();

        // The JSON is taken before the snapshot is set to empty, so only the stored message
        // carries the empty snapshot.
        String json = GsonProvider.getGson().toJson(message);
        message.setSnapShot("");

        //Updates Topic table
        TalkTopic talkTopic = new TalkTopic();
        talkTopic.setId(topicId);
        talkTopic.setTitle(topicTitle);
        talkTopic.setUnRead(0);
        // The topic row points at this message as its latest and starts with no unread messages.
        talkTopic.setLastMessageId(message.getUuid());
        talkTopic.setTimestamp(IOUtils.getCurrentTimeInMillisAsString());
        talkData.addOrUpdateTopic(talkTopic);

        //save to db
        talkData.addOrUpdateMessage(message);

        // The payload is parsed from the message JSON, so it gets whichever fields the two types
        // share by name.
        TalkPayload payload = GsonProvider.getGson().fromJson(json, TalkPayload.class);
        payload.setTopicTitle(topicTitle);
        // An explicit topic id that equals the recipient's hash is stripped the same way as the
        // default one.
        if (IOUtils.getHash(to).equals(topicId)) {
            payload.setTopicId(null);
            payload.setTopicTitle(null);
        }

        return payload;
    }
}
