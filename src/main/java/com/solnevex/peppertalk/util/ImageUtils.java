/*
 * Handles the image side of chat. getIntents builds a chooser and remembers where the camera will
 * write, and the caller reads that file back with getSelectedUri. getBitmapFromCameraData then
 * decodes the chosen Uri at a reduced size. postImageOnServer uploads a file and reports the image
 * URL through a Callback from the network thread. saveImageToDirectory writes a bitmap to shared
 * storage and reports back synchronously through the same Callback.
 */
package com.solnevex.peppertalk.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.solnevex.peppertalk.io.TalkConstants;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpPost;
import com.koushikdutta.async.http.AsyncHttpResponse;
import com.koushikdutta.async.http.body.MultipartFormDataBody;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Picking, decoding, uploading and saving of chat images.
 */
public class ImageUtils {

    private static final String TAG = "ImageUtils.class";

    /**
     * Longest side, in pixels, that a picked image is decoded to.
     */
    private static final int MAX_SIDE = 1280;

    private final Context mContext;
    /**
     * Set only by getIntents and replaced on each call, so only the instance that built the
     * chooser can answer getSelectedUri; it is null before the first call.
     */
    private Uri mSelectedUri;

    public interface Callback {
        void onStart();

        void onSuccess(String response);

        void onFail(String error);
    }

    public ImageUtils(Context context) {
        mContext = context;
    }

    /**
     * A chooser for a gallery pick that also offers the camera. The camera writes its picture to a
     * file prepared here, whose Uri getSelectedUri returns, since it hands back no data.
     */
    public Intent getIntents(String title) {
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
        pick.setType("image/*");

        // Falls back to internal storage when external storage is unavailable and the call returns
        // null.
        File dir = mContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) {
            dir = mContext.getFilesDir();
        }
        // The millisecond timestamp gives each chooser its own file name; Uri.fromFile yields a
        // file: Uri pointing at that path.
        mSelectedUri = Uri.fromFile(new File(dir, "capture_" + System.currentTimeMillis() + ".jpg"));
        Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.putExtra(MediaStore.EXTRA_OUTPUT, mSelectedUri);

        Intent chooser = Intent.createChooser(pick, title);
        // EXTRA_INITIAL_INTENTS lists the camera next to the apps that answer the gallery intent,
        // so the user sees both in one chooser.
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{capture});
        return chooser;
    }

    public Uri getSelectedUri() {
        return mSelectedUri;
    }

    /**
     * Decodes the image at uri, scaled down by a power of two until its longest side fits
     * MAX_SIDE. The camera's file (code 1003) and a picked item (code 1004) are both read through
     * the content resolver. Null when the uri cannot be read or holds no image.
     */
    public static Bitmap getBitmapFromCameraData(Context context, Uri uri, int code) {
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            // The first pass reads only the width and height, without allocating pixels. It
            // consumes the stream, which is why the Uri is opened a second time below.
            bounds.inJustDecodeBounds = true;
            InputStream in = context.getContentResolver().openInputStream(uri);
            try {
                BitmapFactory.decodeStream(in, null, bounds);
            } finally {
                in.close();
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            // Doubles the sample size until the longest side fits. For example, a 4000x3000 image
            // fails at 1 (4000) and at 2 (2000), then passes at 4 (1000), so it decodes to about
            // 1000x750. When no size was found, outWidth and outHeight stay negative, the loop
            // does not run, and the second decode returns null.
            while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > MAX_SIDE) {
                options.inSampleSize *= 2;
            }
            in = context.getContentResolver().openInputStream(uri);
            try {
                return BitmapFactory.decodeStream(in, null, options);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            Logger.E(TAG, "Image " + uri + " (" + code + ") cannot be read", e);
            return null;
        } catch (SecurityException e) {
            Logger.E(TAG, "Image " + uri + " (" + code + ") cannot be read", e);
            return null;
        }
    }

    /**
     * A new file for an image in the app's internal storage.
     */
    public static File createImageFileInternal(Context context) {
        File dir = new File(context.getFilesDir(), "images");
        dir.mkdirs();
        return new File(dir, "img_" + System.currentTimeMillis() + ".jpg");
    }

    /**
     * Calls onStart at once, then uploads the file and answers onSuccess with the image's URL, or
     * onFail, from the network thread.
     */
    public static void postImageOnServer(File file, final Callback callback) {
        // onStart runs on the caller's thread before the request is sent; only the later answers
        // come from the network thread.
        callback.onStart();
        AsyncHttpPost post = new AsyncHttpPost(TalkConstants.BASE + "/images");
        MultipartFormDataBody body = new MultipartFormDataBody();
        body.addFilePart("image", file);
        post.setBody(body);
        AsyncHttpClient.getDefaultInstance().executeJSONObject(post, new AsyncHttpClient.JSONObjectCallback() {
            @Override
            public void onCompleted(Exception e, AsyncHttpResponse source, JSONObject result) {
                if (e != null) {
                    callback.onFail("Upload failed: " + e.getMessage());
                } else if (source.code() != 200 || result == null || !result.has("url")) {
                    callback.onFail("Upload failed: " + source.code());
                } else {
                    callback.onSuccess(result.optString("url"));
                }
            }
        });
    }

    /**
     * Saves the bitmap as a JPEG in the public pictures folder, answering on the calling thread
     * with a message that says where.
     */
    public void saveImageToDirectory(Bitmap bitmap, Callback callback) {
        callback.onStart();
        // Writes into a "PepperTalk" folder under the shared Pictures directory. If the folder
        // cannot be made, the FileOutputStream throws and the call ends in onFail.
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "PepperTalk");
        dir.mkdirs();
        File file = new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
        try {
            FileOutputStream out = new FileOutputStream(file);
            try {
                // Written as JPEG at quality 90; onSuccess is only reached after the stream has
                // also closed without error.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } finally {
                out.close();
            }
            callback.onSuccess("Image saved to " + file.getPath());
        } catch (IOException e) {
            callback.onFail("Image could not be saved");
        }
    }
}
