/*
 * Runs a question chat session: the user poses a question, two strangers are paired, and the user
 * watches their replies in a list while the text field and right button stay disabled. A
 * left-button tap opens a question dialog and starts the session through ApiHelper, or disconnects
 * when a session is open. ApiHelper reports server events through omegleSpyEventListener, which
 * fills the adapter and two footer rows that show each stranger's typing or leaving state. Once
 * connected, a self-rescheduling fetch loop polls for events until stopUpdater runs. While the
 * fragment is paused, incoming messages raise notifications instead of a sound, and sharing
 * uploads the transcript and sends the returned URL through a chooser.
 */
package com.ellera.omegle.fragments;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.belvanor.photoswapper.api.ApiHelper;
import com.belvanor.photoswapper.api.OmegleSpyEventListener;
import com.belvanor.photoswapper.api.RecaptchaHandler;
import com.belvanor.photoswapper.api.RecaptchaHandler.SimpleCaptchaListener;
import com.belvanor.photoswapper.api.SoundPoolManager;
import com.belvanor.photoswapper.api.StartRequestParamsBuilder;
import com.ellera.omegle.NotificationsHandler;
import com.ellera.omegle.OmegleListAdapter;
import com.ellera.omegle.OmegleListAdapter.OmegleListItem;
import com.ellera.omegle.R;
import com.ellera.omegle.fragments.dialogs.AskQuestionDialogFragment;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;

import java.util.ArrayList;
import java.util.Date;

public class AskQuestionOmegleListFragment extends BaseOmegleFragment {

	/**
	 * The omegle api interface implementation
	 */
	private ApiHelper omegleApi;

	/**
	 * The adapter
	 */
	private OmegleListAdapter adapter;

	/**
	 * The solver for recaptchas
	 */
	protected RecaptchaHandler recaptchaHandler;

	/**
	 * Check if the chat is open
	 */
	private boolean isConnected = false;

	private Handler updater;

	/**
	 * Footer rows under the list for stranger 1 and stranger 2; they stay GONE, taking no space,
	 * until a typing or disconnect event fills them.
	 */
	private TextView footerSpyee1;
	private TextView footerSpyee2;

	private NotificationsHandler mNotificationsHandler;
	private SoundPoolManager mSoundPoolManager;

	/**
	 * True between onPause and onResume; onSpyeeMessage reads it to pick a notification over a pop
	 * sound.
	 */
	private boolean shouldUseNotificationHandler = false;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mNotificationsHandler = new NotificationsHandler(getActivity());

		mSoundPoolManager = SoundPoolManager.getInstance(getActivity());

		// The field initializer for the listener has already run here, so every event callback
		// below reaches this fragment's adapter and footers.
		omegleApi = new ApiHelper(new OkHttpClient(), omegleSpyEventListener);

		footerSpyee1 = (TextView) LayoutInflater.from(getSherlockActivity()).inflate(R.layout.footerview, null);
		footerSpyee2 = (TextView) LayoutInflater.from(getSherlockActivity()).inflate(R.layout.footerview, null);

		// Hidden before being added, so a fresh list shows no blank status rows.
		hideFooterSpyee1();
		hideFooterSpyee2();

		// Footers are added before setListAdapter because ListView on older platform versions
		// rejects addFooterView once an adapter is set.
		getListView().addFooterView(footerSpyee1);
		getListView().addFooterView(footerSpyee2);

		adapter = new OmegleListAdapter();
		setListAdapter(adapter);

		// No text is sent from this side in question mode, so the send button and the text field
		// start disabled.
		btnRight.setEnabled(false);

		et.setEnabled(false);

		// This welcome row makes the count 1, which is why onCreateOptionsMenu needs more than one
		// row before offering to share.
		adapter.addItemAndInvalidate(OmegleListAdapter.OmegleListItem.Source.welcome, Html.fromHtml(getString(R.string.explanation_mode_ask_question)));

		setHasOptionsMenu(true);
	}

	private void updateFooterSpyee1(SpannableString sp) {
		footerSpyee1.setText(sp);
		footerSpyee1.setVisibility(View.VISIBLE);
	}

	private void updateFooterSpyee2(SpannableString sp) {
		footerSpyee2.setText(sp);
		footerSpyee2.setVisibility(View.VISIBLE);
	}

	private void hideFooterSpyee1() {
		footerSpyee1.setVisibility(View.GONE);
	}

	private void hideFooterSpyee2() {
		footerSpyee2.setVisibility(View.GONE);
	}

	@Override
	protected void onClickBtnLeft(ImageButton btn) {
		GoogleAnalyticsTracker.getInstance().trackEvent("Clicks", "Button", "Left", 0);

		// Acts as a toggle: when idle the dialog collects a question and its callback starts the
		// session; when connected the tap ends it.
		if (!isConnected) {

			AskQuestionDialogFragment dialogFragment = new AskQuestionDialogFragment() {
				@Override
				public void onQuestionSetted(String question) {
					doConnect(new StartRequestParamsBuilder().questionMode(question));
				}
			};

			dialogFragment.show(getFragmentManager(), "dialog");
		} else
			doDisconnect();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// With only the welcome row the count is 1 and no share item appears; doDisconnect
		// invalidates the menu so this check runs again after a session.
		if ( !isConnected && getListAdapter().getCount() > 1) {
			inflater.inflate(R.menu.share_menu, menu);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_share_chat) {
			ArrayList<OmegleListAdapter.OmegleListItem> items = new ArrayList<OmegleListAdapter.OmegleListItem>();

			// Copies every adapter row, system lines included, into the list that
			// uploadConversation sends.
			for (int i = 0; i < getListAdapter().getCount(); i++) {
				items.add((OmegleListAdapter.OmegleListItem) getListAdapter().getItem(i));
			}

			final ProgressDialog mProgressDialog = new ProgressDialog(getActivity());
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.setTitle(R.string.please_wait);
			mProgressDialog.setMessage(getString(R.string.creating_the_image));
			// Not cancelable, so the dialog stays up until one of the two upload callbacks
			// dismisses it.
			mProgressDialog.setCancelable(false);
			mProgressDialog.show();

			GoogleAnalyticsTracker.getInstance().trackEvent("Share", "Chat", "", 0);

			omegleApi.uploadConversation(items, true, new ApiHelper.OnConversationUploadedListener() {

				@Override
				public void onURL(String url) {

					mProgressDialog.dismiss();

					// then share
					Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
					sharingIntent.setType("text/plain");
					sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Omegle Plus Chat");
					sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Take a look at this chat I had using Omegle Plus for Android: " + url);
					startActivity(Intent.createChooser(sharingIntent, "Share via"));
				}

				@Override
				public void onError() {
					mProgressDialog.dismiss();
					Toast.makeText(getSherlockActivity(), "Error: Cannot share", Toast.LENGTH_LONG).show();
				}
			});

			return true;
		}

		return false;
	}

	/**
	 * Starts the chat
	 */
	private void doConnect(Request params) {

		GoogleAnalyticsTracker.getInstance().trackEvent("Connection", "Open", "", 0);
		btnLeft.setImageResource(R.drawable.btn_chat_idle);
		// Clears the disconnect text a previous session may have left in the footers.
		hideFooterSpyee1();
		hideFooterSpyee2();

		omegleApi.omegleStart(params);

		// This status row lasts only until onConnect, which wipes the list, including the welcome
		// text.
		OmegleListAdapter.OmegleListItem item = new OmegleListAdapter.OmegleListItem(OmegleListAdapter.OmegleListItem.Source.system, new Date(),
		        getSherlockActivity().getString(R.string.connecting));
		adapter.addItem(item);
		adapter.notifyDataSetChanged();

		// The spinner is turned off by onConnect or onDisconnect, and shown again while a captcha
		// image loads.
		getSherlockActivity().setSupportProgressBarIndeterminateVisibility(true);
	}

	private boolean stopUpdating = false;

	/**
	 * Reached through onConnectionEstablishedToServer; stopUpdating is reset before startUpdater
	 * because a previous stopUpdater left it true and startUpdater would otherwise do nothing.
	 */
	protected void onConnect() {
		stopUpdating = false;
		this.isConnected = true;
		adapter.removeAll();
		adapter.notifyDataSetChanged();

		// Start polling the server for events
		startUpdater();

		btnLeft.setImageResource(R.drawable.btn_chat_on);

		// Server callbacks can arrive after the activity is gone, so the spinner is only touched
		// when it exists.
		if (getSherlockActivity() != null)
			getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);

	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	protected void doDisconnect() {
		GoogleAnalyticsTracker.getInstance().trackEvent("Connection", "Close", "", 0);

		// The server is told first, then the local teardown runs; the menu is rebuilt last so
		// onCreateOptionsMenu sees isConnected as false.
		omegleApi.omegleDisconnect();
		onDisconnect();
		getSherlockActivity().supportInvalidateOptionsMenu(); /* force redrawing */

	}

	/**
	 * Handle the actual disconnection
	 */
	protected void onDisconnect() {
		// Polling stops first so no pending fetch schedules another one after teardown.
		stopUpdater();
		isConnected = false;

		adapter.addItemAndInvalidate(OmegleListAdapter.OmegleListItem.Source.system, getString(R.string.disconnected));
		btnLeft.setImageResource(R.drawable.btn_chat_off);

		getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);
	}

	/**
	 * Each fetch captures this count when it starts and reschedules only if it is unchanged.
	 * Example: a fetch starts at 3, the user disconnects (4) and reconnects; the old fetch then
	 * sees 4, not 3, and stops, leaving only the new loop.
	 */
	private int updaterStops;

	/**
	 * Polls by recursion: each finished fetch schedules the next one. The loop ends when
	 * stopUpdater runs: a fetch begun before that schedules no next one, even once polling has
	 * started again.
	 */
	private void startUpdater() {
		Log.d("StartUpdater", "StartUpdater" + stopUpdating);
		if (!stopUpdating) {
			final int stops = updaterStops;
			omegleApi.omegleFetchEvents(new Runnable() {

				@Override
				public void run() {
					if (stops == updaterStops) {
						startUpdater();
					}
				}
			});
		}
	}

	/**
	 * Sets the flag and counts the stop. A fetch already in flight still completes, but it
	 * schedules no further fetch.
	 */
	private void stopUpdater() {
		stopUpdating = true;
		updaterStops++;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// After stopping the poll, a server disconnect is sent only when ApiHelper reports a
		// non-empty chat ID.
		stopUpdater();

		if (omegleApi != null && !TextUtils.isEmpty(omegleApi.getOmegleChatID()))
			omegleApi.omegleDisconnect();
	}

	/**
	 * Handle the click of the second button
	 * 
	 * @param btn
	 */
	@Override
	protected void onClickBtnRight(ImageButton btn) {
		// Only records the click; nothing is sent from this button.
		GoogleAnalyticsTracker.getInstance().trackEvent("Clicks", "Button", "Right", 0);

	}

	/**
	 * Implements the functions that are called by the event manager when triggered
	 */
	private OmegleSpyEventListener omegleSpyEventListener = new OmegleSpyEventListener() {

		@Override
		public void onError(String error) {
			Log.d("AskListener", "Error: " + error);

			// The error text becomes a system row, then only the local teardown runs, with no
			// server disconnect call.
			OmegleListItem item = new OmegleListAdapter.OmegleListItem(OmegleListAdapter.OmegleListItem.Source.system, new Date(), error);
			adapter.addItem(item);
			adapter.notifyDataSetChanged();
			onDisconnect();
		}

		@Override
		public void onConnectionEstablishedToServer() {
			Log.d("AskListener", "Established");
			onConnect();
		}

		@Override
		public void onConnected() {
			Log.d("AskListener", "onConnected");

			// If this event comes before onConnectionEstablishedToServer, onConnect runs here so
			// polling starts and the list is wiped before the connected row is added.
			if (!isConnected)
				onConnectionEstablishedToServer();
			if (getSherlockActivity() != null) {
				OmegleListItem item = new OmegleListAdapter.OmegleListItem(OmegleListAdapter.OmegleListItem.Source.system, new Date(),

				getSherlockActivity().getString(R.string.connected));
				adapter.addItem(item);
				adapter.notifyDataSetChanged();
			}
		}

		@Override
		public void onCaptchaRequired(String captchaKey) {
			Log.d("AskListener", "Captcha Required");

			// A new handler is made for each captcha key; SimpleCaptchaListener receives this
			// fragment and the API helper, and the spinner shows while the image loads.
			recaptchaHandler = new RecaptchaHandler(captchaKey);
			recaptchaHandler.fetchImage(new SimpleCaptchaListener(AskQuestionOmegleListFragment.this, omegleApi));

			getSherlockActivity().setSupportProgressBarIndeterminateVisibility(true);
		}

		@Override
		public void onCaptchaRejected() {
			Log.d("AskListener", "Captcha Reject");
			Toast.makeText(getActivity(), R.string.captcha_rejected_error, Toast.LENGTH_LONG).show();
		}

		// The text before the first '@' becomes bold and takes that stranger's colour; every '@'
		// is removed. Example: "AB@CD" gives atIndex 2, text "ABCD", spans over "AB". A which of 1
		// uses the left colour, any other value the right.
		private SpannableString buildSpannableString(int which, String unspannedString) {
			String tmpString = unspannedString;
			int atIndex = tmpString.indexOf('@');
			tmpString = tmpString.replace("@", "");
			SpannableString ssb = new SpannableString(tmpString);
			int color;
			if (which == 1) {
				color = getSherlockActivity().getResources().getColor(R.color.userLeftBackgroundColor);
			} else {
				color = getSherlockActivity().getResources().getColor(R.color.userRightBackgroundColor);
			}
			ForegroundColorSpan fcs = new ForegroundColorSpan(color);
			StyleSpan bss = new StyleSpan(android.graphics.Typeface.BOLD);
			ssb.setSpan(bss, 0, atIndex, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			ssb.setSpan(fcs, 0, atIndex, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			return ssb;
		}

		@Override
		public void onSpyeeTyping(int which) {
			// The stranger number is filled into the resource string before styling.
			String tmpString = String.format(getSherlockActivity().getString(R.string.stranger_d_is_typing), which);
			SpannableString sString = buildSpannableString(which, tmpString);
			if (which == 1) {
				updateFooterSpyee1(sString);
			} else {
				updateFooterSpyee2(sString);
			}

		}

		@Override
		public void onSpyeeStoppedTyping(int which) {

			// Any value other than 1 is treated as stranger 2, as in the other callbacks.
			if (which == 1) {
				hideFooterSpyee1();
			} else {
				hideFooterSpyee2();
			}

		}

		@Override
		public void onSpyeeMessage(int which, String message) {

			// The message has arrived, so that stranger's typing footer is hidden; stranger 1 goes
			// on the left, any other on the right.
			if (which == 1) {
				hideFooterSpyee1();

				OmegleListItem item = new OmegleListAdapter.OmegleListItem(OmegleListAdapter.OmegleListItem.Source.userLeft, new Date(), message);
				adapter.addItem(item);
				adapter.notifyDataSetChanged();
			} else {
				hideFooterSpyee2();

				OmegleListItem item = new OmegleListAdapter.OmegleListItem(OmegleListAdapter.OmegleListItem.Source.userRight, new Date(), message);
				adapter.addItem(item);
				adapter.notifyDataSetChanged();
			}

			// The notification label joins the number, e.g. which 2 gives "Stranger2 :".
			if (shouldUseNotificationHandler) {
				// If the chat is not visible, trigger a notification
				mNotificationsHandler.addReceivedMessage("Stranger" + which + " :", message);
				mNotificationsHandler.fire();
			} else {
				// if the chat is visible, just play a "pop" sound
				mSoundPoolManager.pop();
			}

		}

		@Override
		public void onSpyeeDisconnected(int which) {
			// getString needs the activity, so the event is dropped once it is gone.
			if (getSherlockActivity() == null)
				return;

			String tmpString = String.format(getSherlockActivity().getString(R.string.stranger_d_disconnected), which);
			SpannableString sString = buildSpannableString(which, tmpString);
			// The leaving stranger's footer shows its message and the other footer is hidden; then
			// the whole session ends, so one stranger leaving disconnects both.
			if (which == 1) {
				updateFooterSpyee1(sString);
				hideFooterSpyee2();
			} else {
				updateFooterSpyee2(sString);
				hideFooterSpyee1();
			}

			doDisconnect();
		}

		@Override
		public void onQuestion(String question) {
			// Only the label prefix is bold: the span covers 0 to qLength, e.g. a 10-character
			// label bolds characters 0 to 10 and leaves the question plain.
			String questionStr = getSherlockActivity().getString(R.string.question);
			int qLength = questionStr.length();

			SpannableString spanned = new SpannableString(questionStr + question);
			StyleSpan bss = new StyleSpan(android.graphics.Typeface.BOLD);
			spanned.setSpan(bss, 0, qLength, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

			OmegleListItem item = new OmegleListAdapter.OmegleListItem(OmegleListAdapter.OmegleListItem.Source.system, new Date(), spanned);
			adapter.addItem(item);
			adapter.notifyDataSetChanged();
		}

		// Server messages are shown as plain system rows.
		public void onServerMessage(String msg) {
			OmegleListItem item = new OmegleListAdapter.OmegleListItem(OmegleListAdapter.OmegleListItem.Source.system, new Date(), msg);
			adapter.addItem(item);
			adapter.notifyDataSetChanged();
		}
	};

	@Override
	public void onResume() {
		super.onResume();

		// Keep track of the fact that i need to reset
		shouldUseNotificationHandler = false;
		// Coming back clears any shown notification and its stored events, so a later notification
		// starts empty.
		mNotificationsHandler.cancelNotification();
		mNotificationsHandler.clearEvents();
	}

	@Override
	public void onPause() {
		super.onPause();
		// From here until onResume, incoming messages go to notifications.
		shouldUseNotificationHandler = true;
	}
}
