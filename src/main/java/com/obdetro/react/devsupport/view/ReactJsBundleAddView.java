/*
 * A form for adding one project id to a shared settings list. The confirm button trims the typed
 * id and rejects it if it is already present or empty; otherwise it appends the setting from
 * RNXDevSettingImpl.get and calls callback.onDataChanged. setData must supply the list and the
 * callback before a non-empty id is confirmed, because submit uses both without null checks.
 */
package com.obdetro.react.devsupport.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.com.everyphant.jumbo.android.R;
import com.obdetro.react.devsupport.RNXDevSettingImpl;
import com.obdetro.react.devsupport.RNXDeveloperSettings;
import com.evsafen.ui.toast.ToastUtil;

import java.util.List;

public class ReactJsBundleAddView extends LinearLayout implements View.OnClickListener {

    /**
     * This is the caller's list, not a copy; submit adds to it directly, so the owner sees the new
     * entry.
     */
    List<RNXDevSettingImpl> settingsList;
    ReactJsBundleCallback callback;

    private Context context;
    private Button confirmButton;
    private EditText hybridIdInput;

    public ReactJsBundleAddView(Context context) {
        super(context);
        this.context = context;
        initViews();
    }

    public ReactJsBundleAddView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
    }

    private void initViews() {
        View.inflate(context,R.layout.pub_react_layout_dev_jsbunlde_add,this);
        hybridIdInput = (EditText) findViewById(R.id.dev_jsbundle_et_add);
        confirmButton = (Button) findViewById(R.id.dev_jsbundle_way_add_confirm);
        confirmButton.setOnClickListener(this);
    }

    public void setData(List<RNXDevSettingImpl> settingsList, ReactJsBundleCallback callback) {
        this.settingsList = settingsList;
        this.callback = callback;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.dev_jsbundle_way_add_confirm) {
            submit();
        }
    }

    private void submit() {
        String projectId = hybridIdInput.getText().toString().trim();
        // The duplicate check runs before the empty check, so an empty id that matches an existing
        // entry with an empty project id is reported as already added.
        if (settingsList != null && settingsList.size() > 0) {
            for (RNXDeveloperSettings settings : settingsList) {
                if (settings.getProjectId().equals(projectId)) {
                    ToastUtil.show(Toast.makeText(context, "此hybridId已被添加", Toast.LENGTH_SHORT));
                    return;
                }
            }
        }
        // For example, the input "  abc " becomes "abc" and is added if no entry has that id.
        if (!"".equals(projectId)) {
            settingsList.add(RNXDevSettingImpl.get(getContext(),projectId));
            ToastUtil.show(Toast.makeText(context, "添加成功", Toast.LENGTH_SHORT));
            callback.onDataChanged();
        } else {
            ToastUtil.show(Toast.makeText(context, "hybridId不能为空", Toast.LENGTH_SHORT));
        }
    }
}
