package com.evsafen.sdk.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evsafen.sdk.utils.AppUtil;

/**
 * Shown by ConfigManager when the app keeps crashing even after its data was cleared: the user
 * may clear all data and restart, or simply restart.
 */
public class RecoveryActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        TextView message = new TextView(this);
        message.setText("App多次崩溃，可清除全部数据后重启");
        root.addView(message);
        Button clear = new Button(this);
        clear.setText("清除数据并重启");
        clear.setOnClickListener(v -> {
            // ClearAllActivity does the clearing. This screen finishes so it is not left in the
            // task behind it.
            AppUtil.openClearAllScreen();
            finish();
        });
        root.addView(clear);
        Button restart = new Button(this);
        restart.setText("重启");
        // Restarts without touching any data.
        restart.setOnClickListener(v -> AppUtil.restartApp(getApplicationContext()));
        root.addView(restart);
        setContentView(root);
    }
}
