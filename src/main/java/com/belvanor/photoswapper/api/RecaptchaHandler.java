/*
 * Fetches a reCAPTCHA challenge in two chained GET requests. The first gets the challenge text for
 * the site key, from which a regular expression takes the challenge token; the second gets the
 * image for that token, decoded to a Bitmap. The listener gets onStart before the first request.
 * It then gets onCaptchaReceived with the image and token, or onError if either request fails or
 * no token is found. SimpleCaptchaListener shows that image in a dialog and hands the typed answer
 * and the token to ApiHelper.omegleSubmitCaptcha.
 */
package com.belvanor.photoswapper.api;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.Toast;

import com.belvanor.photoswapper.api.asynctasks.BaseOmegleAsyncTask;
import com.crittercism.app.Crittercism;
import com.ellera.omegle.R;
import com.ellera.omegle.fragments.BaseOmegleFragment;
import com.ellera.omegle.fragments.dialogs.CaptchaDialogFragment;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Response;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RecaptchaHandler {
	private String captchaKey;

	public RecaptchaHandler(String _captchaKey) {
		this.captchaKey = _captchaKey;
	}

	public void fetchImage(final OnImageEventsListener listener) {
		// One new client serves both requests of this fetch.
		final OkHttpClient okHttpClient = new OkHttpClient();
		new BaseOmegleAsyncTask<String>(okHttpClient) {

			@Override
			protected HttpResponseResult<String> processResponse(Response response) throws Exception {
				return new HttpResponseResult<String>(response.body().string());
			}

			@Override
			protected void onPreExecute() {
				listener.onStart();
			}

			@Override
			protected void onPostExecute(HttpResponseResult<String> html) {
				if (html.resultStatus == ResultStatus.OK) {
					String body = html.result;
					// Takes the first single-quoted value after "challenge" and a colon; e.g. the
					// text challenge : 'abc' yields abc.
					Pattern p = Pattern.compile("challenge.*?:.*?\'(.*?)\'");
					Matcher m = p.matcher(body);
					if (m.find()) {
						final String challengeKey = m.group(1);
						new BaseOmegleAsyncTask<byte[]>(okHttpClient) {

							@Override
							protected HttpResponseResult<byte[]> processResponse(Response response) throws Exception {
								return new HttpResponseResult<byte[]>(response.body().bytes());
							}

							@Override
							protected void onPostExecute(HttpResponseResult<byte[]> httpResponseResult) {
								if(httpResponseResult.resultStatus == ResultStatus.OK){
									// decodeByteArray returns null when the bytes are not a
									// decodable image, and that null is passed on as the Bitmap.
									Bitmap b = BitmapFactory.decodeByteArray(httpResponseResult.result, 0, httpResponseResult.result.length);
									listener.onCaptchaReceived(b, challengeKey);
								}else{
									listener.onError();
								}
							}
						}.execute(ApiHelper.getRequestBuilder().get().url("http://www.google.com/recaptcha/api/image?c=" + m.group(1)).build());
					} else {
						listener.onError();
					}
				} else {
					listener.onError();
				}
			}
		}.execute(ApiHelper.getRequestBuilder()
				.url(String.format("http://google.com/recaptcha/api/challenge?k=%s&ajax=1", captchaKey))
				.get()
				.build());
	}

	public interface OnImageEventsListener {
		void onCaptchaReceived(Bitmap b, final String challengeKey);

		void onError();

		void onStart();
	}

	/**
	 * Listener tied to a fragment. It toggles the activity's progress spinner and shows a
	 * non-cancelable captcha dialog whose answer is submitted through the given ApiHelper.
	 */
	public static class SimpleCaptchaListener implements OnImageEventsListener {

		private BaseOmegleFragment f;
		private ApiHelper omegleApi;

		public SimpleCaptchaListener(BaseOmegleFragment f, ApiHelper omegleApi) {
			this.f = f;
			this.omegleApi = omegleApi;
		}

		@Override
		public void onStart() {
			f.getSherlockActivity().setSupportProgressBarIndeterminateVisibility(true);
		}

		@Override
		public void onCaptchaReceived(Bitmap b, final String challengeKey) {
			try {
				// The dialog is shown only while the fragment is visible and attached; otherwise
				// the result is dropped. An IllegalStateException, as from showing a fragment
				// after the activity state is saved, is logged instead of propagating.
				if (f.isVisible() && f.getSherlockActivity() != null) {
					f.getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);

					CaptchaDialogFragment captchaFragment = new CaptchaDialogFragment();
					captchaFragment.setCancelable(false);
					captchaFragment.setData(b, new CaptchaDialogFragment.OnCaptchaEnteredListener() {
						@Override
						public void onUserEnteredCaptcha(CaptchaDialogFragment me, String captchaStr) {
							omegleApi.omegleSubmitCaptcha(challengeKey, captchaStr);
							me.dismiss();
						}
					});
					captchaFragment.show(f.getFragmentManager(), "captchaDialog");
				} else {
					//Fragment is not visible anymore.
				}
			} catch (IllegalStateException ise) {
				Crittercism.logHandledException(ise);
			}
		}

		@Override
		public void onError() {
			// Skipped when the fragment is detached, since both the toast and the spinner need its
			// activity.
			if (f.getSherlockActivity() != null) {
				Toast.makeText(f.getActivity(), R.string.captcha_fetching_error, Toast.LENGTH_LONG).show();
				f.getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);
			}

		}
	}
}
