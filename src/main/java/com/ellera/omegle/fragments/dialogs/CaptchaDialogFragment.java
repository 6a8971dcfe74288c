/*
 * Shows a captcha image scaled to the screen density above a text field, and hands the typed
 * answer to a listener. setData must supply the bitmap and listener before the dialog is shown.
 * The content is built when the base classes call getContentView during setup. OK reports only a
 * valid answer and never closes the dialog itself.
 */
package com.ellera.omegle.fragments.dialogs;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.andreabaccega.widget.FormEditText;
import com.ellera.omegle.R;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

/**
 * Dialog to handle Captcha
 */
public class CaptchaDialogFragment extends YesCancelFragment {

    private Bitmap captchaBitmap;
    private OnCaptchaEnteredListener listener;
    private ImageView captchaIV;
    private FormEditText fet;

    public void setData(Bitmap _captchaBitmap,
            OnCaptchaEnteredListener _listener) {
        captchaBitmap = _captchaBitmap;
        listener = _listener;
    }

    public interface OnCaptchaEnteredListener {
        public void onUserEnteredCaptcha(CaptchaDialogFragment dialog,
                String captchaResponse);
    }

    @Override
    protected boolean onOk() {


        // An answer that fails the field's validation is not reported.
        if (fet.testValidity()) {
            listener.onUserEnteredCaptcha(CaptchaDialogFragment.this,
                    fet.getText().toString());
        }
        // false keeps the dialog open; the listener gets the dialog itself as its first argument.
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        GoogleAnalyticsTracker.getInstance().trackPageView("/captcha");
    }

    @Override
    protected View getContentView() {
        View captchaLayout = LayoutInflater.from(
                getSherlockActivity()).inflate(R.layout.layout_captcha, null);
        captchaIV = (ImageView) captchaLayout.findViewById(R.id.iv_captcha);
        fet = (FormEditText) captchaLayout.findViewById(R.id.et);
        // Recreated by the system without setData: the chat that asked for it ended with its
        // screen, so the dialog goes too.
        if (captchaBitmap == null) {
            dismiss();
            return captchaLayout;
        }

        // scale the captcha image from mdpi to the screen density
        float density = getResources().getDisplayMetrics().densityDpi;
        // DENSITY_DEFAULT is 160, so on a 320 dpi screen a 100x40 bitmap becomes 200x80; the int
        // casts below truncate any fraction.
        float newWidth = captchaBitmap.getWidth() * density / DisplayMetrics.DENSITY_DEFAULT;
        float newHeight = captchaBitmap.getHeight() * density / DisplayMetrics.DENSITY_DEFAULT;
        // filter false scales without bilinear filtering, keeping the captcha's pixel edges sharp.
        captchaIV.setImageBitmap(Bitmap.createScaledBitmap(captchaBitmap,
                (int) newWidth, (int) newHeight, false));

        setTitle(R.string.enter_captcha);

        return captchaLayout;
    };
}
