/*
 * Full-screen dialog that shows one image and lets the user save it. The factory puts the URI into
 * the arguments and keeps an optional preview drawable, which is shown at once. Picasso then loads
 * the URI into an ImageTarget that keeps the bitmap and reports success or failure. Success
 * enables the save button, and saving hands the kept bitmap to ImageUtils. The target must exist
 * (onAttach) and the URI must be read (onCreateView) before onViewCreated wires and starts the
 * load.
 */
package com.solnevex.peppertalk.ui.views;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.solnevex.peppertalk.R;
import com.solnevex.peppertalk.util.ImageUtils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

public class ImageViewDialog extends DialogFragment {

    /**
     * Built in onAttach from the application context, so the save work holds no reference to the
     * activity.
     */
    ImageUtils mImageUtils;
    /**
     * Kept in a field so the target stays reachable for as long as Picasso is loading into it.
     */
    private ImageTarget mImageTarget;

    Uri mImageUri;
    Drawable mPreviewDrawable;

    /**
     * The system needs a public no-argument constructor to recreate the fragment.
     */
    public ImageViewDialog() {
    }

    /**
     * Either value may be null; onViewCreated handles each null case. The URI is kept in the
     * arguments, so a dialog the system recreates still loads it; the preview lives only in a
     * field and is gone then.
     */
    public static ImageViewDialog getInstance(Uri image, Drawable preview) {
        ImageViewDialog dialog = new ImageViewDialog();
        dialog.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.FullScreenDialog);
        Bundle args = new Bundle();
        args.putParcelable("image", image);
        dialog.setArguments(args);
        dialog.mPreviewDrawable = preview;
        return dialog;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mImageUtils = new ImageUtils(activity.getApplicationContext());
        // A new target on each attach, so a reattached dialog starts with no cached bitmap.
        mImageTarget = new ImageTarget();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.pt_fragment_image_view, container, false);
        // A dialog made with the bare constructor has no arguments and keeps its field.
        if (getArguments() != null) mImageUri = getArguments().getParcelable("image");
        return v;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ImageView iv = (ImageView) view.findViewById(R.id.pt_imageView);
        // The image view must be set before the load starts, or a bitmap that arrives quickly
        // would be cached but never shown.
        mImageTarget.setImageView(iv);
        if(mPreviewDrawable != null) {
            iv.setImageDrawable(mPreviewDrawable);
        }

        final ImageButton saveButton = (ImageButton) view.findViewById(R.id.pt_imageButton_save);
        final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.pt_progressBar);
        final ProgressBar progressBarLoad = (ProgressBar) view.findViewById(R.id.pt_progressBar_loading);
        // Stays disabled until a bitmap is cached; when there is no URI no load runs, so nothing
        // enables it.
        saveButton.setEnabled(false);

        // Both outcomes hide the loading spinner, and only success lets the user save.
        mImageTarget.setCallback(new ImageTarget.Callback() {
            @Override
            public void onSuccess() {
                saveButton.setEnabled(true);
                progressBarLoad.setVisibility(View.GONE);
            }

            @Override
            public void onFail() {
                saveButton.setEnabled(false);
                progressBarLoad.setVisibility(View.GONE);
            }
        });

        // With no URI, only the preview, if any, is shown.
        if(mImageUri != null) {
            Picasso.with(getActivity())
                    .load(mImageUri)
                    .into(mImageTarget);
        }

        view.findViewById(R.id.pt_imageButton_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is enabled only from onSuccess, which runs after the bitmap is
                // cached, so the bitmap is not null here.
                mImageUtils.saveImageToDirectory(mImageTarget.getCacheBitmap(), new ImageUtils.Callback() {
                    @Override
                    public void onStart() {
                        saveButton.setEnabled(false);
                        saveButton.setVisibility(View.GONE);
                        progressBar.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onSuccess(String response) {
                        // After one successful save, the button shows the done icon but stays
                        // disabled, so the image can be saved only once per dialog.
                        saveButton.setEnabled(false);
                        saveButton.setVisibility(View.VISIBLE);
                        saveButton.setImageResource(R.drawable.pt_action_done);
                        progressBar.setVisibility(View.GONE);

                        Toast.makeText(getActivity(), response, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onFail(String error) {
                        // onStart hid the button; it comes back so the user can try again.
                        saveButton.setEnabled(true);
                        saveButton.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                        Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    /**
     * Picasso target that caches the loaded bitmap and passes each outcome to an optional callback
     * and image view; either may be unset, so each use is null-checked.
     */
    private static class ImageTarget implements Target {

        interface Callback {
            void onSuccess();
            void onFail();
        }

        private Callback callback;
        private ImageView imageView;
        private Bitmap cacheBitmap;

        public void setCallback(Callback callback) {
            this.callback = callback;
        }

        public void setImageView(ImageView imageView) {
            this.imageView = imageView;
        }

        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            // The bitmap is cached before the callback runs, so the save button it enables always
            // finds a bitmap.
            cacheBitmap = bitmap;

            if(callback != null) {
                callback.onSuccess();
            }

            if(imageView != null) {
                    imageView.setImageBitmap(bitmap);
            }
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
            // Leaves cacheBitmap as it was, so saving stays unavailable unless an earlier load
            // succeeded.
            if(callback != null) {
                callback.onFail();
            }

            if(imageView != null) {
                imageView.setImageDrawable(errorDrawable);
            }
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
            // A null placeholder is skipped, so the preview drawable set in onViewCreated stays
            // visible while the image loads.
            if(imageView != null && placeHolderDrawable != null) {
                imageView.setImageDrawable(placeHolderDrawable);
            }
        }

        public Bitmap getCacheBitmap() {
            return cacheBitmap;
        }
    }
}
