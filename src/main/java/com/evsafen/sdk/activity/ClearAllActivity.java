package com.evsafen.sdk.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import com.evsafen.sdk.utils.AppUtil;
import com.evsafen.sdk.utils.ClearAppDataUtil;
import com.evsafen.sdk.utils.TaskExecutor;

/**
 * Clears all of the app's data, internal and external, then restarts the app.
 */
public class ClearAllActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView message = new TextView(this);
        message.setGravity(Gravity.CENTER);
        message.setText("正在清除数据…");
        setContentView(message);
        // Runs off the main thread. The message stays up while external and then internal data are
        // deleted, and the app then restarts.
        TaskExecutor.getExecutor().execute(() -> {
            ClearAppDataUtil.cleanExternalData(this, null);
            ClearAppDataUtil.cleanInternalData(this);
            AppUtil.restartApp(getApplicationContext());
        });
    }
}
