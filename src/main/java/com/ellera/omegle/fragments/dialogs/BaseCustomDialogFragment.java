/*
 * Builds a frameless dialog fragment from one layout that holds a title view, a content frame and
 * an OK/Cancel row. The layout is inflated as the fragment view. Once the activity exists, the
 * title view and frame are looked up on the dialog, and onCustomDialogInit lets the subclass fill
 * them. setTitle and setContentView work only from that hook onward, since the views are found
 * only then.
 */
package com.ellera.omegle.fragments.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.ellera.omegle.R;

/**
 * <p>
 * Fragment like dialog with a custom title and content area
 * <p>
 * For "ok cancel" buttons handling, use {@link YesCancelFragment}
 */
public abstract class BaseCustomDialogFragment extends
        SherlockDialogFragment {

    private TextView tvTitle;
    private FrameLayout contentLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(getLayout(), container, false);
    }

    /**
     * Subclasses may return another layout, but it must still contain text1, fl,
     * ll_okcancel_buttons_container, btn_ok and btn_cancel, or the lookups below return null.
     */
    protected int getLayout() {
        return R.layout.layout_customfragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, R.style.CustomFragmentDialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // super.onActivityCreated has placed the fragment view in the dialog, so the dialog can
        // now find the title and frame; until here both fields are null.
        tvTitle = (TextView) getDialog().findViewById(android.R.id.text1);
        contentLayout = (FrameLayout) getDialog().findViewById(R.id.fl);

        // Runs last, once both fields are set.
        onCustomDialogInit();
    }

    public void setTitle(String title) {
        tvTitle.setText(title);
    }

    public void setTitle(int resId) {
        tvTitle.setText(getActivity().getString(resId));
    }

    /**
     * Adds to the frame without removing earlier views, so a second call overlays a second view.
     */
    public void setContentView(View v) {
        contentLayout.addView(v);
    }

    public View setContentView(int layout) {
        LayoutInflater lInf = LayoutInflater
                .from(getSherlockActivity());
        // Passing the frame as parent gives the view the frame's layout params, while attachToRoot
        // false leaves the adding to setContentView(View).
        View toRet = lInf.inflate(layout, contentLayout, false);
        setContentView(toRet);

        return toRet;
    }

    protected abstract void onCustomDialogInit();

    /**
     * GONE rather than INVISIBLE, so a hidden button row takes no space.
     */
    public void setHasButtons(boolean okCancelButtonsVisibility) {
        if (okCancelButtonsVisibility) {
            getView().findViewById(R.id.ll_okcancel_buttons_container)
                    .setVisibility(View.VISIBLE);
        } else {
            getView().findViewById(R.id.ll_okcancel_buttons_container)
                    .setVisibility(View.GONE);
        }
    }

    public Button getOkButton() {
        return (Button) getView().findViewById(R.id.btn_ok);
    }

    public Button getCancelButton() {
        return (Button) getView().findViewById(R.id.btn_cancel);
    }

}
