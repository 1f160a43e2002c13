/*
 * Drives the compose tab of MainActivity under Robolectric against a backend reached through
 * Backend, with a user made and signed in before the activity is built. Helpers act as a user
 * would. record() taps the record button twice around a written sound file. choosePicture()
 * answers the activity that the picture dialog starts. enter() fills a text dialog. post() and
 * postEntry() press post and then wait for a toast or for the form to reset. Tests check button
 * images, ring progress, toasts, listed entries, and the tweets and statuses that follow. Time
 * moves both on the main looper's clock and by real sleeps, so the order of clicks, file writes
 * and idles matters.
 */
package jp.renvolin.myahkvoice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.facebook.Request;
import com.facebook.Session;
import com.facebook.model.GraphUser;

import de.passsy.holocircularprogressbar.HoloCircularProgressBar;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;

import javax.imageio.ImageIO;

import jp.renvolin.myahkvoice.activities.MainActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The compose tab: record, picture, words, post, and sharing to Twitter and Facebook. */
@RunWith(RobolectricTestRunner.class)
public class ComposeTest {

    /**
     * Serves as the recorded audio: tests write it into sound.aac, and the uploaded audio the
     * backend serves back must equal it byte for byte.
     */
    private static final byte[] SOUND = { 7, 8, 9, 10 };

    /**
     * Kept so the Twitter test can read the tweets the backend received; the other tests reach the
     * backend only through Backend's static calls.
     */
    private backend.BackendServer server;
    /**
     * The value Backend.user returned, used both to sign in and as the expected user field of a
     * posted entry.
     */
    private String taro;
    private MainActivity main;
    /**
     * Its bytes, EXIF tag included, are compared with the uploaded image after a post.
     */
    private File picture;

    @Before
    public void setUp() throws Exception {
        // The backend and the sign-in come before buildActivity, so the activity is created with a
        // user already signed in.
        server = Backend.start();
        taro = Backend.user("taro");
        Backend.signIn(taro);
        // Every data source given to MediaPlayer reports a 1000 ms duration and no preparation
        // delay, which is why playback later expects duration 1000 and half a ring after 500 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Tab 1 is COMPOSE, the tab whose views every test looks up.
        main.getActionBar().setSelectedNavigationItem(1);
        // Runs the tab switch and the work it queued, so the compose views exist before setUp goes
        // on.
        idle();
        // A picture 40 wide and 20 high, taken with the camera turned by 90 degrees.
        picture = new File(main.getCacheDir(), "picture.jpg");
        ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "jpg", picture);
        ExifInterface exif = new ExifInterface(picture.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        // saveAttributes rewrites the file, so the bytes later compared with the upload include
        // the rotation tag.
        exif.saveAttributes();
    }

    @After
    public void tearDown() {
        // Session.setAccount is a static call, so the account set by the Facebook test would
        // otherwise remain set for the next test.
        Session.setAccount(null);
    }

    private static void idle() {
        // Runs every task already due on the main looper without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets time pass frame by frame, as the ring's animation sees it. */
    private static void frames(int millis) {
        // Steps 15 ms at a time so each frame callback fires at its own moment; frames(5000) makes
        // 334 steps (t = 0 to 4995), 5010 ms in all.
        for (int t = 0; t < millis; t += 15) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(15));
        }
    }

    private HoloCircularProgressBar ring() {
        return (HoloCircularProgressBar) main.findViewById(R.id.holoCircularProgressBar);
    }

    private int recordButtonImage() {
        // Tells the record and play states apart by the resource id the button's drawable was
        // created from.
        return shadowOf(((ImageButton) main.findViewById(R.id.recordButton)).getDrawable()).getCreatedFromResId();
    }

    /** Records and stops, with the file the device's recorder writes. */
    private void record() throws Exception {
        main.findViewById(R.id.recordButton).performClick();
        // Written while recording is on; a post later uploads this file and the test compares it
        // with SOUND.
        Files.write(new File(main.getFilesDir(), "sound.aac").toPath(), SOUND);
        // Two seconds on the looper clock, well short of the 10 s automatic stop.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        main.findViewById(R.id.recordButton).performClick();
        // The manual stop runs stopRecording once more 500 ms later.
        Thread.sleep(600);
        // After the real-time wait, drains the main looper so work queued by that second stop has
        // run before the caller goes on.
        idle();
    }

    /**
     * Taps the picture button, picks item which of the dialog (0 camera, 1 gallery in these
     * tests), and returns the intent started for a result after checking its action.
     */
    private Intent pictureRequest(int which, String action) {
        main.findViewById(R.id.choosePictureButton).performClick();
        idle();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(which);
        // This call takes the intent out of the shadow's queue, so each call sees the intent
        // started by this click.
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(action, request.getAction());
        return request;
    }

    private void choosePicture(int which, String action) {
        Intent request = pictureRequest(which, action);
        // Answers RESULT_OK with the picture's file Uri as data, as a gallery returns a pick.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
    }

    /**
     * The click opens a dialog whose view is an EditText; the first idle lets it show and the
     * second lets the confirm's work finish.
     */
    private void enter(int textView, String text) {
        main.findViewById(textView).performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private String text(int textView) {
        return ((TextView) main.findViewById(textView)).getText().toString();
    }

    private void post(int toast) throws Exception {
        main.findViewById(R.id.postButton).performClick();
        String expected = main.getString(toast);
        // Waits until the latest toast shows the expected string; reset() then keeps the next wait
        // from matching this toast.
        Backend.waitFor(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
        ShadowToast.reset();
    }

    /** Posts a complete form and waits until the form is reset. */
    private JSONObject postEntry(String word) throws Exception {
        record();
        choosePicture(1, Intent.ACTION_PICK);
        enter(R.id.lookupWordTextView, word);
        enter(R.id.commentTextView, "water");
        main.findViewById(R.id.postButton).performClick();
        // An empty lookup word marks the form reset after the upload.
        Backend.waitFor(() -> text(R.id.lookupWordTextView).isEmpty());
        // Treats entry 0 of the listing as the one just posted.
        return Backend.call("GET", "entries").getJSONArray("entries").getJSONObject(0);
    }

    @Test
    public void recordStopsPlaysBackAndClearsWithTheRing() throws Exception {
        // Ties choreographer frames to the paused looper's clock, so frames() is what moves the
        // ring's animation.
        ShadowChoreographer.setPaused(true);
        main.findViewById(R.id.recordButton).performClick();
        frames(5000);
        // A 10 s take fills the ring, so about 5 s of recording shows 0.5, within 0.05.
        assertEquals(0.5f, ring().getProgress(), 0.05f);
        assertEquals(R.drawable.nv_btn_rec, recordButtonImage());
        Files.write(new File(main.getFilesDir(), "sound.aac").toPath(), SOUND);
        main.findViewById(R.id.recordButton).performClick();
        assertEquals(R.drawable.nv_btn_play, recordButtonImage());
        // Stopping switches the button to play and empties the ring.
        assertEquals(0f, ring().getProgress(), 0f);

        main.findViewById(R.id.recordButton).performClick();
        // The player is read by reflection; it is non-null while playing.
        MediaPlayer player = ReflectionHelpers.getField(main, "_mediaPlayer");
        assertEquals(1000, player.getDuration());
        frames(500);
        // 500 of the reported 1000 ms played gives half a ring.
        assertEquals(0.5f, ring().getProgress(), 0.05f);
        main.findViewById(R.id.recordButton).performClick();
        // A click during playback stops it and sets the field back to null.
        assertEquals(null, ReflectionHelpers.getField(main, "_mediaPlayer"));

        main.findViewById(R.id.clearButton).performClick();
        assertEquals(R.drawable.nv_btn_rec, recordButtonImage());
        assertEquals(0f, ring().getProgress(), 0f);

        // A recording stops by itself after 10 s.
        main.findViewById(R.id.recordButton).performClick();
        // The automatic stop is waited for in real time, with 200 ms to spare, and idle() then
        // runs what it queued on the main thread.
        Thread.sleep(10200);
        idle();
        assertEquals(R.drawable.nv_btn_play, recordButtonImage());
    }

    @Test
    public void pictureFromCameraOrGalleryShowsUpright() throws Exception {
        for (int which = 0; which < 2; which++) {
            ImageButton button = (ImageButton) main.findViewById(R.id.choosePictureButton);
            // Resets the image first, so the check proves this pass set the thumbnail.
            button.setImageResource(R.drawable.nv_photo_frame);
            choosePicture(which, which == 0 ? MediaStore.ACTION_IMAGE_CAPTURE : Intent.ACTION_PICK);
            Bitmap thumbnail = ((BitmapDrawable) button.getDrawable()).getBitmap();
            // The 40 by 20 image turned by the EXIF 90 degrees becomes 20 wide and 40 high; an
            // unrotated thumbnail would fail both checks.
            assertEquals(20, thumbnail.getWidth());
            assertEquals(40, thumbnail.getHeight());
        }

        // A camera may give back no data, having written where it was told to.
        Intent request = pictureRequest(0, MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera was told to write here.
        Uri output = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        byte[] taken = Files.readAllBytes(picture.toPath());
        // With no data in the result, the app can only get the picture by opening this Uri, so the
        // resolver is made to serve the picture's bytes there.
        shadowOf(main.getContentResolver()).registerInputStreamSupplier(output, () -> new ByteArrayInputStream(taken));
        ImageButton button = (ImageButton) main.findViewById(R.id.choosePictureButton);
        button.setImageResource(R.drawable.nv_photo_frame);
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, null);
        // Height 40 shows the image was read from the output Uri and rotated.
        assertEquals(40, ((BitmapDrawable) button.getDrawable()).getBitmap().getHeight());
    }

    /** A recorder whose microphone is taken by another app. */
    @Implements(MediaRecorder.class)
    public static class MicrophoneInUse extends ShadowMediaRecorder {
        @Implementation
        @Override
        protected void prepare() {
            ComposeTest.<RuntimeException>raise(new IOException("microphone in use"));
        }
    }

    @SuppressWarnings("unchecked")
    private static <E extends Exception> void raise(Exception e) throws E {
        throw (E) e;
    }

    @Test
    @Config(shadows = MicrophoneInUse.class)
    public void recordingThatCannotStartLeavesNoRecording() throws Exception {
        main.findViewById(R.id.recordButton).performClick();
        // If the first click had started a recording, this second click would stop it and show
        // play; the record image and the missing-audio toast show that no take was kept.
        main.findViewById(R.id.recordButton).performClick();
        assertEquals(R.drawable.nv_btn_rec, recordButtonImage());
        enter(R.id.lookupWordTextView, "mizu");
        post(R.string.missing_audio);
    }

    @Test
    public void dialogsFillTheLookupWordAndComment() {
        enter(R.id.lookupWordTextView, "mizu");
        enter(R.id.commentTextView, "water");
        assertEquals("mizu", text(R.id.lookupWordTextView));
        assertEquals("water", text(R.id.commentTextView));
    }

    /** Each check is met in turn, with every later one still unmet. */
    @Test
    public void postChecksInOrderThenUploadsGoesHomeAndResets() throws Exception {
        // The empty form is refused for the lookup word first, then for audio, then for the
        // picture, each toast appearing only once the earlier checks pass.
        post(R.string.missing_meaning);
        enter(R.id.lookupWordTextView, "mizu");
        post(R.string.missing_audio);
        record();
        post(R.string.missing_picture);
        choosePicture(1, Intent.ACTION_PICK);
        enter(R.id.commentTextView, "water");
        main.findViewById(R.id.postButton).performClick();
        // Read at once after the click, before the upload has finished: the pager is already on
        // tab 0, HOME.
        assertEquals(0, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());

        Backend.waitFor(() -> text(R.id.lookupWordTextView).isEmpty());
        assertEquals("", text(R.id.commentTextView));
        assertEquals(R.drawable.nv_btn_rec, recordButtonImage());
        JSONObject entry = Backend.call("GET", "entries").getJSONArray("entries").getJSONObject(0);
        assertEquals("mizu", entry.getString("lookupWord"));
        assertEquals("water", entry.getString("comment"));
        assertEquals(taro, entry.getString("user"));
        String staticUrl = main.getString(R.string.static_url);
        // The stored files are fetched at static_url plus each upload path and must match the
        // recorded and picture bytes exactly.
        assertArrayEquals(SOUND, Backend.read(new URL(staticUrl + entry.getString("audioUploadPath")).openStream()));
        assertArrayEquals(Files.readAllBytes(picture.toPath()),
                Backend.read(new URL(staticUrl + entry.getString("imageUploadPath")).openStream()));
        // The home grid lists the new entry once it has reloaded.
        Backend.waitFor(() -> ((android.widget.GridView) main.findViewById(R.id.gridview)).getCount() == 1);
    }

    /** The browser the app opened since the last call, or null. */
    private Intent browserIntent() {
        // Drains the queue of started activities and skips any that are not ACTION_VIEW, so a
        // later call sees only activities started after this one.
        for (Intent intent; (intent = shadowOf(main).getNextStartedActivity()) != null;) {
            if (Intent.ACTION_VIEW.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    @Test
    public void twitterSignsInThroughTheBrowserOnceThenTweetsAtOnce() throws Exception {
        main.findViewById(R.id.twShareButton).performClick();
        assertTrue(main.findViewById(R.id.twShareButton).isSelected());
        postEntry("mizu");
        Intent[] browser = new Intent[1];
        // With no Twitter token yet, the post makes the app open the browser, and no tweet is sent
        // until the user comes back.
        Backend.waitFor(() -> (browser[0] = browserIntent()) != null);
        assertEquals(Collections.emptyList(), server.getTweets());

        // The user allows the app in the browser, which returns to the app.
        HttpURLConnection authenticate = (HttpURLConnection) new URL(browser[0].getDataString()).openConnection();
        // Not following the redirect exposes the Location the browser would go to next, which is
        // the app's callback.
        authenticate.setInstanceFollowRedirects(false);
        Uri back = Uri.parse(authenticate.getHeaderField("Location"));
        assertEquals("oauth://myahkvoice", back.getScheme() + "://" + back.getHost());
        // A new MainActivity built with that Uri in a VIEW intent plays the browser's return to
        // the app.
        Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, back)).setup();
        Backend.waitFor(() -> server.getTweets().size() == 1);
        // The status is the lookup word and the comment joined by one space.
        assertEquals("mizu water", server.getTweets().get(0));

        main.findViewById(R.id.twShareButton).performClick();
        postEntry("tida");
        Backend.waitFor(() -> server.getTweets().size() == 2);
        assertEquals("tida water", server.getTweets().get(1));
        // The token from the first sign-in is kept, so the second share needs no browser.
        assertEquals(null, browserIntent());

        // The reset turned sharing off: a post with the toggle untouched tweets nothing.
        assertFalse(main.findViewById(R.id.twShareButton).isSelected());
        postEntry("mizu");
        assertEquals(2, server.getTweets().size());
    }

    @Test
    public void facebookShareGoesThroughTheSession() throws Exception {
        Session.setAccount(new GraphUser() {
            public String getName() {
                return "taro";
            }

            public String getUsername() {
                return "taro";
            }

            public Map<String, Object> asMap() {
                return Collections.<String, Object>singletonMap("email", "taro@example.com");
            }
        });
        main.findViewById(R.id.fbShareButton).performClick();
        // Counts the statuses first, so the check looks only at the one this post adds.
        int before = Request.getPostedStatuses().size();
        postEntry("mizu");
        Backend.waitFor(() -> Request.getPostedStatuses().size() == before + 1);
        assertEquals("mizu water", Request.getPostedStatuses().get(before));
        // The share choice is saved in the app's preferences, while the toggle itself is off again
        // after the reset.
        assertTrue(main.getSharedPreferences("MyahkVoicePrefs", 0).getBoolean("postToFacebook", false));
        assertFalse(main.findViewById(R.id.fbShareButton).isSelected());
    }
}
