/*
 * Reads what chat screens show in Robolectric tests: rows forces a measure and layout pass on a
 * RecyclerView and returns its attached children, and text, bubble and status find a chat bubble
 * by its message text and read its fields. Only rows that fit in the laid-out area are visible to
 * these helpers.
 */
package com.solnevex.peppertalk.testing;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.solnevex.peppertalk.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads what a chat or conversation list shows.
 */
public final class ChatScreens {

    private ChatScreens() {
    }

    /**
     * The rows the list shows now, after a layout pass.
     */
    public static List<View> rows(Activity activity, int recyclerId) {
        RecyclerView list = activity.findViewById(recyclerId);
        // Without an explicit measure and layout, the RecyclerView has no attached children under
        // Robolectric; the fixed 1080 by 1920 size limits how many rows get created.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        List<View> rows = new ArrayList<>();
        // Only child views attached after this layout are returned, so messages scrolled out of
        // the area are not found.
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    public static String text(View row, int id) {
        TextView view = row.findViewById(id);
        // Returns null when the row has no view with this id, for example a row of a different
        // layout.
        return view == null ? null : view.getText().toString();
    }

    /**
     * The chat bubble whose message text is the given one, or null.
     */
    public static View bubble(Activity activity, String message) {
        for (View row : rows(activity, R.id.pt_recycle_chats)) {
            // The first bubble whose text matches exactly is returned, so duplicate texts resolve
            // to the earlier row on screen.
            if (message.equals(text(row, R.id.pt_textView_message))) return row;
        }
        return null;
    }

    /**
     * The status line of that bubble, or null while it is not shown.
     */
    public static String status(Activity activity, String message) {
        View bubble = bubble(activity, message);
        // Null either because no bubble shows that text or because the bubble has no status view.
        return bubble == null ? null : text(bubble, R.id.pt_textView_status);
    }
}
