package com.ellera.omegle.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.andreabaccega.widget.FormEditText;
import com.ellera.omegle.OmegleApplication;
import com.ellera.omegle.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

/**
 * Shared layout code for omegle fragments
 */
public abstract class BaseOmegleFragment extends SherlockListFragment {
	private boolean curHasPurchasedValue = false;

	/**
	 * Will be true after onActivityCreated has already been called
	 */
	private boolean activityCreatedAlreadyBeenCalled = false;

	/**
	 * The left button
	 */
	protected ImageButton btnLeft;

	/**
	 * The right button
	 */
	protected ImageButton btnRight;

	/**
	 * The edittext
	 */
	protected FormEditText et;

	private InterstitialAd interstitialAd;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		btnLeft.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Show interstitials
				OmegleApplication.NCLICKS++;
				// NCLICKS is shared across all fragments, so the count continues between screens.
				// An interstitial is tried on every 15th click (15, 30, ...) for users who have
				// not purchased. Nothing is shown if no ad has loaded yet.
				if (OmegleApplication.NCLICKS % 15 == 0 && !curHasPurchasedValue) {
					showInterstitial();
				}

				onClickBtnLeft((ImageButton) v);
			}
		});

		btnRight.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onClickBtnRight((ImageButton) v);
			}
		});

		getListView().setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		getListView().setDividerHeight(0);
		getListView().setSelector(android.R.color.transparent);

		// Set before fixAdView so that later setHasPurchasedValue calls refresh the ad directly.
		activityCreatedAlreadyBeenCalled = true;

		interstitialAd = new InterstitialAd(getActivity());
		interstitialAd.setAdUnitId(getString(R.string.admobUnitIDInterstitials));
		interstitialAd.setAdListener(interstitialAdListener);
		reloadInterstitial();

		fixAdView();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Grab the automagic list from the support library
		FrameLayout supportFL = (FrameLayout) super.onCreateView(inflater, container, savedInstanceState);

		// The list view from the superclass is placed inside the custom layout. The button and
		// text field references are set here, before onActivityCreated uses them.
		View myLayout = inflater.inflate(R.layout.fragment_listwithactions, null);

		((FrameLayout) myLayout.findViewById(R.id.fl)).addView(supportFL);

		btnLeft = (ImageButton) myLayout.findViewById(R.id.btn_left);
		btnRight = (ImageButton) myLayout.findViewById(R.id.btn_right);
		et = (FormEditText) myLayout.findViewById(R.id.et);

		return myLayout;
	}

	/**
	 * Sets the curHasPurchasedValue
	 * 
	 * @param newValue
	 */
	public void setHasPurchasedValue(boolean newValue) {
		if (newValue != curHasPurchasedValue) {
			curHasPurchasedValue = newValue;

			// If the activity has already been created, then fix also the AdView
			// Otherwise, it will be done in the onActivityCreated method
			if (activityCreatedAlreadyBeenCalled) {
				fixAdView();
			}
		}
	}

	/**
	 * Hide the adView if purchased, otherwise load and show it
	 */
	public void fixAdView() {
		AdView mAdView = (AdView) getView().findViewById(R.id.adView);

		if (curHasPurchasedValue) {
			mAdView.setVisibility(View.GONE);
		} else {
			AdRequest adRequest = new AdRequest.Builder().build();

			mAdView.loadAd(adRequest);
			mAdView.setVisibility(View.VISIBLE);
		}
	}

	protected void reloadInterstitial() {
		// Create ad request.
		AdRequest adRequest = new AdRequest.Builder().build();

		// Begin loading your interstitial.
		interstitialAd.loadAd(adRequest);
	}

	protected boolean showInterstitial() {
		if (interstitialAd.isLoaded()) {
			interstitialAd.show();
			return true;
		}
		return false;
	}

	private AdListener interstitialAdListener = new AdListener() {
		@Override
		public void onAdClosed() {
			super.onAdClosed();

			if (isVisible() && !isDetached())
				reloadInterstitial();
		}
	};

	/**
	 * @return if the ime should be hidden after send
	 */
	protected boolean shouldHideIMEAfterSend() {
		// Purchasers keep the keyboard open after sending. Everyone else has it hidden.
		return !curHasPurchasedValue;
	}

	protected void hideIME() {
		InputMethodManager imm = (InputMethodManager) getSherlockActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
	}

	/**
	 * Handle the click of the first button
	 * 
	 * @param btn
	 */
	protected abstract void onClickBtnLeft(ImageButton btn);

	/**
	 * Handle the click of the second button
	 * 
	 * @param btn
	 */
	protected abstract void onClickBtnRight(ImageButton btn);
}
