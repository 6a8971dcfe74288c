// Stand-in for the form library's Validator (not served by any registry reached here).
package com.andreabaccega.formedittextvalidator;

import android.widget.EditText;

public abstract class Validator {

    private final String errorMessage;

    public Validator(String customErrorMessage) {
        errorMessage = customErrorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public abstract boolean isValid(EditText et);
}
