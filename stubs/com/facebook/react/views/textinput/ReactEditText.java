// Stand-in for React Native's ReactEditText (0.63 fork): the EditText behind a JS TextInput.
package com.facebook.react.views.textinput;

import android.content.Context;
import android.widget.EditText;

public class ReactEditText extends EditText {

    public ReactEditText(Context context) {
        super(context);
    }
}
