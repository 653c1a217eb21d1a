/*
 * Shows the first image of a message in a chat row and opens it in a dialog when tapped.
 * loadMessage first runs the shared header binding from MessageHolder. It then treats the image
 * source as either a URL or a file path and loads it with Picasso at 200 by 200. The scale type is
 * set by whether the load succeeds or fails. With no images, the image view and its click listener
 * are not touched.
 */
package com.solnevex.peppertalk.ui.holders;

import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;

import com.solnevex.peppertalk.Participant;
import com.solnevex.peppertalk.R;
import com.solnevex.peppertalk.io.model.TalkMessage;
import com.solnevex.peppertalk.ui.views.ImageViewDialog;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

public class ImageHolder extends MessageHolder {

    final ImageView image;

    public ImageHolder(View itemView, String currentUserId) {
        super(itemView, currentUserId);
        image = (ImageView) itemView.findViewById(R.id.pt_imageView);
    }

    @Override
    public void loadMessage(TalkMessage message, Participant participant) {
        super.loadMessage(message, participant);
        Uri uri;
        List<TalkMessage.Image> images = message.getImages();
        if (images != null && images.size() > 0) {

            TalkMessage.Image img = images.get(0);
            // Remote URLs are used as-is, anything else is treated as a local file path
            try {
                // The URL constructor throws for text with no known protocol, such as a bare path
                // like /sdcard/x.jpg, and that sends it to the file branch.
                new URL(img.getImgSrc());
                uri = Uri.parse(img.getImgSrc());
            } catch (MalformedURLException e) {
                uri = Uri.fromFile(new File(img.getImgSrc()));
            }

            // Placeholder and error use the same drawable. The callback sets CENTER_CROP for a
            // loaded picture and CENTER_INSIDE on failure, so the placeholder is fitted without
            // cropping.
            Picasso.with(context).load(uri)
                    .error(R.drawable.pt_image_placeholder)
                    .placeholder(R.drawable.pt_image_placeholder)
                    .resize(200, 200)
                    .centerCrop()
                    .noFade()
                    .into(image, new Callback() {
                        @Override
                        public void onSuccess() {
                            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        }

                        @Override
                        public void onError() {
                            image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        }
                    });
            image.setTag(images);
            // The listener keeps the resolved uri, so a tap shows the same source that was loaded.
            image.setOnClickListener(new MessageViewClickListener(uri));
        }
    }

    private class MessageViewClickListener implements View.OnClickListener {
        Uri uri;
        MessageViewClickListener(Uri uri) {
            this.uri = uri;
        }
        @Override
        public void onClick(View v) {
            // The dialog needs the support fragment manager of a FragmentActivity; in any other
            // context the tap does nothing.
            if (context instanceof FragmentActivity) {
                FragmentActivity activity = (FragmentActivity) context;
                // The view's current drawable is passed along, so the dialog gets whatever is
                // shown at tap time, which may be the placeholder.
                ImageViewDialog.getInstance(uri, ((ImageView) v).getDrawable()).show(activity.getSupportFragmentManager(), "image");
            }
        }
    }
}
