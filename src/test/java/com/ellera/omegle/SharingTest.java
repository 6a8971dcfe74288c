/*
 * Checks, under Robolectric, how the chat screen shares pictures and finished chats with a
 * connected stranger. Each test drives the activity through its shadow: it clicks menu items,
 * answers the dialog and hands results back with receiveResult. It then fetches what was uploaded
 * over HTTP and checks its size or text. The camera path depends on MediaProvider: the app calls
 * it with the file path for the photo, and the test reads that path from the static field and
 * writes the photo there before returning the result.
 */
package com.ellera.omegle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.EditText;

import com.belvanor.photoswapper.api.ApiHelper;
import com.ellera.omegle.OmegleListAdapter.OmegleListItem;
import com.ellera.omegle.OmegleListAdapter.OmegleListItem.Source;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.List;

import javax.imageio.ImageIO;

public class SharingTest extends AppTest {

    /**
     * The device's media provider, as far as the camera's hand-over needs it: it scans the file that
     * the photo goes to and names it by a content address.
     */
    public static class MediaProvider extends ContentProvider {
        /**
         * Path given to the last call(); static so the test can read it after the app has reached
         * the provider through the resolver; null until the first call and kept between calls.
         */
        static String scanned;

        /**
         * Ignores the method name and extras: records the path and answers a fixed content address
         * under EXTRA_STREAM, whatever the path.
         */
        @Override
        public Bundle call(String method, String path, Bundle extras) {
            scanned = path;
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
            return out;
        }

        /**
         * Apart from call(), each provider method stores nothing and answers true, null or 0.
         */
        public boolean onCreate() {
            return true;
        }

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return null;
        }

        public String getType(Uri uri) {
            return null;
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * A blank RGB image of the given size as PNG bytes, so only its dimensions matter to the app.
     */
    private static byte[] png(int width, int height) throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", png);
        return png.toByteArray();
    }

    /**
     * Plain GET of the link with a new client each time, answering the whole body as bytes.
     */
    private static byte[] fetch(String link) throws Exception {
        return new OkHttpClient().newCall(new Request.Builder().url(link).build()).execute().body().bytes();
    }

    /**
     * Waits for the stranger to get the link of a shared picture; answers the picture as uploaded.
     */
    private BufferedImage sharedPicture(Stranger stranger, int number) throws Exception {
        // The link number is the upload's number, 1 for the first picture of a run and 2 for the
        // second.
        String message = "Look at this picture: http://uploads.example/u/" + number;
        waitFor(() -> stranger.events.contains("message:" + message));
        assertTrue(lines().contains(message));
        byte[] jpeg = fetch("http://uploads.example/u/" + number);
        // Byte 0 is taken as the low half and byte 1 as the high half, so byte 0 must be 0xff and
        // byte 1 must be 0xd8.
        assertEquals(0xd8ff, (jpeg[0] & 0xff) | (jpeg[1] & 0xff) << 8);
        return ImageIO.read(new ByteArrayInputStream(jpeg));
    }

    @Test
    public void picturesFromTheGalleryAndTheCameraAreScaledUploadedAndTheirLinksSent() throws Exception {
        launch();
        Stranger stranger = connectWithStranger();
        ShadowActivity shadow = shadowOf(activity);
        shadow.clickMenuItem(R.id.menu_pick_from_gallery);
        // Nothing is started before the terms dialog is confirmed.
        assertNull(shadow.peekNextStartedActivityForResult());
        dialog("tosDialog").getOkButton().performClick();
        idle();
        Intent pick = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        Uri picked = Uri.parse("content://media/picture/1");
        // Makes the app's content resolver open these PNG bytes for the picked address.
        shadowOf(activity.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png(1600, 1200)));
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        BufferedImage picture = sharedPicture(stranger, 1);
        // 1600×1200 is expected as 800×600, and the later 900×1800 as 400×800: in both the longer
        // side is 800 and the ratio is kept.
        assertEquals(800, picture.getWidth());
        assertEquals(600, picture.getHeight());

        // Registered before the camera click, since that click is what calls the provider and sets
        // the path that the photo is written to next.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        shadow.clickMenuItem(R.id.menu_take_a_photo);
        // The terms were accepted during the gallery step, so no dialog appears this time.
        assertNull(dialog("tosDialog"));
        Intent camera = shadow.getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // Writes the photo to the scanned path before the result comes back, and the result
        // carries no data, so the upload can only come from that file.
        try (FileOutputStream photo = new FileOutputStream(MediaProvider.scanned)) {
            photo.write(png(900, 1800));
        }
        shadow.receiveResult(camera, Activity.RESULT_OK, null);
        picture = sharedPicture(stranger, 2);
        assertEquals(400, picture.getWidth());
        assertEquals(800, picture.getHeight());
    }

    /**
     * Hands the result to the app, then waits for the upload error that it ends in.
     */
    private void failsToUpload(ShadowActivity shadow, Intent request, Intent result) throws Exception {
        // Clears earlier toasts so an old error can't end this wait.
        ShadowToast.reset();
        shadow.receiveResult(request, Activity.RESULT_OK, result);
        waitFor(() -> activity.getString(R.string.unable_to_upload_error).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void picturesThatCannotBeOpenedOrReadEndInAnUploadError() throws Exception {
        // As on a device, data that is no image decodes to no bitmap.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        launch();
        Stranger stranger = connectWithStranger();
        ShadowActivity shadow = shadowOf(activity);
        shadow.clickMenuItem(R.id.menu_pick_from_gallery);
        dialog("tosDialog").getOkButton().performClick();
        idle();
        Uri picked = Uri.parse("content://media/picture/1");
        // Text bytes, which with invalid data disallowed decode to no bitmap.
        shadowOf(activity.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream("no picture".getBytes()));
        failsToUpload(shadow, shadow.getNextStartedActivityForResult().intent, new Intent().setData(picked));
        // The terms were accepted above, so the pick starts without the dialog.
        shadow.clickMenuItem(R.id.menu_pick_from_gallery);
        failsToUpload(shadow, shadow.getNextStartedActivityForResult().intent,
                new Intent().setData(Uri.fromFile(new File("/no/such/picture.png"))));

        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        shadow.clickMenuItem(R.id.menu_take_a_photo);
        // Deleted after the click, so the photo path holds no file when the result arrives.
        new File(MediaProvider.scanned).delete();
        failsToUpload(shadow, shadow.getNextStartedActivityForResult().intent, null);
        // None of the three failures sent a link, so the stranger saw only the connection.
        assertEquals(List.of("connected"), stranger.events);
    }

    @Test
    public void smallPicturesKeepTheirSize() throws Exception {
        // doInBackground is called directly and onPostExecute has an empty body, so the processing
        // runs on the test thread and only its result is checked.
        ByteArrayOutputStream jpeg = new ImageProcesserAsyncTask() {
            @Override
            protected void onPostExecute(ByteArrayOutputStream finalBitmap) {
            }
        }.doInBackground(new ByteArrayInputStream(png(640, 480)));
        // 640×480 is within the 800 bound seen above, so the size stays.
        BufferedImage picture = ImageIO.read(new ByteArrayInputStream(jpeg.toByteArray()));
        assertEquals(640, picture.getWidth());
        assertEquals(480, picture.getHeight());
    }

    @Test
    public void aFinishedChatIsUploadedAndShared() throws Exception {
        launch();
        Stranger stranger = connectWithStranger();
        // The stranger's message, the reply typed below and the quit notice make up the transcript
        // checked at the end.
        stranger.api.omegleSendMessage("Hi there");
        waitFor(() -> lines().contains("Hi there"));
        ((EditText) view(R.id.et)).setText("Hello");
        click(R.id.btn_right);
        stranger.api.omegleDisconnect();
        waitFor(() -> lines().contains("Stranger has quit"));
        // The share item is present once the stranger has quit.
        assertNotNull(activity.findViewById(R.id.menu_share_chat));

        shadowOf(activity).clickMenuItem(R.id.menu_share_chat);
        // The chooser starts only after the upload answers, so the test polls for it.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real share intent under EXTRA_INTENT, and its text holds the link.
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        String link = text.substring(text.indexOf("http://"));
        // One "source: message" line per item, with system notices, the stranger's line and the
        // user's own reply in the order they appeared.
        assertEquals("system: Connecting…\nsystem: Connected\nstranger: Hi there\nyou: Hello\nsystem: Stranger has quit\n",
                new String(fetch(link), "UTF-8"));
    }

    @Test
    public void uploadedConversationsSkipTheWelcomeAndCanNameASecondStranger() throws Exception {
        List<OmegleListItem> items = List.of(new OmegleListItem(Source.welcome, new Date(), "Welcome"),
                new OmegleListItem(Source.userLeft, new Date(), "one"), new OmegleListItem(Source.userRight, new Date(), "two"));
        // A one-element array, so the anonymous listener can hand the link back out.
        String[] link = new String[1];
        new ApiHelper(new OkHttpClient()).uploadConversation(items, false, new ApiHelper.OnConversationUploadedListener() {
            public void onURL(String url) {
                link[0] = url;
            }

            public void onError() {
            }
        });
        // onError records nothing, so only a link ends this wait.
        waitFor(() -> link[0] != null);
        // The welcome item is left out, userLeft is named "stranger" and, with false passed,
        // userRight is named "stranger2".
        assertEquals("stranger: one\nstranger2: two\n", new String(fetch(link[0]), "UTF-8"));
    }
}
