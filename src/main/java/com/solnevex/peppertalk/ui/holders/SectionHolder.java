/*
 * Shows a day header for a list section. The section text is parsed as yyyy-MM-dd and shown as
 * Today, Yesterday, or a long date in the device's language. Text that does not parse is shown
 * unchanged.
 */
package com.solnevex.peppertalk.ui.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.solnevex.peppertalk.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class SectionHolder extends RecyclerView.ViewHolder {

    final TextView textDate;
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
    /**
     * Uses the device locale so weekday and month names follow the user's language, unlike the
     * fixed parse format.
     */
    SimpleDateFormat dayFormat = new SimpleDateFormat("EEEE MMM dd, yyyy", Locale.getDefault());

    public SectionHolder(View itemView) {
        super(itemView);
        textDate = (TextView) itemView.findViewById(R.id.pt_textView_date);
    }

    public void loadDate(String date) {
        try {
            Date d = format.parse(date);
            textDate.setText(getDateString(d));
        } catch (ParseException e) {
            textDate.setText(date);
        }
    }

    private String getDateString(Date date) {
        Calendar current = Calendar.getInstance();
        Calendar dateCal = Calendar.getInstance();
        dateCal.setTime(date);
        Calendar yesterday = Calendar.getInstance();
        // Subtracting one DAY_OF_YEAR rolls over the year, so on the first day of a year,
        // yesterday is the last day of the year before.
        yesterday.add(Calendar.DAY_OF_YEAR, -1);

        if(isSameDay(current, dateCal)) {
            return "Today";
        }else if(isSameDay(yesterday, dateCal)) {
            return "Yesterday";
        }else {
            return dayFormat.format(dateCal.getTime());
        }
    }

    /**
     * Comparing the year as well as the day of year keeps the same day in different years apart.
     */
    private boolean isSameDay(Calendar first, Calendar second) {
        return first.get(Calendar.YEAR) == second.get(Calendar.YEAR)
                && first.get(Calendar.DAY_OF_YEAR) == second.get(Calendar.DAY_OF_YEAR);
    }
}
