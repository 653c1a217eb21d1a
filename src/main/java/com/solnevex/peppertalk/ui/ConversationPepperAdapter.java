/*
 * Turns rows of a joined conversations cursor into RecyclerView rows, with a header row for each
 * section and a conversation row for every other position. For a conversation position, the
 * adapter moves the cursor to the matching row and copies its columns into a TalkConversation,
 * which holds a user or group participant and a topic. It hands that conversation to a holder,
 * which fills in the name, avatar, last-message preview, time and unread count. The last message
 * is looked up by id through TalkData rather than read from the cursor. A tap on a row reaches the
 * listener given to setOnConversationSelectedListener, if one is set.
 */
package com.solnevex.peppertalk.ui;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.solnevex.peppertalk.Conversation;
import com.solnevex.peppertalk.Participant;
import com.solnevex.peppertalk.R;
import com.solnevex.peppertalk.Topic;
import com.solnevex.peppertalk.events.GsonProvider;
import com.solnevex.peppertalk.io.TalkData;
import com.solnevex.peppertalk.io.model.TalkConversation;
import com.solnevex.peppertalk.io.model.TalkGroup;
import com.solnevex.peppertalk.io.model.TalkMessage;
import com.solnevex.peppertalk.io.model.TalkUser;
import com.solnevex.peppertalk.util.Utils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.squareup.picasso.Picasso;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Adapter that renders a list of conversations
 */
class ConversationPepperAdapter extends SectionCursorAdapter<RecyclerView.ViewHolder> {
    /**
     * Receives the conversation of a tapped row; while it is null, taps do nothing.
     */
    private OnConversationSelectedListener mConversationSelectedListener;
    /**
     * Used by each bound row to fetch its last message by id.
     */
    TalkData mTalkData;

    /**
     * The ordinals of these constants are the view type ids; getItemViewType produces only SECTION
     * and PARTICIPANT.
     */
    enum CONVERSATION_VIEW_TYPE {
        SECTION,
        PARTICIPANT,
        TOPIC
    }

    ConversationPepperAdapter(Context context, Cursor cursor) {
        // The third argument is the column index of the topic title, passed to the section base;
        // the fragment builds the adapter with a null cursor and supplies rows later through
        // swapCursor.
        super(context, cursor, ConversationQuery.TOPIC_TITLE);
        this.mTalkData = new TalkData(context);
    }

    @Override
    public void swapCursor(Cursor cursor) {
        // The base swap runs first so the refresh sees the new rows; any exception from the
        // refresh is printed and not rethrown.
        super.swapCursor(cursor);
        try {
            notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setOnConversationSelectedListener(OnConversationSelectedListener listener) {
        this.mConversationSelectedListener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        // Header positions come from the section base; every other position is drawn as a
        // conversation, whether its participant is a user or a group.
        if (isSection(position)) {
            return CONVERSATION_VIEW_TYPE.SECTION.ordinal();
        }
        return CONVERSATION_VIEW_TYPE.PARTICIPANT.ordinal();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == CONVERSATION_VIEW_TYPE.PARTICIPANT.ordinal()) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.pt_item_conversation, parent, false);
            return new ConversationHolder(itemView);
        } else if (viewType == CONVERSATION_VIEW_TYPE.SECTION.ordinal()) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.pt_item_conversation_section, parent, false);
            return new ConversationSectionHolder(itemView);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // A null holder is skipped so nothing is bound to it.
        if (holder == null) {
            return;
        }
        // A conversation row needs both a non-header position and the matching holder type; a
        // header position gets its section text instead.
        if (!isSection(position) && (holder instanceof ConversationHolder)) {
            // List positions count header rows, so the position is converted to a cursor row
            // before that row is read.
            int cursorPosition = getCursorPositionWithoutSections(position);
            TalkConversation conversation = getConversation(cursorPosition);
            ((ConversationHolder) holder).loadConversation(conversation);
        } else if (holder instanceof ConversationSectionHolder) {
            String section = getSectionAtPosition(position);
            ((ConversationSectionHolder) holder).loadSection(section);
        }
    }

    /**
     * Builds {@link com.solnevex.peppertalk.Conversation} at a given cursor position
     */
    private TalkConversation getConversation(int position) {
        // Every read below, including those in the two helpers, uses the row this move selects, so
        // the move must come first; its boolean result is not checked.
        mCursor.moveToPosition(position);
        TalkConversation conversation = new TalkConversation();
        // The conversation's user id is also the participant id, and it decides below whether the
        // participant is a user or a group.
        String id = mCursor.getString(ConversationQuery.CONV_USER_ID);
        conversation.setUserId(id);
        String topicId = mCursor.getString(ConversationQuery.CONV_TOPIC_ID);
        conversation.setTopicId(topicId);
        conversation.setLastMessageId(mCursor.getString(ConversationQuery.CONV_LAST_MESSAGE_ID));
        conversation.setUnRead(mCursor.getInt(ConversationQuery.CONV_UN_READ));
        conversation.setTimestamp(mCursor.getString(ConversationQuery.CONV_TIMESTAMP));
        conversation.setParticipant(getParticipantForConversation(id, mCursor));
        conversation.setTopic(getTopicForConversation(mCursor));
        return conversation;
    }

    /**
     * Builds {@link com.solnevex.peppertalk.Participant}
     */
    private Participant getParticipantForConversation(String id, Cursor cursor) {

        Participant participant;
        // Group rows read name, owner, image and members from the group_* columns; user rows read
        // the user_* columns, and the other set is ignored.
        if (Utils.isGroupId(id)) {
            participant = new TalkGroup();
            participant.setId(id);
            participant.setName(cursor.getString(ConversationQuery.GROUP_NAME));
            ((TalkGroup) participant).setOwner(cursor.getString(ConversationQuery.GROUP_OWNER));
            participant.setImageUrl(cursor.getString(ConversationQuery.GROUP_IMAGE));

            // Members are stored as a JSON array of strings, so ["a","b"] becomes a list of two
            // ids; a null column gives a null list, and text that is not such an array makes Gson
            // throw.
            String members = cursor.getString(ConversationQuery.GROUP_MEMBERS);
            Gson gson = GsonProvider.getGson();
            // The anonymous TypeToken subclass keeps the generic List<String> type, which a plain
            // class literal would lose.
            Type listType = new TypeToken<List<String>>() {
            }.getType();
            List<String> memberList = gson.fromJson(members, listType);
            ((TalkGroup) participant).setMembers(memberList);
        } else {
            participant = new TalkUser();
            participant.setId(id);
            participant.setName(cursor.getString(ConversationQuery.USER_NAME));
            participant.setImageUrl(cursor.getString(ConversationQuery.USER_IMAGE));
        }

        return participant;
    }

    /**
     * Builds {@link com.solnevex.peppertalk.Topic}
     */
    private Topic getTopicForConversation(Cursor cursor) {
        // Reads the topic_* columns of the current row, which the caller has already positioned.
        Topic topic = new Topic();
        topic.setId(cursor.getString(ConversationQuery.TOPIC_ID));
        topic.setTitle(cursor.getString(ConversationQuery.TOPIC_TITLE));
        topic.setUnRead(cursor.getInt(ConversationQuery.TOPIC_UNREAD));
        topic.setTimestamp(cursor.getString(ConversationQuery.TOPIC_TIMESTAMP));
        topic.setLastMessageId(cursor.getString(ConversationQuery.TOPIC_LAST_MESSAGE_ID));
        return topic;
    }

    /**
     * Holds the view for section
     */
    class ConversationSectionHolder extends RecyclerView.ViewHolder {
        final TextView textSection;

        public ConversationSectionHolder(View itemView) {
            super(itemView);
            textSection = (TextView) itemView.findViewById(R.id.pt_textView_title);
        }

        public void loadSection(String section) {
            textSection.setText(section);
        }

    }

    /**
     * Holds the views for conversation
     */
    class ConversationHolder extends RecyclerView.ViewHolder {
        final ImageView imageUser;
        final TextView textUser;
        final TextView textLastMessage;
        final TextView textLastSeen;
        final TextView textCount;
        /**
         * Twelve-hour clock with a marker, so 14:05 formats as 02:05 PM; English fixes the marker
         * words whatever the device language is.
         */
        final String DATE_FORMAT = "hh:mm a";
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(DATE_FORMAT, Locale.ENGLISH);

        public ConversationHolder(View itemView) {
            super(itemView);
            imageUser = (ImageView) itemView.findViewById(R.id.pt_imageView_user);
            textUser = (TextView) itemView.findViewById(R.id.pt_textView_user_name);
            textLastMessage = (TextView) itemView.findViewById(R.id.pt_textView_last_message);
            textLastSeen = (TextView) itemView.findViewById(R.id.pt_textView_last_seen);
            textCount = (TextView) itemView.findViewById(R.id.pt_textView_count);
        }

        public void loadConversation(TalkConversation conversation) {

            // A new listener is set on each bind, so a recycled row reports the conversation it
            // now shows.
            itemView.setOnClickListener(new ConversationClick(conversation));

            Participant participant = conversation.getParticipant();
            if (null != participant) {
                String image = participant.getImageUrl();
                // The literal string undefined is treated like a missing URL and gets the default
                // avatar.
                if (null != image && !image.equals("undefined")) {
                    Uri uri = Uri.parse(image);
                    // The image is scaled to fit inside 150 by 150 pixels, and the same default
                    // avatar shows while it loads and if the load fails.
                    Picasso.with(mContext)
                            .load(uri)
                            .resize(150, 150)
                            .noFade()
                            .centerInside()
                            .placeholder(R.drawable.pt_male_large)
                            .error(R.drawable.pt_male_large)
                            .into(imageUser);
                } else {
                    imageUser.setImageResource(R.drawable.pt_male_large);
                }
            } else {
                // A row without a participant also shows the default avatar.
                imageUser.setImageResource(R.drawable.pt_male_large);
            }

            String name = Utils.getParticipantName(participant);

            // Cleared first, so a recycled row with no readable last message, or one of another
            // type, does not keep the text and icon of the conversation it showed before.
            textLastMessage.setText(null);
            textLastMessage.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            if (null != conversation.getLastMessageId()) {
                // A message that TalkData cannot find leaves the cleared preview empty.
                TalkMessage message = mTalkData.getMessage(conversation.getLastMessageId());
                if (null != message) {
                    TalkMessage.MESSAGE_TYPE type = message.getMessageType();
                    Drawable drawable = null;
                    // Text messages show their own text with no icon, location and image messages
                    // show a fixed label with a matching icon, and any other type leaves the
                    // preview empty.
                    switch (type) {
                        case TEXT:
                            textLastMessage.setText(message.getText());
                            break;
                        case LOCATION:
                            textLastMessage.setText(R.string.pt_location);
                            drawable = ResourcesCompat.getDrawable(mContext.getResources(),
                                    R.drawable.pt_location, null);
                            break;
                        case IMAGE:
                            textLastMessage.setText(R.string.pt_image);
                            drawable = ResourcesCompat.getDrawable(mContext.getResources(),
                                    R.drawable.pt_image, null);
                            break;
                        default:
                            break;
                    }
                    // The icon is tinted gray through DrawableCompat before it is placed to the
                    // left of the preview text.
                    if (null != drawable) {
                        drawable = DrawableCompat.wrap(drawable);
                        DrawableCompat.setTint(drawable, mContext.getResources().getColor(R.color.pt_gray));
                        DrawableCompat.unwrap(drawable);
                    }
                    // This runs for every type, so a text message sets a null drawable and shows
                    // no icon.
                    textLastMessage.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                }
            }

            textUser.setText(name);
            // The timestamp is a string of epoch milliseconds. Long.parseLong throws
            // NumberFormatException if it is null or not numeric.
            textLastSeen.setText(getTime(Long.parseLong(conversation.getTimestamp())));
            // The unread count is shown as decimal text, 0 included.
            int count = conversation.getUnRead();
            textCount.setText(count + "");
        }

        /**
         * Holds the conversation from the bind that created it.
         */
        private class ConversationClick implements View.OnClickListener {
            TalkConversation conversation;

            ConversationClick(TalkConversation conversation) {
                this.conversation = conversation;
            }

            @Override
            public void onClick(View v) {
                // The listener is read at click time, so one set after binding still receives the
                // tap.
                if (mConversationSelectedListener != null) {
                    mConversationSelectedListener.onConversationSelected(conversation);
                }
            }
        }

        private String getTime(long timeInMillis) {
            // The calendar uses the device time zone, so the stored instant is shown as local
            // time.
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(timeInMillis);
            // Lowercasing turns the English marker into am or pm, e.g. 02:05 pm.
            return simpleDateFormat.format(calendar.getTime()).toLowerCase(Locale.getDefault());
        }
    }

    /**
     * Interface for listener when conversation is selected
     */
    public interface OnConversationSelectedListener {
        /**
         * Implemented by the fragment, which passes the tap on to its activity.
         */
        public void onConversationSelected(Conversation conversation);
    }

}
