// Stand-in for React Native 0.30's ReactEditText: the EditText behind a JS TextInput.
package com.facebook.rn30.react.views.textinput;

import android.content.Context;
import android.widget.EditText;

public class ReactEditText extends EditText {

    public ReactEditText(Context context) {
        super(context);
    }
}
