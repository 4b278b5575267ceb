/*
 * Developer screen for log output: onCreate loads the LogSettings of the main project, initViews
 * shows a print-as check box and one row per fixed log tag, and onClick handles every registered
 * click. Row clicks flip a check box and record it in logFilterMap. Save writes the print flag and
 * that map back to the settings object, broadcasts whether PERFORMANCE_LOG is on, and closes the
 * screen. initViews must run after logSettings and logFilterMap are set, because it reads the
 * settings to build the rows.
 */
package com.obdetro.react.devsupport.log;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.everyphant.jumbo.android.R;
import com.obdetro.react.devsupport.RNXDevSettingImpl;
import com.obdetro.react.init.RNXGlobalConfig;
import com.obdetro.react.modules.debugtool.DebugToolModule;
import com.evsafen.sdk.utils.ApplicationUtil;

import java.io.IOException;
import java.util.Map;

public class DevLogActivity extends Activity implements View.OnClickListener {

  private static final String TAG = "DevLogActivity";

  private static String PROJECT_ID_KEY = "projectId";

  private ViewGroup filterContainer;
  private Button saveButton;
  private ViewGroup printAsContainer;
  private CheckBox printAsCheckBox;



  /**
   * Maps a tag name to its enabled flag; it is taken from logSettings in onCreate, changed in
   * place by row clicks, and handed back on Save.
   */
  private Map<String, Boolean> logFilterMap;
  private LogSettings logSettings;

  /**
   * FLAG_ACTIVITY_NEW_TASK lets callers start the screen from a non-Activity context, which
   * Android otherwise rejects.
   */
  public static void start(Context context, String projectId) {
    Intent starter = new Intent(context, DevLogActivity.class);
    starter.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    starter.putExtra(PROJECT_ID_KEY, projectId);
    context.startActivity(starter);
  }

  @Override
  public void onClick(View v) {
    if (v.getId() == R.id.dev_log_save) {
      logSettings.setCanPrintLog(printAsCheckBox.isChecked());
      logSettings.setLogFilterMap(logFilterMap);

      //强制逻辑
      if (logFilterMap.containsKey("PERFORMANCE_LOG") && logFilterMap.get("PERFORMANCE_LOG")) {
        // The action name is the DebugToolModule class name plus a fixed suffix, so a receiver
        // must register for exactly this string.
        Intent intent = new Intent(DebugToolModule.class.getName()
            + "_TOGGLE_JS_LOG_ACTION");
        intent.putExtra("enable", true);
        ApplicationUtil.getApplication().sendBroadcast(intent);
      } else {
        Intent intent = new Intent(DebugToolModule.class.getName()
            + "_TOGGLE_JS_LOG_ACTION");
        intent.putExtra("enable", false);
        ApplicationUtil.getApplication().sendBroadcast(intent);
      }

      finish();
    } else if (v instanceof LinearLayout) {
      CheckBox checkBox = (CheckBox) ((LinearLayout) v).getChildAt(0);
      checkBox.setChecked(!checkBox.isChecked());
      // Only filter boxes carry a tag, which is their log tag name; an untagged box is toggled on
      // screen but not stored in the map.
      if (checkBox.getTag() != null) {
        logFilterMap.put((String) checkBox.getTag(), checkBox.isChecked());
      }
    } else if (v.getId() == R.id.back_button) {
      Runtime runtime = Runtime.getRuntime();
      try {
        // Runs the shown shell command; if it cannot start, the IOException is ignored and the
        // click has no effect.
        runtime.exec("input keyevent 4");
      } catch (IOException ignored) {
      }
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.pub_react_layout_dev_log_setting);
    // Must be loaded before initViews, which reads it to set every check box.
    logSettings = RNXDevSettingImpl.get(getApplicationContext(), RNXGlobalConfig.mainProjectId);
    logFilterMap = logSettings.getLogFilterMap();

    initViews();
  }

  private void initViews() {
    findViewById(R.id.back_button).setOnClickListener(this);
    filterContainer = (ViewGroup) findViewById(R.id.dev_log_ll_filter);
    saveButton = (Button) findViewById(R.id.dev_log_save);
    printAsContainer = (ViewGroup) findViewById(R.id.dev_reactlog_ll_print_as);
    printAsCheckBox = (CheckBox) findViewById(R.id.dev_reactlog_cb_print_as);

    saveButton.setOnClickListener(this);
    printAsContainer.setOnClickListener(this);

    printAsCheckBox.setChecked(logSettings.isCanPrintLog());

    String[] logTags = new String[]{"NATIVE",
                                    "JS->NATIVE", "NATIVE->JS",
                                    "ReactNativeJS", "PERFORMANCE_LOG", "TIMER"};

    filterContainer.removeAllViews();
    for (String tag : logTags) {
      boolean checked;
      // A tag with no saved entry shows unchecked and gets a false entry through
      // getLogFilterMap().
      if (logSettings.getLogFilterMap().containsKey(tag)) {
        checked = logSettings.getLogFilterMap().get(tag);
      } else {
        checked = false;
        logSettings.getLogFilterMap().put(tag, false);
      }
      addFilterItem(tag, checked);
    }
  }

  /**
   * These params are created once and shared by every row, since all rows use the same sizes.
   */
  private LinearLayout.LayoutParams itemParams;
  private LinearLayout.LayoutParams checkBoxParams;
  private LinearLayout.LayoutParams textParams;

  private void addFilterItem(String text, boolean checked) {

    LinearLayout item = new LinearLayout(this);
    if (itemParams == null) {
      itemParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
    item.setLayoutParams(itemParams);
    item.setOrientation(LinearLayout.HORIZONTAL);
    item.setGravity(Gravity.CENTER_VERTICAL);
    item.setPadding(dp2px(this, 15), dp2px(this, 5), dp2px(this, 15), 0);
    item.setClickable(true);
    item.setOnClickListener(this);

    CheckBox checkBox = new CheckBox(this);
    checkBox.setChecked(checked);
    checkBox.setTag(text);
    if (checkBoxParams == null) {
      checkBoxParams = new LinearLayout.LayoutParams(dp2px(this, 30), dp2px(this, 30));
    }

    checkBoxParams.setMargins(0, 0, dp2px(this, 10), 0);
    checkBox.setLayoutParams(checkBoxParams);
    // The box is disabled and not clickable, so taps fall through to the row, whose listener
    // toggles the box and updates the map.
    checkBox.setClickable(false);
    checkBox.setFocusable(false);
    checkBox.setEnabled(false);
    item.addView(checkBox);

    TextView tv = new TextView(this);
    tv.setTextColor(Color.parseColor("#808080"));
    tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);

    if (textParams == null) {
      textParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
    tv.setLayoutParams(textParams);
    tv.setText(text);
    item.addView(tv);

    filterContainer.addView(item);
  }

  /**
   * Rounds to the nearest pixel. At density 1.5, 15dp gives 22.5 + 0.5 = 23.0, so 23 pixels.
   */
  private static int dp2px(Context context, float dpValue) {
    final float scale = context.getResources().getDisplayMetrics().density;
    return (int) (dpValue * scale + 0.5f);
  }
}
