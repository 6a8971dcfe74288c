package com.ellera.omegle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.ImageView;

import com.belvanor.photoswapper.api.RecaptchaHandler;
import com.ellera.omegle.fragments.dialogs.CaptchaDialogFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

public class CaptchaTest extends AppTest {

    @Override
    protected boolean captchaRequired() {
        return true;
    }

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
        answer(first, first.getView().findViewById(R.id.et), "");
        assertTrue(first.isAdded());
        assertNotNull(((EditText) first.getView().findViewById(R.id.et)).getError());
        answer(first, first.getView().findViewById(R.id.et), server.getLastCaptchaWord() + "x");

        CaptchaDialogFragment second = captchaOtherThan(first);
        assertEquals("Wrong captcha, please retry", ShadowToast.getTextOfLatestToast());
        assertNotSame(first, second);
        answer(second, second.getView().findViewById(R.id.et), " " + server.getLastCaptchaWord().toUpperCase() + " ");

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
}
