// Stand-in for the form library's FormEditText (not served by any registry reached here): an empty
// field is refused, then each added validator is asked; the failing one's message becomes the error.
package com.andreabaccega.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.EditText;

import com.andreabaccega.formedittextvalidator.Validator;

import java.util.ArrayList;
import java.util.List;

public class FormEditText extends EditText {

    private final List<Validator> validators = new ArrayList<>();

    public FormEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addValidator(Validator validator) {
        validators.add(validator);
    }

    public boolean testValidity() {
        if (TextUtils.isEmpty(getText())) {
            setError("This field cannot be empty");
            return false;
        }
        for (Validator validator : validators) {
            if (!validator.isValid(this)) {
                setError(validator.getErrorMessage());
                return false;
            }
        }
        return true;
    }
}
