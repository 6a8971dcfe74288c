package com.ellera.omegle.fragments.dialogs;

import android.view.View;

/**
 * 
 * Fragment that handles Yes/Cancel buttons
 * 
 * 
 */
public abstract class YesCancelFragment extends BaseCustomDialogFragment {

    /**
     * Called once during init, and the returned view is added to the content area.
     */
    protected abstract View getContentView();

    /**
     * 
     * @return true iif the dialog need to be dismissed
     */
    protected abstract boolean onOk();

    /**
     * 
     * @return true iif the dialog need to be dismissed
     */
    protected boolean onCancel() {
        // By default, Cancel always dismisses.
        return true;
    };

    @Override
    protected void onCustomDialogInit() {

        setHasButtons(true);
        setContentView(getContentView());

        getOkButton().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A false return keeps the dialog open, and the subclass must then dismiss it
                // itself.
                if (onOk()) {
                    dismiss();
                }
            }
        });
        getCancelButton().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (onCancel()) {
                    dismiss();
                }
            }
        });
    }

}
