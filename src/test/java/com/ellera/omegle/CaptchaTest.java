/*
 * Runs the app against a server that demands a captcha. The first test walks the captcha dialog
 * through an empty answer, a wrong one and a right one, then has a Stranger solve its own captcha
 * so the two connect. The second starts an image fetch through a socket that never answers and
 * recreates the activity while the fetch hangs. It then checks that the fetch's later error shows
 * no dialog and causes no crash.
 */
package com.ellera.omegle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.ImageView;

import com.belvanor.photoswapper.api.RecaptchaHandler;
import com.ellera.omegle.fragments.BaseOmegleFragment;
import com.ellera.omegle.fragments.dialogs.CaptchaDialogFragment;
import com.squareup.okhttp.ConnectionPool;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import standin.StandInServer;

public class CaptchaTest extends AppTest {

    @Override
    protected boolean captchaRequired() {
        return true;
    }

    /**
     * Waits until the dialog tagged captchaDialog is a different instance from previous, because a
     * rejected answer brings a new dialog instead of reusing the old one.
     */
    private CaptchaDialogFragment captchaOtherThan(CaptchaDialogFragment previous) throws Exception {
        waitFor(() -> {
            Object shown = activity.getSupportFragmentManager().findFragmentByTag("captchaDialog");
            return shown != null && shown != previous;
        });
        return (CaptchaDialogFragment) dialog("captchaDialog");
    }

    @Test
    public void theCaptchaIsAskedAgainUntilRightThenTheChatConnects() throws Exception {
        launch();
        click(R.id.btn_left);
        CaptchaDialogFragment first = captchaOtherThan(null);
        Bitmap image = ((BitmapDrawable) ((ImageView) first.getView().findViewById(R.id.iv_captcha)).getDrawable()).getBitmap();
        assertEquals(300, image.getWidth());
        // An empty answer fails validation: the dialog stays added and the field shows an error.
        answer(first, first.getView().findViewById(R.id.et), "");
        assertTrue(first.isAdded());
        assertNotNull(((EditText) first.getView().findViewById(R.id.et)).getError());
        // Appending x makes the word wrong, which brings a toast and a fresh dialog.
        answer(first, first.getView().findViewById(R.id.et), server.getLastCaptchaWord() + "x");

        CaptchaDialogFragment second = captchaOtherThan(first);
        assertEquals("Wrong captcha, please retry", ShadowToast.getTextOfLatestToast());
        assertNotSame(first, second);
        // Surrounding spaces and upper case are still accepted, since the chat goes on to connect.
        answer(second, second.getView().findViewById(R.id.et), " " + server.getLastCaptchaWord().toUpperCase() + " ");

        // The stranger also gets a captcha; it fetches the image and submits the server's last
        // word, so both sides connect.
        Stranger stranger = new Stranger(request().simpleMode());
        waitFor(() -> stranger.events.contains("captcha"));
        new RecaptchaHandler(StandInServer.CAPTCHA_KEY).fetchImage(new RecaptchaHandler.OnImageEventsListener() {
            public void onCaptchaReceived(Bitmap b, String challengeKey) {
                stranger.api.omegleSubmitCaptcha(challengeKey, server.getLastCaptchaWord());
            }

            public void onError() {
            }

            public void onStart() {
            }
        });
        waitFor(() -> lines().contains("Connected") && stranger.events.contains("connected"));
    }

    @Test
    public void aCaptchaOutlivingItsScreenIsDroppedWithoutACrash() throws Exception {
        launch();
        click(R.id.btn_left);
        captchaOtherThan(null);
        BaseOmegleFragment left = (BaseOmegleFragment) chat();
        boolean[] failed = new boolean[1];
        // A listening socket with a backlog of one that accepts connections but never replies, so
        // the image fetch hangs; accept waits at most 10 s.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            silent.setSoTimeout(10000);
            System.setProperty("http.proxyPort", String.valueOf(silent.getLocalPort()));
            // Pooled connections would still go to the old proxy, so they are dropped to make the
            // fetch connect to the silent socket.
            ConnectionPool.getDefault().evictAll();
            new RecaptchaHandler(StandInServer.CAPTCHA_KEY).fetchImage(
                    new RecaptchaHandler.SimpleCaptchaListener(left, OmegleApplication.getApiHelper()) {
                        public void onError() {
                            super.onError();
                            failed[0] = true;
                        }
                    });
            // Once the connection is accepted the fetch is in flight; the activity is recreated
            // under it, and the new screen must show no captcha dialog.
            try (Socket fetch = silent.accept()) {
                controller.recreate();
                activity = controller.get();
                assertNull(dialog("captchaDialog"));
            }
        }
        // Closing the socket at the end of the try ends the fetch with an error, which must reach
        // onError without a crash.
        waitFor(() -> failed[0]);
    }
}
