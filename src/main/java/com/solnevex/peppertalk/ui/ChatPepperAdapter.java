/*
 * Binds a conversation's message rows from a cursor into a RecyclerView, with date section rows
 * supplied by the SectionCursorAdapter base, to which the MESSAGE_DATE column is passed. Each row
 * is rebuilt as a TalkMessage from the cursor columns, called outgoing when its sender equals the
 * registered user id and incoming otherwise, and given a holder with the matching layout. State
 * updates are gathered as the lowest changed position and announced later by notifyItemsUpdated.
 * All methods share one cursor and move it to the row they read, so each read positions it first.
 */
package com.solnevex.peppertalk.ui;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solnevex.peppertalk.Participant;
import com.solnevex.peppertalk.R;
import com.solnevex.peppertalk.User;
import com.solnevex.peppertalk.events.GsonProvider;
import com.solnevex.peppertalk.events.TalkMessageEvent;
import com.solnevex.peppertalk.io.TalkData;
import com.solnevex.peppertalk.io.model.TalkMessage;
import com.solnevex.peppertalk.io.model.TalkUser;
import com.solnevex.peppertalk.ui.holders.ImageHolder;
import com.solnevex.peppertalk.ui.holders.LocationHolder;
import com.solnevex.peppertalk.ui.holders.MessageHolder;
import com.solnevex.peppertalk.ui.holders.SectionHolder;
import com.solnevex.peppertalk.ui.holders.TextHolder;
import com.solnevex.peppertalk.util.Utils;
import com.google.gson.JsonObject;

class ChatPepperAdapter extends SectionCursorAdapter<RecyclerView.ViewHolder> {
    private static String TAG =
            "ChatPepperAdapter.class";
    /**
     * The id decides outgoing versus incoming; the user object is the participant shown on own
     * messages.
     */
    String mRegisteredUserId;
    User mRegisteredUser;
    /**
     * Lowest adapter position with unannounced updates, -1 when none.
     */
    int mUpdatePosition = -1;
    /**
     * Only stored and returned here.
     */
    String mLastMessageUuid;
    TalkData mTalkData;

    /**
     * The ordinals of these constants are the view type ints, so reordering them changes every
     * type value; getType maps an int back and returns OUT_TEXT for any value outside 0 to 9.
     */
    private enum MESSAGE_TYPE {
        IN_TEXT,
        IN_IMAGE,
        IN_LOCATION,
        IN_URL,
        SYSTEM,
        DATE,
        OUT_TEXT,
        OUT_IMAGE,
        OUT_LOCATION,
        OUT_URL;

        public static MESSAGE_TYPE getType(int type) {
            for (MESSAGE_TYPE t : MESSAGE_TYPE.values()) {
                if (t.ordinal() == type) return t;
            }
            return OUT_TEXT;
        }
    }

    ChatPepperAdapter(Context context, Cursor c, String registeredUser) {
        super(context, c, MessageQuery.MESSAGE_DATE);
        mTalkData = new TalkData(context);
        setCurrentUser(registeredUser);
    }

    public void setCurrentUser(String registeredUser) {
        // A null id keeps the previous user; the user object is parsed from the JSON that
        // Utils.getUser returns.
        if (null == registeredUser) return;
        mRegisteredUserId = registeredUser;
        mRegisteredUser = GsonProvider.getGson().fromJson(Utils.getUser(mContext), TalkUser.class);
    }

    @Override
    public void swapCursor(Cursor cursor) {
        super.swapCursor(cursor);
    }

    /**
     * Linear scan comparing the MESSAGE_UUID column with the uuid. It moves the shared cursor, so
     * later reads must reposition it. Returns a cursor position, not an adapter position, or -1
     * when no open cursor has the uuid (an empty cursor included).
     */
    private int getMessagePosition(String uuid) {
        if (!hasOpenCursor() || !mCursor.moveToFirst()) return -1;

        do {
            if (mCursor.getString(MessageQuery.MESSAGE_UUID).equals(uuid)) return mCursor.getPosition();
        } while (mCursor.moveToNext());

        return -1;
    }

    public void notifyItemsUpdated() {
        // Announces from the lowest pending position to the end: with 12 items and pending
        // position 7, items 7 to 11 are notified as a range of 5. The reset comes first, so a
        // second call does nothing until updateState records another row.
        if (mUpdatePosition < 0) return;
        int start = mUpdatePosition;
        mUpdatePosition = -1;
        int diff = getItemCount() - start;
        notifyItemRangeChanged(start, diff);
    }

    public String getLastMessageUuid() {
        return mLastMessageUuid;
    }

    public void setLastMessageUuid(String uuid) {
        mLastMessageUuid = uuid;
    }

    public void updateState(TalkMessageEvent.StateUpdate updates) {
        String uuid = updates.getMessageUuid();
        // Updates without a uuid, or for a message not in the cursor, are dropped; nothing is
        // notified here.
        if (uuid == null) return;
        int position = getMessagePosition(uuid);
        if (position < 0) return;
        // Only the lowest pending row is kept, so one range notification covers every update
        // recorded so far. It is compared as an adapter position, as it is stored.
        position = getCursorPositionInAdapter(position);
        if (mUpdatePosition == -1 || position <= mUpdatePosition) {
            mUpdatePosition = position;
        }

    }

    @Override
    public int getItemViewType(int position) {
        // Section rows get the DATE type regardless of the cursor.
        if (isSection(position)) return MESSAGE_TYPE.DATE.ordinal();

        // Section rows are subtracted so the cursor is placed on the message behind this adapter
        // position.
        position = getCursorPositionWithoutSections(position);
        // If the cursor cannot be positioned the row falls back to the outgoing text type.
        try {
            mCursor.moveToPosition(position);
        } catch (IllegalStateException e) {
            e.printStackTrace();
            return MESSAGE_TYPE.OUT_TEXT.ordinal();
        }
        TalkMessage message = null;

        // Any failure while building the message, such as bad JSON in the data column, leaves
        // message null and gives the outgoing text type.
        try {
            message = getMessage(mCursor);
        } catch (Exception e) {
        }

        if (message == null) return MESSAGE_TYPE.OUT_TEXT.ordinal();
        String from = message.getFrom();
        TalkMessage.MESSAGE_TYPE type = message.getMessageType();

        // Plugin messages use the outgoing text layout in both directions; types not listed fall
        // back to text in their own direction.
        if (from.equals(mRegisteredUserId)) {
            switch (type) {
                case TEXT:
                    return MESSAGE_TYPE.OUT_TEXT.ordinal();
                case LOCATION:
                    return MESSAGE_TYPE.OUT_LOCATION.ordinal();
                case IMAGE:
                    return MESSAGE_TYPE.OUT_IMAGE.ordinal();
                case PLUGIN:
                default:
                    return MESSAGE_TYPE.OUT_TEXT.ordinal();
            }

        } else {

            switch (type) {
                case TEXT:
                    return MESSAGE_TYPE.IN_TEXT.ordinal();
                case LOCATION:
                    return MESSAGE_TYPE.IN_LOCATION.ordinal();
                case IMAGE:
                    return MESSAGE_TYPE.IN_IMAGE.ordinal();
                case PLUGIN:
                    return MESSAGE_TYPE.OUT_TEXT.ordinal();
                default:
                    return MESSAGE_TYPE.IN_TEXT.ordinal();
            }

        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {

        // IN_URL, OUT_URL, SYSTEM and unknown values all reach the default and get the outgoing
        // text layout.
        MESSAGE_TYPE msgType = MESSAGE_TYPE.getType(type);
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view;
        switch (msgType) {
            case DATE:
                view = inflater.inflate(R.layout.pt_item_message_section, parent, false);
                return new SectionHolder(view);
            case IN_TEXT:
                view = inflater.inflate(R.layout.pt_item_message_text_in, parent, false);
                return new TextHolder(view, mRegisteredUserId);
            case OUT_TEXT:
                view = inflater.inflate(R.layout.pt_item_message_text_out, parent, false);
                return new TextHolder(view, mRegisteredUserId);
            case IN_LOCATION:
                view = inflater.inflate(R.layout.pt_item_message_loc_in, parent, false);
                return new LocationHolder(view, mRegisteredUserId);
            case OUT_LOCATION:
                view = inflater.inflate(R.layout.pt_item_message_loc_out, parent, false);
                return new LocationHolder(view, mRegisteredUserId);
            case IN_IMAGE:
                view = inflater.inflate(R.layout.pt_item_message_image_in, parent, false);
                return new ImageHolder(view, mRegisteredUserId);
            case OUT_IMAGE:
                view = inflater.inflate(R.layout.pt_item_message_image_out, parent, false);
                return new ImageHolder(view, mRegisteredUserId);
            default:
                view = inflater.inflate(R.layout.pt_item_message_text_out, parent, false);
                return new TextHolder(view, mRegisteredUserId);

        }
    }


    /**
     * Message rows position the cursor before binding, and getParticipant reads the sender's name
     * and image from that same row, so nothing may move the cursor in between. An
     * IllegalStateException is only logged and leaves the holder as it was.
     */
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        try {

            if (isSection(position)) {
                String date = getSectionAtPosition(position);
                // A holder of another kind is left unbound.
                if (holder instanceof SectionHolder) {
                    ((SectionHolder) holder).loadDate(date);
                }
            } else {
                int dataPosition = getCursorPositionWithoutSections(position);
                mCursor.moveToPosition(dataPosition);
                if (holder instanceof MessageHolder) {
                    TalkMessage msg = getMessage(mCursor);
                    if (msg != null) {
                        Participant participant = getParticipant(msg.getFrom());
                        MessageHolder messageHolder = (MessageHolder) holder;
                        messageHolder.loadMessage(msg, participant);
                    }
                }
            }

        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }


    public TalkMessage getMessage(Cursor c) {
        // Returns null when no cursor is open; otherwise reads the current row of c.
        if(!hasOpenCursor()) return null;
        String data = c.getString(MessageQuery.MESSAGE_DATA);
        JsonObject dataObject = null;
        // A missing data column or the literal text "null" leaves the message without a data
        // object instead of parsing it.
        if (data != null && !data.equals("null")) {
            dataObject = GsonProvider.getGson().fromJson(data, JsonObject.class);
        }
        TalkMessage message = new TalkMessage.Builder()
                .setUuid(c.getString(MessageQuery.MESSAGE_UUID))
                .setFrom(c.getString(MessageQuery.MESSAGE_FROM))
                .setTo(c.getString(MessageQuery.MESSAGE_TO))
                .setText(c.getString(MessageQuery.MESSAGE_TEXT))
                .setSnapShot(c.getString(MessageQuery.MESSAGE_SNAPSHOT))
                .setData(dataObject)
                .setDeliveredTo(c.getString(MessageQuery.MESSAGE_DELIVERED_TO))
                .setReadBy(c.getString(MessageQuery.MESSAGE_READ_BY))
                .setState(c.getInt(MessageQuery.MESSAGE_STATE))
                .setTopicId(c.getString(MessageQuery.MESSAGE_TOPIC_ID))
                .setTimeStamp(c.getString(MessageQuery.MESSAGE_TIMESTAMP))
                .setDate(c.getString(MessageQuery.MESSAGE_DATE))
                .setType(c.getString(MessageQuery.MESSAGE_TYPE))
                .build();
        return message;
    }

    /**
     * Other users are built from the USER_NAME and USER_IMAGE columns of mCursor's current row, so
     * the cursor must sit on that message, as it does during binding.
     */
    public Participant getParticipant(String userId) {
        Participant participant;
        // Own messages reuse the registered user from setCurrentUser; anyone else gets a new
        // TalkUser on each call.
        if (userId.equals(mRegisteredUserId)) {
            participant = mRegisteredUser;
        } else {
            participant = new TalkUser();
            participant.setId(userId);
            participant.setName(mCursor.getString(MessageQuery.USER_NAME));
            participant.setImageUrl(mCursor.getString(MessageQuery.USER_IMAGE));
        }
        return participant;
    }
}
