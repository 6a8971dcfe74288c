/*
 * Checks what the app shows on first launch, and that each mode choice opens its screen with the
 * right start request. It also checks the ad rules: an interstitial try on every fifteenth left
 * click, and the banner hidden after a purchase.
 */
package com.ellera.omegle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.ellera.omegle.fragments.AskQuestionOmegleListFragment;
import com.ellera.omegle.fragments.BaseOmegleFragment;
import com.ellera.omegle.fragments.StandardOmegleListFragment;
import com.ellera.omegle.fragments.dialogs.BaseCustomDialogFragment;
import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class LaunchTest extends AppTest {

    @Test
    public void opensTheTextChatWithItsWelcomeTextActionBarAndAd() {
        launch();
        assertTrue(chat() instanceof StandardOmegleListFragment);
        // The mode's explanation text is the first list line.
        assertTrue(lines().get(0).startsWith("Text chat"));
        assertTrue(activity.getSupportActionBar().isShowing());
        AdView ad = view(R.id.adView);
        assertEquals(View.VISIBLE, ad.getVisibility());
        assertEquals("Ad", ad.getText().toString());
    }

    private String request(String parameter) {
        // Reads one query parameter of the current chat fragment's start request; the result is
        // null when the parameter is absent.
        return ((StandardOmegleListFragment) chat()).getOmegleApiRequestArgument().httpUrl().queryParameter(parameter);
    }

    @Test
    public void eachModeOpensItsScreen() {
        launch();
        chooseMode(2);
        assertTrue(lines().get(0).startsWith("Answer questions"));
        // Answer mode asks the server with wantsspy=1.
        assertEquals("1", request("wantsspy"));

        chooseMode(3);
        assertTrue(chat() instanceof AskQuestionOmegleListFragment);
        assertTrue(lines().get(0).startsWith("Ask a question"));

        chooseMode(1);
        BaseCustomDialogFragment topics = dialog("topics");
        // OK with no topics fails validation, so the question screen stays.
        topics.getOkButton().performClick();
        assertTrue(chat() instanceof AskQuestionOmegleListFragment);
        // Blanks and spaces are dropped, so the topics parameter becomes a JSON array of music and
        // films.
        answer(topics, " music,films ,, ");
        assertTrue(lines().get(0).startsWith("Common interests"));
        assertEquals("[\"music\",\"films\"]", request("topics"));

        chooseMode(0);
        assertTrue(lines().get(0).startsWith("Text chat"));
        // Back in text chat, the request carries no topics.
        assertEquals(null, request("topics"));
    }

    @Test
    public void everyFifteenthLeftClickTriesAnInterstitialAndAPurchaseHidesTheBanner() {
        launch();
        // With 13 clicks counted, click 14 tries no interstitial and click 15 logs one try.
        OmegleApplication.NCLICKS = 13;
        click(R.id.btn_left);
        assertTrue(ShadowLog.getLogsForTag("InterstitialAd").isEmpty());
        click(R.id.btn_left);
        assertEquals(1, ShadowLog.getLogsForTag("InterstitialAd").size());

        ((BaseOmegleFragment) chat()).setHasPurchasedValue(true);
        assertEquals(View.GONE, view(R.id.adView).getVisibility());
    }
}
