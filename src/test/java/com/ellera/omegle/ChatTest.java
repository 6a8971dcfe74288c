package com.ellera.omegle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.SoundPool;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.belvanor.photoswapper.api.ApiHelper;
import com.belvanor.photoswapper.api.SoundPoolManager;
import com.ellera.omegle.OmegleListAdapter.OmegleListItem;
import com.ellera.omegle.fragments.dialogs.BaseCustomDialogFragment;
import com.squareup.okhttp.OkHttpClient;

import org.junit.Test;
import org.robolectric.shadows.ShadowNotificationManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class ChatTest extends AppTest {

    /**
     * The typing and status footers are private fields of the chat fragment, so they are read by
     * name.
     */
    private TextView footer(String name) throws Exception {
        return field(chat(), name);
    }

    private boolean footerShows(String name, String text) throws Exception {
        return footer(name).getVisibility() == View.VISIBLE && footer(name).getText().toString().equals(text);
    }

    @Test
    public void textChatWithAStranger() throws Exception {
        launch();
        // Played sounds are cleared, so only sounds from this chat count.
        SoundPool pool = field(SoundPoolManager.getInstance(activity), "mSoundPool");
        shadowOf(pool).clearPlayed();
        click(R.id.btn_left);
        assertEquals("Connecting…", lines().get(0));
        Stranger stranger = new Stranger(request().simpleMode());
        waitFor(() -> lines().contains("Connected") && stranger.events.contains("connected"));
        // The left button's image switches to the on state once connected, and back to off when
        // the stranger quits.
        assertEquals(R.drawable.btn_chat_on, shadowOf(((ImageButton) view(R.id.btn_left)).getDrawable()).getCreatedFromResId());

        stranger.api.omegleStartTyping();
        waitFor(() -> footerShows("footerView", "Stranger is typing"));
        stranger.api.omegleSendMessage("hello, see http://example.org/a");
        waitFor(() -> lines().contains("hello, see http://example.org/a"));
        // A message from the stranger hides the typing footer and plays the pop sound.
        assertEquals(View.GONE, footer("footerView").getVisibility());
        assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.message_pop));
        stranger.api.omegleStopTyping();
        waitFor(() -> footerShows("footerView", "Stranger has stopped writing"));

        // Sending with an empty field adds no line and puts an error on the field.
        int shown = lines().size();
        click(R.id.btn_right);
        assertEquals(shown, lines().size());
        assertNotNull(((EditText) view(R.id.et)).getError());
        ((EditText) view(R.id.et)).setText("hi, stranger");
        click(R.id.btn_right);
        // The app's own message is added at the next position, and the field is emptied.
        assertEquals("hi, stranger", lines().get(shown));
        assertEquals("", ((EditText) view(R.id.et)).getText().toString());
        waitFor(() -> stranger.events.contains("message:hi, stranger"));

        stranger.api.omegleDisconnect();
        waitFor(() -> lines().contains("Stranger has quit"));
        assertEquals(R.drawable.btn_chat_off, shadowOf(((ImageButton) view(R.id.btn_left)).getDrawable()).getCreatedFromResId());
        // After the stranger quits, the text field is disabled.
        assertFalse(view(R.id.et).isEnabled());
    }

    @Test
    public void ownTypingIsReportedAndLeavingIsConfirmed() throws Exception {
        launch();
        Stranger stranger = connectWithStranger();
        ((EditText) view(R.id.et)).setText("I am wri");
        // Advances the looper clock by 300 ms, so the delayed typing notice is sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        waitFor(() -> stranger.events.contains("typing"));
        assertFalse(stranger.events.contains("stoppedTyping"));
        // Real time passes and the clock moves again with no new text; only then does the stranger
        // get stoppedTyping.
        Thread.sleep(1600);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        waitFor(() -> stranger.events.contains("stoppedTyping"));

        // During a chat the left button asks to confirm leaving: Cancel keeps the chat and leaves
        // its field enabled, while OK disconnects.
        click(R.id.btn_left);
        BaseCustomDialogFragment confirm = dialog("dialog");
        confirm.getCancelButton().performClick();
        idle();
        assertTrue(view(R.id.et).isEnabled());
        click(R.id.btn_left);
        dialog("dialog").getOkButton().performClick();
        waitFor(() -> stranger.events.contains("disconnected"));
        assertTrue(footerShows("footerView", "Disconnected"));
    }

    @Test
    public void commonInterestsAreShown() throws Exception {
        launch();
        chooseMode(1);
        // The app asks for music and films and the stranger for cats and films, so films is the
        // only common like on both sides.
        answer(dialog("topics"), "music, films");
        click(R.id.btn_left);
        Stranger stranger = new Stranger(request().topicsMode(List.of("cats", "films")));
        waitFor(() -> lines().contains("Stranger common likes[\"films\"]") && stranger.events.contains("likes:[\"films\"]"));
        assertTrue(lines().contains("Connected"));
    }

    @Test
    public void answeringShowsTheQuestionInBoldThenChats() throws Exception {
        launch();
        chooseMode(2);
        click(R.id.btn_left);
        // The asker poses the question, while the app and other join in answer mode, so the app
        // sees the question and chats with other.
        Stranger asker = new Stranger(request().questionMode("Which film made you cry?"));
        Stranger other = new Stranger(request().answerMode());
        waitFor(() -> lines().contains("Question: Which film made you cry?") && other.events.contains("connected"));
        Spanned question = adapter().getItem(lines().indexOf("Question: Which film made you cry?")).getEventMessage();
        // The bold span covers just the Question: prefix, the 10 characters from position 0.
        StyleSpan bold = question.getSpans(0, question.length(), StyleSpan.class)[0];
        assertEquals(0, question.getSpanStart(bold));
        assertEquals("Question: ".length(), question.getSpanEnd(bold));

        other.api.omegleSendMessage("Up, surely");
        waitFor(() -> lines().contains("Up, surely"));
        assertTrue(asker.events.contains("question:Which film made you cry?"));
    }

    @Test
    public void askingAQuestionShowsBothAnswerers() throws Exception {
        launch();
        chooseMode(3);
        click(R.id.btn_left);
        BaseCustomDialogFragment ask = dialog("dialog");
        // A question that is too short is rejected and the dialog stays; the full question closes
        // it.
        answer(ask, "Why sky?");
        assertTrue(ask.isAdded());
        answer(ask, "Why is the sky blue?");
        assertFalse(ask.isAdded());
        // Two answer-mode strangers join the app's question; the first to speak is shown on the
        // left and the second on the right.
        Stranger first = new Stranger(request().answerMode());
        Stranger second = new Stranger(request().answerMode());
        waitFor(() -> lines().contains("Question: Why is the sky blue?") && second.events.contains("question:Why is the sky blue?"));

        first.api.omegleStartTyping();
        second.api.omegleStartTyping();
        waitFor(() -> footerShows("footerSpyee1", "Stranger 1 is typing…") && footerShows("footerSpyee2", "Stranger 2 is typing…"));
        first.api.omegleSendMessage("Scattering");
        waitFor(() -> lines().contains("Scattering"));
        second.api.omegleSendMessage("Because");
        waitFor(() -> lines().contains("Because"));
        assertEquals(OmegleListItem.Source.userLeft, adapter().getItem(lines().indexOf("Scattering")).getMessageSource());
        assertEquals(OmegleListItem.Source.userRight, adapter().getItem(lines().indexOf("Because")).getMessageSource());
        // A message from the first stranger hides that stranger's typing footer.
        assertEquals(View.GONE, footer("footerSpyee1").getVisibility());

        second.api.omegleDisconnect();
        waitFor(() -> footerShows("footerSpyee2", "Stranger 2 has disconnected"));
        // When one answerer leaves, the app's side ends with a Disconnected line, and the other
        // answerer is disconnected too.
        assertEquals("Disconnected", lines().get(lines().size() - 1));
        waitFor(() -> first.events.contains("disconnected"));

        chooseMode(3);
        click(R.id.btn_left);
        // The ask dialog opens again with the last question filled in.
        assertEquals("Why is the sky blue?", textField(dialog("dialog")).getText().toString());
    }

    @Test
    public void notificationsWhilePausedHoldTheLastFiveMessagesThenTheLeaving() throws Exception {
        launch();
        Stranger stranger = connectWithStranger();
        // With audio off, the notification uses only vibration as its default.
        activity.getSharedPreferences("preferences", Context.MODE_PRIVATE).edit().putBoolean("audio", false).commit();
        controller.pause();
        ShadowNotificationManager notifications = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
        // Seven messages arrive while paused. The notification shows the newest as its text, and
        // the newest five, m7 down to m3, newest first, as its big text.
        for (int i = 1; i <= 7; i++) {
            stranger.api.omegleSendMessage("m" + i);
        }
        waitFor(() -> lines().contains("m7"));
        Notification n = notifications.getNotification(1);
        assertEquals(Notification.DEFAULT_VIBRATE, n.defaults);
        assertEquals("Stranger: m7", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Stranger: m7\nStranger: m6\nStranger: m5\nStranger: m4\nStranger: m3\n",
                n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());

        stranger.api.omegleDisconnect();
        waitFor(() -> lines().contains("Stranger has quit"));
        // The leaving replaces the same notification, id 1, under a new title.
        assertEquals("Stranger disconnected", notifications.getNotification(1).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        controller.resume();
        // Resuming clears every notification.
        assertEquals(0, notifications.size());
    }

    @Test
    public void aFetchOfTheLastChatEndingInTheNextStartsNoSecondPoll() throws Exception {
        List<Runnable> fetches = new ArrayList<>();
        // This helper never fetches; it keeps each fetch's end callback, so the test can finish
        // the fetches in any order.
        OmegleApplication.setApiHelper(new ApiHelper(new OkHttpClient()) {
            @Override
            public void omegleFetchEvents(Runnable fetchEnded) {
                fetches.add(fetchEnded);
            }
        });
        launch();
        click(R.id.btn_left);
        waitFor(() -> fetches.size() == 1);
        // Leaves the first chat through the confirm dialog and starts a second one, which queues a
        // second fetch.
        click(R.id.btn_left);
        dialog("dialog").getOkButton().performClick();
        click(R.id.btn_left);
        waitFor(() -> fetches.size() == 2);
        // Ending the old chat's fetch starts nothing, while ending the current one starts one more
        // poll, giving 3 recorded fetches.
        fetches.get(0).run();
        fetches.get(1).run();
        assertEquals(3, fetches.size());
    }
}
