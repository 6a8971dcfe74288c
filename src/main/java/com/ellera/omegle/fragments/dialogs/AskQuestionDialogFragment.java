/*
 * Shows a dialog with one text field, prefilled from the "lastQuestion" entry of the private
 * "question" preferences, and accepts the text only when it has at least 10 characters. On OK a
 * valid question first goes to the subclass through onQuestionSetted, is then stored back under
 * the same key, and the dialog closes. An invalid one leaves the dialog open. All setup runs from
 * onCustomDialogInit, after the base class has found its title and content views.
 */
package com.ellera.omegle.fragments.dialogs;

import android.app.Activity;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.andreabaccega.formedittextvalidator.Validator;
import com.andreabaccega.widget.FormEditText;
import com.ellera.omegle.R;

/**
 * Dialog asking the user to enter a question; the last entered question is
 * remembered and proposed again
 */
public abstract class AskQuestionDialogFragment extends
        BaseCustomDialogFragment {

    FormEditText fet;

    @Override
    protected void onCustomDialogInit() {

        setHasButtons(true);
        setTitle(R.string.dialog_title_enterquestion);
        // Created in code and filled before it is placed in the content area.
        fet = new FormEditText(getSherlockActivity(), null);
        setLastQuestionIfAvailable();
        setContentView(fet);
        // With a minimum of 10, "How are u" (9 characters) fails and "How are you" (11) passes.
        fet.addValidator(new OmegleQuestionMinLengthValidator(
                getSherlockActivity().getString(
                        R.string.question_short_errormsg), 10));

        getOkButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fet.testValidity()) {
                    onQuestionSetted(fet.getText().toString());
                    saveQuestion(fet.getText().toString());
                    dismiss();
                } else {
                    Log.d("Ok", "Not Valid");
                }
            }
        });
        getCancelButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dismiss();
            }
        });
    }

    private void setLastQuestionIfAvailable() {

        SharedPreferences sP = getSherlockActivity().getSharedPreferences(
                "question",
                Activity.MODE_PRIVATE);
        // With nothing saved, the default is an empty string, so the field starts blank.
        fet.setText(sP.getString("lastQuestion", ""));
    }

    private void saveQuestion(String question) {
        // If the fragment has lost its activity by the time OK is handled, the question is
        // delivered but not stored.
        if (getSherlockActivity() != null) {
            SharedPreferences sP = getSherlockActivity().getSharedPreferences(
                    "question",
                    Activity.MODE_PRIVATE);

            SharedPreferences.Editor editor = sP.edit();
            editor.putString("lastQuestion", question);

            // commit writes synchronously, so the next dialog reads the new value.
            editor.commit();
        }
    }

    public abstract void onQuestionSetted(String question);

    /**
     * Validates that the length of the field is at least N characters
     */
    private static class OmegleQuestionMinLengthValidator extends
            Validator {
        private final int minLength;

        public OmegleQuestionMinLengthValidator(
                String _customErrorMessage, int length) {
            super(_customErrorMessage);
            minLength = length;
        }

        @Override
        public boolean isValid(EditText editText) {
            // Counts every character of the text, so leading and trailing spaces count toward the
            // minimum.
            return editText.getText().toString().length() >= minLength;
        }
    }
}
