/*
 * Shows the first location of a message as a text label and a map thumbnail. Tapping the message
 * opens a geo uri in the one app package set on the intent. The label is the location name, or the
 * latitude and longitude joined by a space when there is no name.
 */
package com.solnevex.peppertalk.ui.holders;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.solnevex.peppertalk.Participant;
import com.solnevex.peppertalk.R;
import com.solnevex.peppertalk.io.model.TalkMessage;
import com.squareup.picasso.Picasso;

import java.util.List;
import java.util.Locale;

public class LocationHolder extends MessageHolder {

    final ImageView imageLocation;
    final TextView textLocation;

    public LocationHolder(View itemView, String currentUserId) {
        super(itemView, currentUserId);
        imageLocation = (ImageView) itemView.findViewById(R.id.pt_imageView_location);
        textLocation = (TextView) itemView.findViewById(R.id.pt_textView_location);
    }

    @Override
    public void loadMessage(TalkMessage message, Participant participant) {
        super.loadMessage(message, participant);
        List<TalkMessage.Location> locations = message.getLocations();
        // Only the first location is shown; with none, nothing below runs.
        if (locations.size() > 0) {
            TalkMessage.Location location = locations.get(0);
            // The tap target is the whole message layout, not only the thumbnail.
            layoutMessage.setOnClickListener(new MessageViewClickListener(location));
            // With no name and a latitude of 51.5 and longitude of -0.12, the text is "51.5
            // -0.12".
            String loc = location.getName() == null ? location.getLat() + " " + location.getLng() : location.getName();
            textLocation.setText(loc);
            Picasso.with(context).load(location.getMapThumbnail()).resize(200, 200).into(imageLocation);
        }
    }

    private class MessageViewClickListener implements View.OnClickListener {
        TalkMessage.Location location;
        public final String GEO = "geo:%f,%f";
        MessageViewClickListener(TalkMessage.Location loc) {
            this.location = loc;
        }
        @Override
        public void onClick(View v) {
            if (location != null) {
                double lat = location.getLat();
                double lng = location.getLng();
                String label = location.getName();
                // Locale.ENGLISH keeps a dot as the decimal sign, and %f gives six decimals, so
                // 51.5 and -0.12 become geo:51.500000,-0.120000.
                Uri uri = Uri.parse(String.format(Locale.ENGLISH, GEO, lat, lng));
                // A geo uri is opaque, so buildUpon would drop the coordinates: the label is
                // appended to the text instead.
                if (label != null)
                    uri = Uri.parse(uri + "?q=" + Uri.encode(label));
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                // Limiting the intent to one package and checking resolveActivity makes the tap do
                // nothing when that app is absent, instead of throwing ActivityNotFoundException.
                intent.setPackage("com.google.android.apps.maps");
                if (intent.resolveActivity(v.getContext().getPackageManager()) != null) {
                    v.getContext().startActivity(intent);
                }
            }
        }
    }
}
