/*
 * Base for the app's Robolectric tests. Before each test it starts a StandInServer on a free port,
 * routes HTTP through it as a proxy and resets app-wide state; after each test it tears down the
 * launched activity and stops the server. Tests call launch() to bring MainActivity up, drive it
 * with click, chooseMode and answer, and read it back with chat, view, lines and adapter. Network
 * replies land on the main looper, so waitFor alternates idling the looper with short sleeps.
 * Stranger is a second chat client on the same server, so a test can play both sides.
 */
package com.ellera.omegle;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.belvanor.photoswapper.api.ApiHelper;
import com.belvanor.photoswapper.api.OmegleSimpleEventListener;
import com.belvanor.photoswapper.api.StartRequestParamsBuilder;
import com.ellera.omegle.activities.MainActivity;
import com.ellera.omegle.fragments.dialogs.BaseCustomDialogFragment;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import standin.StandInServer;

/**
 * Starts the stand-in servers and MainActivity as the app runs; helpers to drive and read the chat.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected StandInServer server;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    /**
     * Subclasses override this to make the server demand a captcha before chats start.
     */
    protected boolean captchaRequired() {
        return false;
    }

    @Before
    public void startServers() throws Exception {
        // Port 0 lets the server pick any free port, which is read back through getPort.
        server = StandInServer.start(0, captchaRequired());
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        // Both are app-wide statics, so they are reset here to keep one test's helper or click
        // count from leaking into the next.
        OmegleApplication.setApiHelper(null);
        OmegleApplication.NCLICKS = 0;
    }

    @After
    public void stopServers() {
        // Tests that never launch leave controller null. For the rest, the activity goes through
        // pause, stop and destroy, and its queued work runs before the server goes away.
        if (controller != null) {
            controller.pause().stop().destroy();
            idle();
        }
        server.stop();
    }

    protected MainActivity launch() {
        // setup() runs create, start, postCreate and resume, so the text chat fragment is in place
        // when this returns.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    protected static void idle() {
        // Runs every task already queued on the main looper, including fragment commits and posted
        // callbacks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the condition holds, for at most 10 s.
     */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // 500 rounds with a 20 ms sleep each give about 10 s; the closing assert checks once more
        // and fails with a message if the condition is still false.
        for (int i = 0; i < 500; i++) {
            idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        assertTrue("condition not met in time", condition.call());
    }

    protected Fragment chat() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    protected <T extends View> T view(int id) {
        // Unchecked cast: the caller's declared type decides the view class, and a wrong one fails
        // only where the result is used.
        return (T) chat().getView().findViewById(id);
    }

    protected void click(int id) {
        view(id).performClick();
        idle();
    }

    protected void chooseMode(int position) {
        // Goes through MainActivity.onOptionsItemSelected, which shows the dialog tagged modes.
        shadowOf(activity).clickMenuItem(R.id.menu_mode);
        ListView modes = (ListView) dialog("modes").getDialog().findViewById(android.R.id.list);
        // The position is the mode number that MainActivity.showMode receives; for example, 1 asks
        // for topics and 3 opens the question screen.
        modes.performItemClick(null, position, position);
        idle();
    }

    /**
     * Puts the text in the dialog's own field, then presses its OK button.
     */
    protected static void answer(BaseCustomDialogFragment dialog, EditText field, String text) {
        field.setText(text);
        dialog.getOkButton().performClick();
        idle();
    }

    protected static void answer(BaseCustomDialogFragment dialog, String text) {
        answer(dialog, textField(dialog), text);
    }

    /**
     * The text field that a dialog holds as its content.
     */
    protected static EditText textField(BaseCustomDialogFragment dialog) {
        // These dialogs put the view from getContentView as the first child of the R.id.fl layout.
        return (EditText) ((ViewGroup) dialog.getView().findViewById(R.id.fl)).getChildAt(0);
    }

    protected static StartRequestParamsBuilder request() {
        return new StartRequestParamsBuilder().useLanguageFeature();
    }

    /**
     * Connects the text chat with a new stranger.
     */
    protected Stranger connectWithStranger() throws Exception {
        // The left button starts a text chat; the stranger then asks the server for the same
        // simple mode, so the two are paired.
        click(R.id.btn_left);
        Stranger stranger = new Stranger(request().simpleMode());
        waitFor(() -> lines().contains("Connected") && stranger.events.contains("connected"));
        return stranger;
    }

    /**
     * Reads a field, private or not, by walking up the class chain. A name that no class has ends
     * with getSuperclass returning null and a NullPointerException on the next lookup.
     */
    protected static <T> T field(Object owner, String name) throws Exception {
        Class<?> type = owner.getClass();
        while (true) {
            try {
                java.lang.reflect.Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return (T) field.get(owner);
            } catch (NoSuchFieldException e) {
                type = type.getSuperclass();
            }
        }
    }

    protected BaseCustomDialogFragment dialog(String tag) {
        // Idles first, so a dialog shown through a pending transaction can be found by its tag.
        idle();
        return (BaseCustomDialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * The chat list's lines, as shown.
     */
    protected List<String> lines() {
        OmegleListAdapter adapter = adapter();
        List<String> lines = new ArrayList<>();
        // Each line is the text of the item's Spanned message, without its styling.
        for (int i = 0; i < adapter.getCount(); i++) {
            lines.add(adapter.getItem(i).getEventMessage().toString());
        }
        return lines;
    }

    protected OmegleListAdapter adapter() {
        return (OmegleListAdapter) ((ListFragment) chat()).getListAdapter();
    }

    /**
     * Another client of the chat server, through the app's own ApiHelper; it notes what it gets.
     */
    protected static class Stranger implements OmegleSimpleEventListener {
        /**
         * Field initializers run before the constructor body, so api already exists when
         * omegleStart is called, with this Stranger as its listener.
         */
        public final ApiHelper api = new ApiHelper(new OkHttpClient(), this);
        public final List<String> events = new ArrayList<>();
        /**
         * True once a fetch loop is running, so onConnected starts one only if
         * onConnectionEstablishedToServer has not already done so.
         */
        private boolean polling;

        public Stranger(Request startRequest) {
            api.omegleStart(startRequest);
        }

        private void poll() {
            polling = true;
            // The end-of-fetch callback is poll itself, so each finished fetch starts the next and
            // events keep flowing.
            api.omegleFetchEvents(this::poll);
        }

        public void onConnected() {
            events.add("connected");
            if (!polling) {
                poll();
            }
        }

        public void onConnectionEstablishedToServer() {
            poll();
        }

        public void onCaptchaRequired(String key) {
            // Only notes the request; CaptchaTest solves the captcha itself.
            events.add("captcha");
        }

        public void onCaptchaRejected() {
        }

        public void onError(String respText) {
            events.add("error:" + respText);
        }

        public void onGotMessage(String message) {
            events.add("message:" + message);
        }

        public void onStrangerCommonLikes(String commonLikesAsString) {
            events.add("likes:" + commonLikesAsString);
        }

        public void onServerMessage(String message) {
        }

        public void onQuestion(String question) {
            events.add("question:" + question);
        }

        public void onStrangerDisconnected() {
            events.add("disconnected");
        }

        public void onStrangerTyping() {
            events.add("typing");
        }

        public void onStrangerStoppedTyping() {
            events.add("stoppedTyping");
        }
    }
}
