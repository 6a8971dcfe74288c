/*
 * Runs one text chat screen: a list fragment whose adapter holds system notes, the stranger's
 * messages and the user's own, with a footer line for typing and disconnect status. Clicks go
 * through doConnect, which asks the shared ApiHelper to start a session. The API then drives the
 * fragment through the event listener: its connect callback calls onConnect to enable input and
 * begin the fetch loop, and its error and disconnect callbacks call onDisconnect to end it. The
 * started flag and the updater stop counter are the state these paths share, and the listener is
 * registered in onActivityCreated before any connect can happen. While the screen is paused,
 * incoming messages and disconnects go to the notification handler instead of playing a sound.
 */
package com.ellera.omegle.fragments;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.belvanor.photoswapper.api.ApiHelper;
import com.belvanor.photoswapper.api.ApiHelper.OnConversationUploadedListener;
import com.belvanor.photoswapper.api.ApiHelper.OnUploadedPictureListener;
import com.belvanor.photoswapper.api.OmegleSimpleEventListener;
import com.belvanor.photoswapper.api.RecaptchaHandler;
import com.belvanor.photoswapper.api.SoundPoolManager;
import com.crittercism.app.Crittercism;
import com.ellera.omegle.NotificationsHandler;
import com.ellera.omegle.OmegleApplication;
import com.ellera.omegle.OmegleListAdapter;
import com.ellera.omegle.OmegleListAdapter.OmegleListItem;
import com.ellera.omegle.PhotoSharingHandler;
import com.ellera.omegle.R;
import com.ellera.omegle.UserWritingEventHandler;
import com.ellera.omegle.fragments.dialogs.YesCancelFragment;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Date;

public class StandardOmegleListFragment extends BaseOmegleFragment {

	/**
	 * Argument key for a string resource id; onActivityCreated reads it with getInt and shows that
	 * text, parsed as HTML, as the welcome item, so the argument must be set before the fragment
	 * is attached.
	 */
	public static final String EXPLANATION_RESOURCE = "EXPLANATION_RESOURCE";
	private ApiHelper omegleApi;
	private UserWritingEventHandler mUserWritingEventHandler;
	private SoundPoolManager mSoundPoolManager;
	private OmegleListAdapter adapter;
	private TextView footerView;
	private NotificationsHandler mNotificationsHandler;
	private PhotoSharingHandler mPhotoSharingHandler;
	/**
	 * Set true in onPause and false in onResume; while true, received messages and disconnects
	 * raise a notification instead of playing the pop sound.
	 */
	private boolean shouldUseNotificationHandler;
	/**
	 * True between onConnect and onDisconnect; decides whether the left button asks to leave or
	 * starts a new chat, and which options menu is built.
	 */
	private boolean started = false;

	/**
	 * Passed unchanged to omegleStart in doConnect; it is null if the setter was never called.
	 */
	private Request omegleRequestParams;

	public Request getOmegleApiRequestArgument() {
		return omegleRequestParams;
	}

	public void setOmegleApiRequestArgument(Request _rp) {

		omegleRequestParams = _rp;
	}

	public boolean isStarted() {
		return started;
	}

	/**
	 * Turns each API event into list items, footer text or a state change; every callback reaches
	 * the adapter, so it relies on onActivityCreated having created it.
	 */
	private OmegleSimpleEventListener omegleSimpleEventListener = new OmegleSimpleEventListener() {

		// Ignore repetitive server messages :(
		private String lastSrvMsg = null;

		@Override
		public void onError(String error) {
			OmegleListItem item = new OmegleListItem(
					OmegleListItem.Source.system, new Date(), error);
			adapter.addItem(item);
			adapter.notifyDataSetChanged();
			// An error ends the session the same way a stranger leaving does: the fetch loop stops
			// and input is disabled.
			onDisconnect();
		}

		@Override
		public void onConnectionEstablishedToServer() {
			onConnect();
		}

		@Override
		public void onConnected() {
			// If the session is not yet marked started, the connect setup runs here too; when it
			// is already started, onConnect is not run again, so a second fetch loop is not begun.
			if (!started) {
				this.onConnectionEstablishedToServer();
			}
			mNotificationsHandler.resetState();

			// Clearing the remembered message on each new connection lets the first server message
			// of the new chat show even if it matches the last one of the previous chat.
			lastSrvMsg = null;

			// getSherlockActivity returns null once the fragment is detached; the item is then
			// dropped and the exception only logged.
			try {
				OmegleListItem item = new OmegleListItem(
						OmegleListItem.Source.system, new Date(),
						getSherlockActivity().getString(R.string.connected));
				adapter.addItem(item);
				adapter.notifyDataSetChanged();
			} catch (NullPointerException e) {
				Crittercism.logHandledException(e);
			}
		}

		@Override
		public void onCaptchaRequired(String captchaKey) {
			// The captcha image is fetched asynchronously; the listener gets both this fragment
			// and the API helper so the answer can go back through the same session.
			RecaptchaHandler recaptchaHandler = new RecaptchaHandler(captchaKey);
			recaptchaHandler
					.fetchImage(new RecaptchaHandler.SimpleCaptchaListener(
							StandardOmegleListFragment.this, omegleApi));
		}

		@Override
		public void onCaptchaRejected() {
			Toast.makeText(getActivity(), R.string.captcha_rejected_error,
					Toast.LENGTH_LONG).show();
		}

		@Override
		public void onStrangerTyping() {
			updateFooterText("Stranger is typing");
		}

		@Override
		public void onStrangerStoppedTyping() {
			updateFooterText("Stranger has stopped writing");
		}

		@Override
		public void onStrangerDisconnected() {
			onDisconnect();
			hideFooterView();
			OmegleListItem item = new OmegleListItem(
					OmegleListItem.Source.system, new Date(),
					"Stranger has quit");
			adapter.addItem(item);
			adapter.notifyDataSetChanged();
			// When the screen is paused the disconnect is also recorded and a notification raised;
			// when visible, the list item alone tells the user.
			if (shouldUseNotificationHandler) {
				mNotificationsHandler.onStrangerDisconnected();
				mNotificationsHandler.fire();

			}
		}

		@Override
		public void onStrangerCommonLikes(String interests) {
			OmegleListItem item = new OmegleListItem(
					OmegleListItem.Source.system, new Date(),
					"Stranger common likes" + interests);
			adapter.addItem(item);
			adapter.notifyDataSetChanged();

		}

		@Override
		public void onQuestion(String question) {
			if (getSherlockActivity() != null) {
				String questionStr = getSherlockActivity().getString(
						R.string.question);
				// qLength marks where the label ends: with a 10-character label and the question
				// "Why?", characters 0 to 9 are bold and the question itself stays normal.
				int qLength = questionStr.length();
				SpannableString spanned = new SpannableString(questionStr
						+ question); // Make sure you add
										// the length of "Question: "
										// to the Spanable
				StyleSpan bss = new StyleSpan(android.graphics.Typeface.BOLD); // Span
																				// to
																				// make
																				// text
																				// bold
				spanned.setSpan(bss, 0, qLength,
						Spannable.SPAN_INCLUSIVE_INCLUSIVE);

				OmegleListItem item = new OmegleListItem(
						OmegleListItem.Source.system, new Date(), spanned);
				adapter.addItem(item);
				adapter.notifyDataSetChanged();

			}

		}

		@Override
		public void onGotMessage(String message) {
			// A message from the stranger replaces any typing status, so the footer is hidden.
			hideFooterView();
			OmegleListItem item = new OmegleListItem(
					OmegleListItem.Source.userLeft, new Date(), message);
			adapter.addItem(item);
			adapter.notifyDataSetChanged();

			// A paused screen collects the message into the notification; a visible one plays a
			// short sound instead.
			if (shouldUseNotificationHandler) {
				mNotificationsHandler.addReceivedMessage(message);
				mNotificationsHandler.fire();
			} else
				mSoundPoolManager.pop();

		}

		@Override
		public void onServerMessage(String msg) {
			// Only consecutive duplicates are skipped: messages A, A, B, A give three items,
			// because lastSrvMsg remembers only the most recent one shown.
			if (lastSrvMsg == null || !lastSrvMsg.equals(msg)) {
				OmegleListItem item = new OmegleListItem(
						OmegleListItem.Source.system, new Date(), msg);
				adapter.addItem(item);
				adapter.notifyDataSetChanged();

				lastSrvMsg = msg;
			}

		}

	};

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mNotificationsHandler = new NotificationsHandler(getActivity());
		mSoundPoolManager = SoundPoolManager.getInstance(getActivity());

		setListShown(true);

		// The footer is added to the list before setListAdapter is called, as older platform
		// versions require addFooterView to come first.
		footerView = (TextView) LayoutInflater.from(getSherlockActivity())
				.inflate(R.layout.footerview, null);
		hideFooterView();
		getListView().addFooterView(footerView);
		adapter = new OmegleListAdapter();
		setListAdapter(adapter);

		// The API helper lives on the application so it outlives this fragment; one is created
		// only if none exists, and this fragment then sets itself as its event listener.
		if (!OmegleApplication.hasApiHelperAvailable()) {
			OmegleApplication.setApiHelper(new ApiHelper(new OkHttpClient()));
		}
		omegleApi = OmegleApplication.getApiHelper();
		omegleApi.setOmegleEventlistener(omegleSimpleEventListener);

		// Input stays disabled until onConnect enables it.
		mUserWritingEventHandler = new UserWritingEventHandler(omegleApi, et);
		et.setEnabled(false);

		setHasOptionsMenu(true);

		// Photo sharing: onOperationStarted shows the progress spinner, onPhotoOutputStream
		// uploads the encoded image, and on success the returned URL is sent as a chat message and
		// shown as the user's own item.
		mPhotoSharingHandler = new PhotoSharingHandler() {

			@Override
			protected void onPhotoOutputStream(ByteArrayOutputStream os) {

				omegleApi.uploadPicture(os,
						new OnUploadedPictureListener() {

							@Override
							public void onURL(String url) {
								// If the fragment is no longer visible when the upload finishes,
								// the URL is neither sent nor shown.
								if (StandardOmegleListFragment.this.isVisible()) {

									String msg = String.format(
											StandardOmegleListFragment.this.getString(R.string.look_at_this_pic),
											url);

									omegleApi.omegleSendMessage(msg);
									OmegleListItem item = new OmegleListItem(
											OmegleListItem.Source.userRight,
											new Date(), msg);
									adapter.addItem(item);
									adapter.notifyDataSetChanged();

									getSherlockActivity()
											.setSupportProgressBarIndeterminateVisibility(
													false);
								}
							}

							@Override
							public void onError() {
								getSherlockActivity()
										.setSupportProgressBarIndeterminateVisibility(
												false);
								Toast.makeText(getActivity(),
										R.string.unable_to_upload_error,
										Toast.LENGTH_LONG).show();

							}
						});

			}

			@Override
			protected void onOperationStarted() {
				Log.d("ASDASD", "onOpStarted");
				getSherlockActivity()
						.setSupportProgressBarIndeterminateVisibility(true);

			}

		};

		// The welcome text becomes the first list item; onCreateOptionsMenu counts items when
		// deciding whether there is a chat worth sharing.
		adapter.addItemAndInvalidate(OmegleListItem.Source.welcome,
				Html.fromHtml(getString(getArguments().getInt(EXPLANATION_RESOURCE))));

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// While connected, the photo handler builds the menu; otherwise the share menu appears
		// only when the list holds more than one item.
		if (isStarted()) {
			mPhotoSharingHandler.onCreateOptionsMenu(menu, inflater);
		} else if (getListAdapter().getCount() > 1) {
			inflater.inflate(R.menu.share_menu, menu);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Every list item, system notes included, is copied into the upload; the dialog cannot be
		// cancelled and stays until onURL or onError dismisses it.
		if (item.getItemId() == R.id.menu_share_chat) {
			ArrayList<OmegleListItem> items = new ArrayList<OmegleListAdapter.OmegleListItem>();
			for (int i = 0; i < getListAdapter().getCount(); i++) {
				items.add((OmegleListItem) getListAdapter().getItem(i));
			}

			final ProgressDialog mProgressDialog = new ProgressDialog(
					getActivity());
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.setTitle(R.string.please_wait);
			mProgressDialog.setMessage(getString(R.string.creating_the_image));
			mProgressDialog.setCancelable(false);
			mProgressDialog.show();

			GoogleAnalyticsTracker.getInstance().trackEvent("Share", "Chat",
					"", 0);
			omegleApi.uploadConversation(items, true,
					new OnConversationUploadedListener() {

						@Override
						public void onURL(String url) {
							mProgressDialog.dismiss();
							Intent sharingIntent = new Intent(
									android.content.Intent.ACTION_SEND);
							sharingIntent.setType("text/plain");
							sharingIntent.putExtra(
									android.content.Intent.EXTRA_SUBJECT,
									"Omegle Plus Chat");
							sharingIntent.putExtra(
									android.content.Intent.EXTRA_TEXT,
									"Take a look at this chat I had using Omegle Plus for Android: "
											+ url);
							StandardOmegleListFragment.this.startActivity(Intent.createChooser(sharingIntent,
									"Share via"));
							return;

						}

						@Override
						public void onError() {
							mProgressDialog.dismiss();
							Toast.makeText(getSherlockActivity(),
									"Error: Cannot share", Toast.LENGTH_LONG)
									.show();

						}
					});

		}
		// Every selected item, the share item included, is then passed to the photo handler, and
		// its result is what this method returns.
		return mPhotoSharingHandler.onOptionsItemSelected(this, item);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The photo handler returns true when it handled the result; otherwise the spinner is
		// hidden and the result goes to the superclass.
		if (!mPhotoSharingHandler.onActivityResult(getSherlockActivity(),
				requestCode, resultCode, data)) {
			getSherlockActivity()
					.setSupportProgressBarIndeterminateVisibility(false);
			super.onActivityResult(requestCode, resultCode, data);
		}

	}

	protected void updateFooterText(String text) {
		footerView.setVisibility(View.VISIBLE);
		footerView.setText(text);
	}

	protected void hideFooterView() {
		footerView.setVisibility(View.GONE);
	}

	/**
	 * stopUpdating blocks new loops from starting; updaterStops counts every stop so callbacks
	 * from an older loop can tell they are stale.
	 */
	private boolean stopUpdating;
	private int updaterStops;

	/**
	 * Polls by chaining: each fetch's completion callback starts the next fetch. The loop ends
	 * when stopUpdater runs: a fetch begun before that starts no next one, even once polling has
	 * started again.
	 */
	private void startUpdater() {
		if (!stopUpdating) {
			// Worked case: a fetch starts with updaterStops at 2; the user leaves (count becomes
			// 3) and reconnects, so stopUpdating is false again and a new loop starts. When the
			// old fetch finishes it sees 2 against 3 and ends, leaving only the new loop.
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

	private void stopUpdater() {
		// This only sets the flag and counts the stop. A fetch already in flight still completes,
		// and its callback then sees the stop and does not start another.
		this.stopUpdating = true;
		updaterStops++;
	};

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	protected void onDisconnect() {
		Log.d("onDisconnect", "OnDisconnect");
		stopUpdater();
		// The view and activity changes below are skipped when detached; stopUpdater has already
		// run, so the loop ends either way.
		if (getSherlockActivity() != null) {
			started = false;
			btnLeft.setImageResource(R.drawable.btn_chat_off);
			updateFooterText(getSherlockActivity().getString(
					R.string.disconnected));
			et.setEnabled(false);
			et.setText("");

			try {
				// The menu is rebuilt so onCreateOptionsMenu sees the new started value.
				getSherlockActivity().supportInvalidateOptionsMenu();
				getSherlockActivity()
						.setSupportProgressBarIndeterminateVisibility(
								false);
			} catch (NullPointerException e) {
				Crittercism.logHandledException(e);
			}
		}

	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	protected void onConnect() {
		// Clearing the flag before startUpdater is what lets a loop start again after an earlier
		// disconnect.
		stopUpdating = false;

		GoogleAnalyticsTracker.getInstance().trackEvent("Connection", "Open",
				"", 0);

		started = true;
		startUpdater();

		btnLeft.setImageResource(R.drawable.btn_chat_on);
		et.setEnabled(true);

		try {

			getSherlockActivity().supportInvalidateOptionsMenu();
			getSherlockActivity()
					.setSupportProgressBarIndeterminateVisibility(false);
		} catch (NullPointerException e) {
			Crittercism.logHandledException(e);
		}
	}

	/**
	 * Starting a chat clears the previous conversation, the welcome item included; the idle button
	 * image and spinner stay until onConnect or onDisconnect replaces them.
	 */
	protected void doConnect() {

		adapter.removeAll();
		adapter.notifyDataSetChanged();

		btnLeft.setImageResource(R.drawable.btn_chat_idle);
		omegleApi.omegleStart(omegleRequestParams);
		hideFooterView();

		OmegleListItem item = new OmegleListItem(OmegleListItem.Source.system,
				new Date(), getSherlockActivity().getString(R.string.connecting));
		adapter.addItem(item);
		adapter.notifyDataSetChanged();
		getSherlockActivity()
				.setSupportProgressBarIndeterminateVisibility(true);
	}

	@Override
	protected void onClickBtnLeft(ImageButton btn) {
		GoogleAnalyticsTracker.getInstance().trackEvent("Clicks", "Button",
				"Left", 0);

		// A running chat is left only after confirmation; onOk returns true so the dialog closes,
		// and both the server disconnect and the local state change happen there.
		if (started) {

			YesCancelFragment ycf = new YesCancelFragment() {
				@Override
				protected boolean onOk() {
					omegleApi.omegleDisconnect();
					StandardOmegleListFragment.this.onDisconnect();
					GoogleAnalyticsTracker.getInstance().trackEvent(
							"Connection", "Close", "", 0);

					return true;
				}

				@Override
				protected View getContentView() {
					setTitle(R.string.confirm);
					TextView tv = new TextView(getSherlockActivity());
					tv.setText(R.string.are_you_sure_you_want_to_leave_the_current_chat);
					tv.setGravity(Gravity.CENTER_HORIZONTAL);
					tv.setTextAppearance(
							getSherlockActivity(),
							android.R.style.TextAppearance_DeviceDefault_Medium);
					return tv;
				}

			};
			ycf.show(getFragmentManager(), "dialog");

		} else {
			doConnect();
		}
	}

	@Override
	protected void onClickBtnRight(ImageButton btn) {
		GoogleAnalyticsTracker.getInstance().trackEvent("Clicks", "Button",
				"Right", 0);

		// The text is read from et before it is cleared, so the sent and displayed messages are
		// the same string; the writing handler is then reset to IDLE since the box is empty again.
		if (et.testValidity()) {

			omegleApi.omegleSendMessage(et.getText().toString());

			OmegleListItem item = new OmegleListItem(
					OmegleListItem.Source.userRight, new Date(), et.getText()
							.toString());
			adapter.addItem(item);
			adapter.notifyDataSetChanged();
			et.setText("");
			mUserWritingEventHandler
					.setWriteEventType(UserWritingEventHandler.WriteEventType.IDLE);
			if (shouldHideIMEAfterSend())
				hideIME();

		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Returning to the foreground clears any pending notification and its queued events, then
		// restarts the writing handler.
		shouldUseNotificationHandler = false;
		mNotificationsHandler.cancelNotification();
		mNotificationsHandler.clearEvents();
		mUserWritingEventHandler.start();
	}

	@Override
	public void onPause() {
		super.onPause();
		shouldUseNotificationHandler = true;
		mUserWritingEventHandler.pause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Destroying the fragment ends the fetch loop and, if a chat id is still set, disconnects
		// from the server so the session does not outlive the screen.
		stopUpdater();
		if (omegleApi != null) {
			if (!TextUtils.isEmpty(omegleApi.getOmegleChatID())) {
				omegleApi.omegleDisconnect();
			}
		}
		mUserWritingEventHandler.stop();

	}

}
