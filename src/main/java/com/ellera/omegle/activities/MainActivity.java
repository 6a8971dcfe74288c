/*
 * Hosts one chat screen at a time in the fragment container and lets the action bar's mode item
 * swap it. A menu press builds a single-choice dialog from the modes string array, and the chosen
 * index goes to showMode. showMode either builds a StandardOmegleListFragment with an explanation
 * text and a start request, or an AskQuestionOmegleListFragment, and replaces the container's
 * content with it. Common interests goes first through a topics dialog and switches only once
 * valid topics are entered. currentMode holds the mode last shown and picks the preselected choice
 * in the dialog.
 */
package com.ellera.omegle.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.Spanned;
import android.view.View;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;
import com.andreabaccega.widget.FormEditText;
import com.belvanor.photoswapper.api.StartRequestParamsBuilder;
import com.ellera.omegle.R;
import com.ellera.omegle.fragments.AskQuestionOmegleListFragment;
import com.ellera.omegle.fragments.StandardOmegleListFragment;
import com.ellera.omegle.fragments.dialogs.SingleChoiceFragmentDialog;
import com.ellera.omegle.fragments.dialogs.YesCancelFragment;
import com.squareup.okhttp.Request;

import java.util.ArrayList;

/**
 * The start: shows one chat mode at a time, text chat first; the action bar's item switches mode.
 */
public class MainActivity extends SherlockFragmentActivity {

	/**
	 * These values double as positions in R.array.modes, because the dialog hands its chosen index
	 * straight to showMode, so the array's order must match these numbers.
	 */
	private static final int MODE_TEXT_CHAT = 0;
	private static final int MODE_COMMON_INTERESTS = 1;
	private static final int MODE_ANSWER_QUESTIONS = 2;
	private static final int MODE_ASK_QUESTION = 3;

	/**
	 * Set only when a mode is actually shown, so choosing common interests and then cancelling its
	 * topics dialog leaves the earlier mode here.
	 */
	private int currentMode = MODE_TEXT_CHAT;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A window feature has to be requested before the content view is set, so this runs ahead
		// of setContentView; the spinner is then hidden until a chat needs it.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		setSupportProgressBarIndeterminateVisibility(false);

		// On recreation the fragment manager brings the container's fragment back from the saved
		// state, so a new text chat is shown only on a first start.
		if (savedInstanceState == null) {
			showMode(MODE_TEXT_CHAT);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.main_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() != R.id.menu_mode) {
			return super.onOptionsItemSelected(item);
		}
		// Entries may carry HTML markup, so each is turned into a Spanned before it is offered as
		// a choice.
		String[] modes = getResources().getStringArray(R.array.modes);
		Spanned[] values = new Spanned[modes.length];
		for (int i = 0; i < modes.length; i++) {
			values[i] = Html.fromHtml(modes[i]);
		}
		SingleChoiceFragmentDialog.build(new SingleChoiceFragmentDialog.OnItemSelectedListener() {
			@Override
			public void onItemSelected(int i) {
				showMode(i);
			}
		}, currentMode, R.string.choose_mode, values).show(getSupportFragmentManager(), "modes");
		return true;
	}

	private void showMode(int mode) {
		if (mode == MODE_COMMON_INTERESTS) {
			askTopics();
			return;
		}
		// Recorded before the fragment is built, so the next mode dialog preselects it.
		currentMode = mode;
		if (mode == MODE_ANSWER_QUESTIONS) {
			showChat(R.string.explanation_mode_answer_questions,
					new StartRequestParamsBuilder().useLanguageFeature().answerMode());
		} else if (mode == MODE_ASK_QUESTION) {
			show(new AskQuestionOmegleListFragment());
		} else {
			showChat(R.string.explanation_mode_text_chat,
					new StartRequestParamsBuilder().useLanguageFeature().simpleMode());
		}
	}

	/**
	 * Asks for the comma-separated topics, then shows the common interests chat on them.
	 */
	private void askTopics() {
		// An anonymous YesCancelFragment whose content is a single FormEditText; onOk runs when OK
		// is pressed.
		new YesCancelFragment() {
			private FormEditText topicsEditText;

			@Override
			protected View getContentView() {
				setTitle(R.string.enter_topics);
				topicsEditText = new FormEditText(getSherlockActivity(), null);
				return topicsEditText;
			}

			@Override
			protected boolean onOk() {
				// A false result keeps the dialog open, which LaunchTest relies on when OK is
				// pressed with no text.
				if (!topicsEditText.testValidity()) {
					return false;
				}
				ArrayList<String> topics = new ArrayList<String>();
				// Splits on commas, trims each piece and drops blanks, so " music,films ,, "
				// yields [music, films].
				for (String topic : topicsEditText.getText().toString().split(",")) {
					topic = topic.trim();
					if (topic.length() > 0) {
						topics.add(topic);
					}
				}
				// Only here, after valid topics, does the mode become common interests.
				currentMode = MODE_COMMON_INTERESTS;
				showChat(R.string.explanation_mode_common_interests,
						new StartRequestParamsBuilder().useLanguageFeature().topicsMode(topics));
				return true;
			}
		}.show(getSupportFragmentManager(), "topics");
	}

	private void showChat(int explanationResource, Request request) {
		StandardOmegleListFragment fragment = new StandardOmegleListFragment();
		Bundle arguments = new Bundle();
		arguments.putInt(StandardOmegleListFragment.EXPLANATION_RESOURCE, explanationResource);
		fragment.setArguments(arguments);
		// Only the explanation resource goes through the arguments Bundle; the start request is
		// given through this setter.
		fragment.setOmegleApiRequestArgument(request);
		show(fragment);
	}

	private void show(Fragment fragment) {
		// replace removes whatever fragment was in the container, so after the commit it holds
		// just the new one.
		getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commit();
	}
}
