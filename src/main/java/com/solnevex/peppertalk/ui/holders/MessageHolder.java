/*
 * Base row holder for chat messages. It looks up the common header views once, then binds the
 * sender name, avatar, time and delivery status for each message. Subclasses call loadMessage
 * through super before they bind their own content. Whenever the row is bound to an ACKNOWLEDGED
 * message from another participant, it also posts a read event on the bus.
 */
package com.solnevex.peppertalk.ui.holders;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solnevex.peppertalk.Participant;
import com.solnevex.peppertalk.R;
import com.solnevex.peppertalk.events.BusProvider;
import com.solnevex.peppertalk.events.TalkMessageEvent;
import com.solnevex.peppertalk.io.model.TalkMessage;
import com.solnevex.peppertalk.util.Logger;
import com.solnevex.peppertalk.util.Utils;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public abstract class MessageHolder extends RecyclerView.ViewHolder {

    final TextView textUserName;
    final TextView textTime;
    final TextView textStatus;
    final ImageView imageUser;
    final LinearLayout layoutMessageParent;
    final RelativeLayout layoutMessage;

    SimpleDateFormat simpleDateFormat;
    String currentUserId;
    Context context;
    /**
     * A 12-hour clock with an AM/PM marker; a time of 14:05 shows as 02:05 PM.
     */
    final String DATE_FORMAT = "hh:mm a";

    MessageHolder(View itemView, String currentUserId) {
        super(itemView);
        context = itemView.getContext();
        this.currentUserId = currentUserId;
        // Locale.ENGLISH fixes the AM/PM text whatever the device language; the time zone is the
        // device default.
        simpleDateFormat = new SimpleDateFormat(DATE_FORMAT, Locale.ENGLISH);

        textUserName = (TextView) itemView.findViewById(R.id.pt_textView_user_name);
        textTime = (TextView) itemView.findViewById(R.id.pt_textView_time);
        textStatus = (TextView) itemView.findViewById(R.id.pt_textView_status);
        imageUser = (ImageView) itemView.findViewById(R.id.pt_imageView_user);
        layoutMessageParent = (LinearLayout) itemView.findViewById(R.id.pt_layout_message_parent);
        layoutMessage = (RelativeLayout) itemView.findViewById(R.id.pt_layout_message);
    }

    public void loadMessage(TalkMessage message, Participant participant) {
        String name;
        // The current user is shown as Me and no avatar is loaded; only other participants get
        // one.
        if (participant.getId().equals(currentUserId)) {
            name = "Me";
            textStatus.setTextColor(textStatus.getContext().getResources().getColor(R.color.pt_msg_time_right));
        } else {
            name = Utils.getParticipantName(participant);
            textStatus.setTextColor(textStatus.getContext().getResources().getColor(R.color.pt_msg_time_left));

            String image = participant.getImageUrl();
            if (imageUser != null) {
                // The literal text "undefined" is treated like a missing URL, so it gets the
                // default avatar.
                if (image != null && !image.equals("undefined")) {
                    Uri uri = Uri.parse(image);
                    // The try keeps a failing load call from breaking the bind: the error is
                    // logged and the rest of the row is still filled.
                    try {
                        Picasso.with(context)
                                .load(uri)
                                .resize(150, 150)
                                .noFade()
                                .centerInside()
                                .placeholder(R.drawable.pt_male_large)
                                .error(R.drawable.pt_male_large)
                                .into(imageUser);
                    } catch (Exception e) {
                        Logger.E("MessageHolder", e.getMessage(), e);
                    }
                } else {
                    imageUser.setImageResource(R.drawable.pt_male_large);
                }
            }
        }
        textUserName.setText(name);
        // The timestamp is stored as text and parsed as a millisecond count; text that is not a
        // number throws NumberFormatException here.
        textTime.setText(getTime(Long.valueOf(message.getTimestamp())));
        // FAILED also turns the status red; the color is set again on the next bind by the
        // branches above.
        switch (message.getMessageState()) {
            case IN_PROCESS:
                textStatus.setText(R.string.pt_status_sending);
                break;
            case READ:
                textStatus.setText(R.string.pt_status_read);
                break;
            case DELIVERED:
                textStatus.setText(R.string.pt_status_delivered);
                break;
            case ACKNOWLEDGED:
                textStatus.setText(R.string.pt_status_sent);
                // Binding an acknowledged message is what triggers its read receipt, so binding
                // the row again posts again.
                onRead(message);
                break;
            case FAILED:
                textStatus.setTextColor(Color.RED);
                textStatus.setText(R.string.pt_status_failed);
                break;
        }

    }

    // Posts a read receipt for messages received from other participants
    private void onRead(TalkMessage message) {
        if (!message.getFrom().equals(currentUserId)) {
            BusProvider.getEventBus().post(new TalkMessageEvent.Read(message));
        }
    }

    private String getTime(long timeInMillis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeInMillis);
        return simpleDateFormat.format(calendar.getTime());
    }
}
