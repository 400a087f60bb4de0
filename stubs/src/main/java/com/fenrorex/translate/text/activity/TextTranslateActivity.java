package com.fenrorex.translate.text.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Plain stand-in for the text translation screen of another module, which is not part of this
 * project: it only says what it is.
 */
public class TextTranslateActivity extends Activity {
    public static final String TITLE = "Text translation (stand-in for the text module's screen)";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView view = new TextView(this);
        view.setText(TITLE);
        setContentView(view);
    }
}
