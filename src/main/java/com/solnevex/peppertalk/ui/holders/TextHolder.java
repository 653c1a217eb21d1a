/*
 * Binds a plain text message by filling the shared header fields through MessageHolder and then
 * putting the message text in its text view.
 */
package com.solnevex.peppertalk.ui.holders;

import android.view.View;
import android.widget.TextView;

import com.solnevex.peppertalk.Participant;
import com.solnevex.peppertalk.R;
import com.solnevex.peppertalk.io.model.TalkMessage;

public class TextHolder extends MessageHolder {

    final TextView textMessage;

    public TextHolder(View itemView, String currentUserId) {
        super(itemView, currentUserId);
        textMessage = (TextView) itemView.findViewById(R.id.pt_textView_message);
    }

    @Override
    public void loadMessage(TalkMessage message, Participant participant) {
        super.loadMessage(message, participant);
        textMessage.setText(message.getText());
    }
}
