/*
 * Drives the chat screen's attach menu for a chat from alice to bob on topic t1 and hands back the
 * result that a picker would return. It then checks both the frame bob's phone receives and what
 * alice's message list shows. Every test starts from freshApp with alice connected and bob as a
 * plain phone that has no profile name.
 */
package com.solnevex.peppertalk.ui;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.view.View;

import com.solnevex.peppertalk.PepperTalk;
import com.solnevex.peppertalk.R;
import com.solnevex.peppertalk.io.model.TalkMessage;
import com.solnevex.peppertalk.testing.ChatScreens;
import com.solnevex.peppertalk.testing.PhoneClient;
import com.solnevex.peppertalk.testing.TalkTestSupport;
import com.google.android.gms.location.places.ui.PlacePicker;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;

import javax.imageio.ImageIO;

import static com.solnevex.peppertalk.testing.TalkTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Image and location messages through the chat screen's attach menu.
 */
@RunWith(RobolectricTestRunner.class)
public class AttachmentsTest {

    private Application app;
    private PepperTalk talk;
    private PhoneClient bob;

    @Before
    public void setUp() {
        // Must come first: it resets the server and the library statics before anything else
        // touches PepperTalk.
        app = TalkTestSupport.freshApp();
        talk = TalkTestSupport.connectAlice(app);
        bob = TalkTestSupport.phone("bob");
    }

    private ActivityController<ChatActivity> openChat() {
        talk.chatWithParticipant("bob").topicId("t1").topicTitle("Trip").start();
        // start() only records the activity start; the chat is created here from that Intent, and
        // setup runs it up to resumed and visible.
        return Robolectric.buildActivity(ChatActivity.class, shadowOf(app).getNextStartedActivity()).setup();
    }

    /**
     * Picks an attach menu entry and returns the Intent the chat started for its result.
     */
    private Intent attach(ChatActivity chat, int entry) {
        ChatPepperFragment fragment = (ChatPepperFragment) chat.getSupportFragmentManager().findFragmentById(R.id.pt_fragment_chat);
        // mPopShareMenu is read directly from the fragment. The entry must be visible, so a hidden
        // entry fails here rather than at the started-intent lookup.
        assertTrue(fragment.mPopShareMenu.getMenu().findItem(entry).isVisible());
        fragment.mPopShareMenu.getMenu().performIdentifierAction(entry, 0);
        // Returns the Intent passed to the last startActivityForResult, which is what
        // receiveResult must be given to route a result back.
        ShadowActivity.IntentForResult started = shadowOf(chat).getNextStartedActivityForResult();
        return started.intent;
    }

    private JsonObject firstFrom(PhoneClient phone, String dataKey) {
        // Skips frames that have no data object, including those whose data is not a JSON object,
        // and returns the first frame whose data holds the key, or null.
        return phone.find(f -> f.has("data") && f.get("data").isJsonObject() && f.getAsJsonObject("data").has(dataKey));
    }

    @Test
    public void pickedImageIsShownUploadedSentAndSaved() throws Exception {
        ActivityController<ChatActivity> controller = openChat();
        ChatActivity chat = controller.get();
        Intent chooser = attach(chat, R.id.pt_share_image);
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // The chooser wraps a GET_CONTENT picker and offers a camera capture as its first initial
        // intent. The camera capture carries the output location for the photo.
        Intent camera = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertNotNull(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));

        File picked = new File(app.getCacheDir(), "picked.png");
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", picked);
        // The picked 40 by 30 PNG comes back as the chooser's result Uri, as a gallery pick would.
        shadowOf(chat).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertTrue(waitFor(() -> imageBubble(chat) != null)); // shown from the local file, before the upload

        assertTrue(waitFor(() -> firstFrom(bob, "images") != null));
        // The first images entry carries the remote img_src that bob would load.
        String url = firstFrom(bob, "images").getAsJsonObject("data").getAsJsonArray("images").get(0)
                .getAsJsonObject().get("img_src").getAsString();
        assertTrue(url.startsWith(TalkTestSupport.server().baseUrl() + "/images/"));
        // Fetched with the JDK HTTP client outside Android, straight from the stub server.
        byte[] served = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url)).build(),
                HttpResponse.BodyHandlers.ofByteArray()).body();
        // The picked file was a PNG, yet the served bytes start with the JPEG marker.
        assertEquals(0xFF, served[0] & 0xFF); // a JPEG
        assertEquals(0xD8, served[1] & 0xFF);

        // the bubble's tap opens what the bubble was bound to: wait for the uploaded image
        assertTrue(waitFor(() -> url.equals(shownSource(chat))));
        imageBubble(chat).performClick();
        assertTrue(waitFor(() -> chat.getSupportFragmentManager().findFragmentByTag("image") != null));
        // Recreation builds a new activity and fragment manager, so the dialog is looked up again
        // through controller.get() below.
        controller.recreate(); // e.g. a rotation while the image is shown
        View dialog = ((DialogFragment) controller.get().getSupportFragmentManager().findFragmentByTag("image")).getView();
        View save = dialog.findViewById(R.id.pt_imageButton_save);
        // Waits for the save button to become enabled before tapping it.
        assertTrue(waitFor(save::isEnabled));
        save.performClick();
        String said = ShadowToast.getTextOfLatestToast();
        assertTrue(said, said.startsWith("Image saved to "));
        // The toast text after the fixed prefix is the saved file's path; a non-empty file there
        // shows the image was written.
        assertTrue(new File(said.substring("Image saved to ".length())).length() > 0);
    }

    @Test
    public void pickedPlaceIsSentAndShownByNameOrCoordinates() {
        // Set before the chat is opened, so the chat's screen is built with a maps key present in
        // the manifest.
        TalkTestSupport.setMapsKey(app, "maps-key");
        ChatActivity chat = openChat().get();
        Intent picker = attach(chat, R.id.pt_share_location);
        assertEquals(PlacePicker.ACTION_PICK_PLACE, picker.getAction());

        // The extras stand in for a place the picker returned: name, place id and coordinates.
        shadowOf(chat).receiveResult(picker, Activity.RESULT_OK, new Intent()
                .putExtra(PlacePicker.EXTRA_NAME, "Cafe").putExtra(PlacePicker.EXTRA_PLACE_ID, "place-1")
                .putExtra(PlacePicker.EXTRA_LATITUDE, 12.5).putExtra(PlacePicker.EXTRA_LONGITUDE, 77.6));
        assertTrue(waitFor(() -> firstFrom(bob, "locations") != null));
        JsonObject location = firstFrom(bob, "locations").getAsJsonObject("data").getAsJsonArray("locations").get(0).getAsJsonObject();
        assertEquals("Cafe", location.get("name").getAsString());
        assertEquals("place-1", location.get("place_id").getAsString());
        assertEquals(12.5, location.get("lat").getAsDouble(), 0);
        assertEquals(77.6, location.get("lng").getAsDouble(), 0);
        // The thumbnail URL is centred on the picked coordinates, given as lat,lng.
        assertTrue(location.get("map_thumbnail").getAsString().contains("staticmap?center=12.5,77.6"));
        // Row 0 is the date header, so alice's location is row 1.
        assertTrue(waitFor(() -> "Cafe".equals(locationShown(chat, 1))));
        // a tap opens the maps app at the place, under its name
        ComponentName maps = new ComponentName("com.google.android.apps.maps", "Maps");
        IntentFilter geo = new IntentFilter(Intent.ACTION_VIEW);
        geo.addCategory(Intent.CATEGORY_DEFAULT);
        geo.addDataScheme("geo");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(maps);
        // Registers an activity with a geo VIEW filter, so the intent from the tap resolves to
        // something in the package manager.
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(maps, geo);
        ChatScreens.rows(chat, R.id.pt_recycle_chats).get(1).findViewById(R.id.pt_layout_message).performClick();
        // The coordinates are written with six decimals and the name as the query: 12.5 becomes
        // 12.500000.
        assertEquals("geo:12.500000,77.600000?q=Cafe", shadowOf(chat).getNextStartedActivity().getDataString());

        // A location with only coordinates and no name or place id, sent by bob on the same topic
        // so it lands in this chat.
        JsonObject unnamed = new JsonObject();
        unnamed.addProperty("lat", 1.5);
        unnamed.addProperty("lng", 2.5);
        JsonObject data = new JsonObject();
        JsonArray locations = new JsonArray();
        locations.add(unnamed);
        data.add("locations", locations);
        JsonObject frame = new JsonObject();
        frame.addProperty("uuid", "loc-2");
        frame.addProperty("from", "bob");
        frame.addProperty("to", "alice");
        frame.addProperty("type", "text");
        frame.addProperty("text", "Sending a location");
        frame.addProperty("timestamp", System.currentTimeMillis());
        frame.addProperty("topic_id", "t1");
        frame.add("data", data);
        bob.send(frame);
        // Row 2 follows the date header and alice's place. With no name, the row shows latitude
        // and longitude separated by a space: "1.5 2.5".
        assertTrue(waitFor(() -> "1.5 2.5".equals(locationShown(chat, 2))));
    }

    private static View imageBubble(ChatActivity chat) {
        List<View> rows = ChatScreens.rows(chat, R.id.pt_recycle_chats);
        // Row 0 is the date header, so the first message bubble is row 1; returns null while that
        // row does not exist.
        return rows.size() > 1 ? rows.get(1).findViewById(R.id.pt_imageView) : null;
    }

    @SuppressWarnings("unchecked")
    private static String shownSource(ChatActivity chat) {
        View bubble = imageBubble(chat);
        // The image view's tag holds the list of images it was bound to. The first image's source
        // switches from the local file to the uploaded URL.
        return bubble == null ? null : ((List<TalkMessage.Image>) bubble.getTag()).get(0).getImgSrc();
    }

    private static String locationShown(ChatActivity chat, int row) {
        List<View> rows = ChatScreens.rows(chat, R.id.pt_recycle_chats);
        // Returns null until the list has that many rows.
        return rows.size() > row ? ChatScreens.text(rows.get(row), R.id.pt_textView_location) : null;
    }
}
