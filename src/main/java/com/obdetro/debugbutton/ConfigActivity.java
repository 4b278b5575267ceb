/*
 * Lets a user view and edit one project's config values, build type by build type, and choose
 * which build type is current. onCreate finds the ConfigModel by the "projectID" intent extra, and
 * initViews fills a spinner with build type names and a RecyclerView with one editable row per
 * value name. Built-in types hide their edit and delete buttons, and typing into one of them
 * copies it to a new custom type with a "copy" suffix, which then becomes selected. A change of
 * selection goes straight into DebugConfigManager's current build type map, while onPause hands
 * over the model, saves the current types and notifies the project's listener.
 */
package com.obdetro.debugbutton;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obdetro.debugbutton.config.ConfigModel;
import com.obdetro.debugbutton.config.DebugConfigManager;
import com.obdetro.debugbutton.surface.DividerItemDecoration;
import com.obdetro.debugbutton.surface.DropEditText;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConfigActivity extends AppCompatActivity {

    private Button editButton;
    private Button deleteButton;
    /**
     * Config being edited, looked up by project id in onCreate; when it is null, initViews stops
     * after finding the spinner and onPause saves nothing.
     */
    private ConfigModel model;

    private String projectId;

    /**
     * Build type whose values the rows show and saveValue writes to; selectBuildType keeps it
     * equal to this project's entry in DebugConfigManager's current build type map.
     */
    private String selectedBuildType;
    /**
     * Value name whose row should take focus on its next bind, so typing carries on in the copied
     * row after saveValue forks a built-in type; bind clears it once used, and while it is set
     * selectBuildType leaves the keyboard open.
     */
    private String focusedValueName;
    private ArrayAdapter<String> spinnerAdapter;

    private RecyclerView recyclerView;
    private Spinner spinner;
    private ValueAdapter adapter;
    private LinearLayoutManager layoutManager;


    /**
     * Static, so it is fetched once by hideKeyboard and then shared by every instance of this
     * activity.
     */
    private static InputMethodManager inputMethodManager;

    /**
     * Action and extra key of the broadcast sent when leaving through the up arrow; the extra
     * carries the selected build type name.
     */
    private static final String ACTION_URL_ENV = "com.obdetro.debugbutton.action.url.env";
    private static final String EXTRA_URL_ENV = "url_env";

    /**
     * A spinner pick makes that name the current build type and rebinds every row, since rows read
     * their values from selectedBuildType at bind time; a callback reporting no selection ends in
     * a RuntimeException.
     */
    private AdapterView.OnItemSelectedListener createItemSelectedListener() {
        return new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String buildType = (String) parent.getAdapter().getItem(position);
                selectBuildType(buildType);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                throw new RuntimeException();
            }
        };
    }

    //隐藏键盘
    private void hideKeyboard() {
        if (inputMethodManager == null) {
            inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        }
        // Only a focused view has a window token to hide the keyboard from; with nothing focused
        // the call does nothing.
        if (getCurrentFocus() != null) {
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Builds the spinner, the edit and delete buttons and the value list from model. The spinner
     * is looked up before the null check, so without a model it is the only view that gets found,
     * and the buttons and list stay unset.
     */
    private void initViews() {
        spinner = (Spinner) findViewById(AppResources.Id.debug_button_spinner);

        if (model == null) return;

        // Starts from the build type stored as current for this project, and falls back to "dev"
        // when none is stored.
        selectedBuildType = DebugConfigManager.getInstance()
                .getCurrentBuildTypes().get(model.mProjectID);
        if (selectedBuildType == null) {
            selectedBuildType = "dev";
        }

        // Spinner order is "dev" first, then the other built-in types in model order, then custom
        // types from the values map that are not built-in; for example built-in [release, dev]
        // with map keys {dev, release, devcopy1} gives [dev, release, devcopy1].
        List<String> spinnerItems = new ArrayList<>();
        spinnerItems.add("dev");
        for (String buildInType : model.mBuildInType) {
            if (!buildInType.equals("dev")) {
                spinnerItems.add(buildInType);
            }
        }

        for (String buildType : model.mBuildTypeNameAndValues.keySet()) {
            if (!model.mBuildInType.contains(buildType)) {
                spinnerItems.add(buildType);
            }
        }

        spinnerAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, spinnerItems);
        spinner.setAdapter(spinnerAdapter);

        // The position is taken from the same list the adapter shows, so it names the row for the
        // stored type; a stored name missing from the list gives -1.
        int position = spinnerItems.indexOf(selectedBuildType);
        spinner.setSelection(position);
        spinner.setOnItemSelectedListener(createItemSelectedListener());

        editButton = (Button) findViewById(AppResources.Id.debug_button_edit_button);
        deleteButton = (Button) findViewById(AppResources.Id.debug_button_delete_button);

        // Built-in types can't be renamed or deleted, so their buttons are hidden; selectBuildType
        // repeats this check on every later change of selection.
        if (model.mBuildInType.contains(selectedBuildType)) {
            editButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
        } else {
            editButton.setVisibility(View.VISIBLE);
            deleteButton.setVisibility(View.VISIBLE);
        }

        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final EditText input = new EditText(ConfigActivity.this);
                input.setText(selectedBuildType);
                new AlertDialog.Builder(ConfigActivity.this)
                        .setTitle("新名称")
                        .setView(input)
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String newName = input.getText().toString();
                                // A new name that already labels another spinner entry is dropped
                                // without any change; keeping the same name passes the check and
                                // just moves the entry to the end of the spinner.
                                if (!newName.equals(selectedBuildType)
                                        && spinnerAdapter.getPosition(newName) >= 0) {
                                    return;
                                }

                                // The values map moves to the new key; the old key is removed
                                // first, so a same-name rename still ends with a single entry.
                                Map<String, String> values =
                                        model.mBuildTypeNameAndValues.remove(selectedBuildType);
                                model.mBuildTypeNameAndValues.put(newName, values);

                                // The entry is removed and then added at the end, which is why the
                                // renamed type is selected at position count - 1.
                                spinnerAdapter.remove(selectedBuildType);

                                selectBuildType(newName);

                                spinnerAdapter.add(newName);
                                spinner.setSelection(spinnerAdapter.getCount() - 1);
                            }
                        })
                        .setNegativeButton("取消", null)
                        .show();
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(ConfigActivity.this)
                        .setMessage("确定要删除吗？")
                        .setNegativeButton("取消", null)
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // After removal the selection steps to the entry that was just
                                // above the deleted one.
                                int position = spinner.getSelectedItemPosition();
                                model.mBuildTypeNameAndValues.remove(selectedBuildType);

                                spinnerAdapter.remove(selectedBuildType);

                                spinner.setSelection(position - 1);
                            }
                        }).show();
            }
        });

        recyclerView = (RecyclerView) findViewById(AppResources.Id.debug_button_recycle_view);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new ValueAdapter();
        recyclerView.setAdapter(adapter);

        recyclerView.addItemDecoration(new DividerItemDecoration(this,
                1, 10, -1));

        // Vertical scroll steps of more than 5 pixels close the keyboard, while small movements
        // during typing leave it open.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (Math.abs(dy) > 5) {
                    hideKeyboard();
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(AppResources.Layout.config_activity);

        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setHomeButtonEnabled(true);
            supportActionBar.setDisplayHomeAsUpEnabled(true);
        }

        Intent intent = getIntent();
        // GlobalSettingActivity sets this extra when it opens the screen for a project with no own
        // settings class.
        projectId = intent.getStringExtra("projectID");

        // The model has to be loaded into DebugConfigManager already; otherwise model stays null
        // and initViews sets up only the spinner reference.
        model = DebugConfigManager.getInstance().getConfigModels().get(projectId);

        initViews();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int i = item.getItemId();
        // The up arrow acts as the back key, then broadcasts the selected build type, and the
        // item counts as handled.
        if (i == android.R.id.home) {
            onBackPressed();
            Intent intent = new Intent(ACTION_URL_ENV);
            intent.putExtra(EXTRA_URL_ENV, selectedBuildType);

            sendBroadcast(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Saving on pause covers every way of leaving: the edited model goes to saveCustomConfig for
     * this project, the current build type map is saved, and the project's ItemsListener gets the
     * values of the selected type.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if (model == null) return;
        DebugConfigManager debugConfigManager = DebugConfigManager.getInstance();
        debugConfigManager.saveCustomConfig(model.mProjectID, model);

        DebugConfigManager.getInstance().saveCurrentBuildType();

        DebugButtonManager.getInstance()
                .notifyListeners(projectId, model.mBuildTypeNameAndValues.get(selectedBuildType));
    }

    /**
     * Shared by the spinner listener, rename and saveValue: stores the name, writes it into
     * DebugConfigManager's current build type map for this project and shows edit and delete only
     * for custom types. It refreshes neither the spinner nor the list, so callers do that
     * themselves.
     */
    private void selectBuildType(String buildType) {
        selectedBuildType = buildType;

        DebugConfigManager.getInstance().getCurrentBuildTypes()
                .put(model.mProjectID, buildType);

        if (model.mBuildInType.contains(buildType)) {
            editButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
        } else {
            editButton.setVisibility(View.VISIBLE);
            deleteButton.setVisibility(View.VISIBLE);
        }

        // While a row waits to take focus after a fork, the keyboard stays up so the user can keep
        // typing.
        if (focusedValueName == null) {
            hideKeyboard();
        }
    }

    /**
     * Runs on every text change of a row. A custom type takes the edit in place. A built-in type
     * is left as it is: its values are copied under the first free name selectedBuildType + "copy"
     * + n, counting n from 1, the edit goes into the copy and the copy becomes selected. For
     * example, editing under "dev" while "devcopy1" exists creates "devcopy2".
     */
    private void saveValue(String valueName, String value) {
        if (!model.mBuildInType.contains(selectedBuildType)) {
            model.mBuildTypeNameAndValues.get(selectedBuildType).put(valueName, value);
        } else {
            int index = 1;
            while (true) {
                String newBuildTypeName = selectedBuildType + "copy" + index++;
                if (!model.mBuildTypeNameAndValues.keySet().contains(newBuildTypeName)) {
                    Map<String, String> oriValues = model.mBuildTypeNameAndValues.get(selectedBuildType);

                    Map<String, String> newValues = new HashMap<>(); // 复制
                    for (Map.Entry<String, String> entry : oriValues.entrySet()) {
                        newValues.put(entry.getKey(), entry.getValue());
                    }

                    model.mBuildTypeNameAndValues.put(newBuildTypeName, newValues);

                    // Marks the edited row so that the rebind after the selection change puts
                    // focus and the cursor back into it.
                    focusedValueName = valueName;

                    selectBuildType(newBuildTypeName);

                    // selectBuildType has just switched selectedBuildType to the copy, so the
                    // value lands there and not in the built-in type.
                    model.mBuildTypeNameAndValues.get(selectedBuildType).put(valueName, value);
                    spinnerAdapter.add(newBuildTypeName);
                    // Selecting the new last entry reaches the spinner listener, which rebinds the
                    // rows to the copy's values.
                    spinner.setSelection(spinnerAdapter.getCount() - 1, true);
                    break;
                }
            }
        }
    }


    /**
     * One row per entry of model.mValueNames. Rows read and write the values of selectedBuildType,
     * so after a change of type a notifyDataSetChanged is enough to show the other type.
     */
    private class ValueAdapter extends RecyclerView.Adapter<ValueAdapter.ValueViewHolder> {
        @Override
        public ValueViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater mInflater = LayoutInflater.from(ConfigActivity.this);
            return new ValueViewHolder(mInflater.inflate(AppResources.Layout.content_view_item, parent, false));
        }

        @Override
        public void onBindViewHolder(ValueViewHolder holder, int position) {
            holder.bind();
        }

        @Override
        public int getItemCount() {
            return model.mValueNames.size();
        }

        class ValueViewHolder extends RecyclerView.ViewHolder {
            private TextView titleView;
            private DropEditText editText;

            private TextWatcher textWatcher;

            private BaseAdapter valueAdapter;

            private String[] valueNames;

            public ValueViewHolder(View itemView) {
                super(itemView);
                titleView = (TextView) itemView.findViewById(AppResources.Id.debug_button_title);
                editText = (DropEditText) itemView.findViewById(AppResources.Id.debug_button_edit_text);

                // Each holder keeps its own array of value names in list order and indexes it by
                // adapter position.
                valueNames = model.mValueNames.toArray(
                        new String[model.mValueNames.size()]);

                createTextWatcher();
            }

            private void createTextWatcher() {
                textWatcher = new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    // Each edit is saved at once through saveValue under this row's value name,
                    // which may fork a built-in type.
                    @Override
                    public void afterTextChanged(Editable s) {
                        ConfigActivity.ValueAdapter
                                .this.getConfigActivity()
                                .saveValue(valueNames[getAdapterPosition()], s.toString());
                    }
                };
            }

            /**
             * Fills the row with the selected type's value (empty text when there is none), gives
             * it focus if it was marked, and builds its drop-down suggestions.
             */
            public void bind() {
                final String valueName = valueNames[getAdapterPosition()];

                String value = model.mBuildTypeNameAndValues.get(selectedBuildType).get(valueName);

                if (value == null) {
                    value = "";
                }
                titleView.setText(valueName);

                // The watcher is detached while the text is set, so filling the row does not count
                // as an edit and call saveValue; it is attached again afterwards.
                editText.removeTextWatcher(textWatcher);
                editText.setText(value);
                // Focus and an end-of-text cursor are given back once only; clearing
                // focusedValueName lets selectBuildType hide the keyboard again on later switches.
                if (focusedValueName != null && focusedValueName.equals(valueName)) {
                    editText.editText.requestFocus();
                    editText.editText.setSelection(editText.editText.getText().length());

                    focusedValueName = null;
                }
                editText.addTextWatcher(textWatcher);

                // Suggestions are the value name's extra values plus every non-empty value it has
                // in any build type, merged by the set, so duplicates show once and the order
                // follows the HashSet.
                Set<String> allValues = new HashSet<>();
                List<String> extraValues = model.mValueNameAndExtraValue.get(valueName);
                if (extraValues != null) {
                    for (String extraValue : extraValues) {
                        allValues.add(extraValue);
                    }
                }

                for (Map.Entry<String, Map<String, String>> entry
                        : model.mBuildTypeNameAndValues.entrySet()) {
                    String val = entry.getValue().get(valueName);
                    if (!TextUtils.isEmpty(val)) {
                        allValues.add(val);
                    }
                }

                valueAdapter = new BaseAdapter() {
                    private String[] values = allValues.toArray(new String[allValues.size()]);
                    @Override
                    public int getCount() {
                        return values.length;
                    }

                    @Override
                    public Object getItem(int position) {
                        return values[position];
                    }

                    @Override
                    public long getItemId(int position) {
                        return position;
                    }

                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        // Each drop-down row is a new TextView with 5 dp padding on the left, top
                        // and bottom and 20 sp text.
                        TextView textView = new TextView(ConfigActivity.this);
                        textView.setText(values[position]);
                        textView.setLayoutParams(new AbsListView.LayoutParams(
                                AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));

                        textView.setPadding(DensityUtils.dp2px(ConfigActivity.this, 5), DensityUtils.dp2px(ConfigActivity.this, 5),
                                0, DensityUtils.dp2px(ConfigActivity.this, 5));
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);

                        return textView;
                    }
                };
                editText.setAdapter(valueAdapter);
            }
        }

        final ConfigActivity getConfigActivity() {
            return ConfigActivity.this;
        }
    }
}
