/*
 * An edit form for one entry of a developer settings list. bind copies the chosen entry into the
 * inputs and selects its environment. Radio clicks change only the local environment field and
 * repaint through updateEnvironmentViews; saveInput later writes every input back to
 * currentSetting. Save then calls callback.onFinish, Save-and-reload also forces the setting to
 * disk and restarts the app, and handleBack asks for confirmation when hasUnsavedChanges finds a
 * difference. bind must run before any click or handleBack, because those paths read
 * currentSetting, callback and environment.
 */
package com.obdetro.react.devsupport.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.everyphant.jumbo.android.R;
import com.obdetro.react.devsupport.InitEnvironment;
import com.obdetro.react.devsupport.RNXDevSettingImpl;
import com.obdetro.react.devsupport.RNXDeveloperSettings;
import com.obdetro.fenlatix.core.FenlaTix;
import com.obdetro.fenlatix.core.model.Package;
import com.evsafen.GlobalEnv;
import com.evsafen.ui.toast.ToastUtil;
import com.evsafen.sdk.utils.AppUtil;

import java.util.List;

/**
 * jsbundle setting的View
 */
public class ReactJsBundleSettingView extends LinearLayout implements View.OnClickListener {

    /**
     * This is the caller's list, kept for the remote-debug conflict check; this view never adds or
     * removes entries.
     */
    List<RNXDevSettingImpl> settingsList;
    /**
     * The entry being edited; bind sets it from the list, and saveInput may replace it with the
     * entry for a newly typed id.
     */
    private RNXDevSettingImpl currentSetting;
    private ReactJsBundleCallback callback;

    private ViewGroup devContainer;
    private ViewGroup betaContainer;
    private ViewGroup releaseContainer;
    private RadioButton devRadio;
    private RadioButton betaRadio;
    private RadioButton releaseRadio;
    private EditText hybridIdInput;
    private EditText hostInput;
    private EditText portInput;
    private CheckBox remoteDebugCheckBox;
    private CheckBox jsDevModeCheckBox;
    private CheckBox platformCheckBox;
    private EditText betaBranchInput;
    private Button saveButton;
    private Button saveReloadButton;

    /**
     * The environment chosen on screen. It may differ from currentSetting's until saveInput copies
     * it over, and hasUnsavedChanges compares the two.
     */
    private InitEnvironment environment;
    private Context context;

    private View scanBranchView;
    private View shareBranchView;

    /**
     * Receives clicks that onClick does not handle itself, such as the scan and share branch
     * views; when it is null those clicks are dropped.
     */
    private OnClickListener internalClickListener;

    public ReactJsBundleSettingView(Context context) {
        super(context);
        this.context = context;
        initViews();
    }

    public ReactJsBundleSettingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
    }

    /**
     * Keeps exactly one radio checked and one container highlighted by setting all three each
     * time. environment must be non-null, since a switch on a null enum throws
     * NullPointerException.
     */
    private void updateEnvironmentViews() {
        switch (environment){
            case DEV: devRadio.setChecked(true);
                betaRadio.setChecked(false);
                releaseRadio.setChecked(false);
                devContainer.setBackgroundColor(getResources().getColor(R.color.pub_react_js_bundle_selected_item));
                betaContainer.setBackgroundColor(getResources().getColor(R.color.pub_pat_titlebar_background_color_transparent));
                releaseContainer.setBackgroundColor(getResources().getColor(R.color.pub_pat_titlebar_background_color_transparent));
                break;
            case BETA: devRadio.setChecked(false);
                betaRadio.setChecked(true);
                releaseRadio.setChecked(false);
                devContainer.setBackgroundColor(getResources().getColor(R.color.pub_pat_titlebar_background_color_transparent));
                betaContainer.setBackgroundColor(getResources().getColor(R.color.pub_react_js_bundle_selected_item));
                releaseContainer.setBackgroundColor(getResources().getColor(R.color.pub_pat_titlebar_background_color_transparent));
                break;
            case RELEASE: devRadio.setChecked(false);
                betaRadio.setChecked(false);
                releaseRadio.setChecked(true);
                devContainer.setBackgroundColor(getResources().getColor(R.color.pub_pat_titlebar_background_color_transparent));
                betaContainer.setBackgroundColor(getResources().getColor(R.color.pub_pat_titlebar_background_color_transparent));
                releaseContainer.setBackgroundColor(getResources().getColor(R.color.pub_react_js_bundle_selected_item));
                break;
            default:
                break;
        }
    }

    /**
     * Inflates the layout into this view and wires clicks. The jsDevMode and platform check boxes
     * get no listener, because their state is only read when saving or comparing.
     */
    private void initViews() {
        View.inflate(context,R.layout.pub_react_layout_dev_jsbunlde_load_setting,this);

        devContainer = (ViewGroup) findViewById(R.id.dev_jsbundle_ll_dev);
        betaContainer = (ViewGroup) findViewById(R.id.dev_jsbundle_ll_beta);
        releaseContainer = (ViewGroup) findViewById(R.id.dev_jsbundle_ll_release);
        hybridIdInput = (EditText) findViewById(R.id.dev_jsbundle_et_hybridId);
        devRadio = (RadioButton) findViewById(R.id.dev_jsbundle_rb_local_server);
        hostInput = (EditText) findViewById(R.id.dev_jsbundle_et_host);
        portInput = (EditText) findViewById(R.id.dev_jsbundle_et_port);
        remoteDebugCheckBox = (CheckBox) findViewById(R.id.dev_jsbundle_cb_debug);
        jsDevModeCheckBox = (CheckBox) findViewById(R.id.dev_jsbundle_cb_debug_mode);
        platformCheckBox =  (CheckBox) findViewById(R.id.dev_jsbundle_cb_debug_frame);
        betaRadio = (RadioButton) findViewById(R.id.dev_jsbundle_rb_beta);
        betaBranchInput = (EditText) findViewById(R.id.dev_jsbundle_et_beta_branch);
        releaseRadio =  (RadioButton) findViewById(R.id.dev_jsbundle_rb_release);

        saveButton = (Button) findViewById(R.id.dev_jsbundle_detail_save);
        saveReloadButton = (Button) findViewById(R.id.dev_jsbundle_detail_save_reload);


        scanBranchView = findViewById(R.id.tv_to_scan_branch);
        shareBranchView = findViewById(R.id.tv_to_share_branch);


        devRadio.setOnClickListener(this);
        betaRadio.setOnClickListener(this);
        releaseRadio.setOnClickListener(this);

        remoteDebugCheckBox.setOnClickListener(this);

        saveButton.setOnClickListener(this);
        saveReloadButton.setOnClickListener(this);

        shareBranchView.setOnClickListener(this);
        scanBranchView.setOnClickListener(this);
    }

    /**
     * Compares each input with currentSetting in order (id, environment, host, port, the three
     * check boxes, branch) and returns true at the first difference. Inputs are trimmed, and blank
     * text equals a null or blank stored value; so a stored port "8081" and a typed "8081 " count
     * as no change.
     */
    private boolean hasUnsavedChanges() {
        String addId = hybridIdInput.getText().toString().trim();
        String host = hostInput.getText().toString().trim();
        String port = portInput.getText().toString().trim();
        String betaBranch = betaBranchInput.getText().toString().trim();
        if (isBlank(addId)) {
            if (!isBlank(currentSetting.getProjectId())) {
                return true;
            }
        } else if(!addId.equals(currentSetting.getProjectId())) {
            return true;
        }
        // This is an enum identity comparison, so a radio click that returns to the stored
        // environment is not a change.
        if (environment != currentSetting.getEnv()) {
            return true;
        }

        if (isBlank(host)) {
            if (!isBlank(currentSetting.getHost())) {
                return true;
            }
        } else if(!host.equals(currentSetting.getHost())) {
            return true;
        }

        if (isBlank(port)) {
            if (!isBlank(currentSetting.getPort())) {
                return true;
            }
        } else if(!port.equals(currentSetting.getPort())) {
            return true;
        }

        if (remoteDebugCheckBox.isChecked() != currentSetting.isRemoteJSDebugEnabled()) {
            return true;
        }

        if(jsDevModeCheckBox.isChecked() != currentSetting.isJSDevModeEnabled()){
            return true;
        }

        if(platformCheckBox.isChecked() != currentSetting.isPlatformFromServer()){
            return true;
        }

        if (isBlank(betaBranch)) {
            if (!isBlank(currentSetting.getBetaBranch())) {
                return true;
            }
        } else if(!betaBranch.equals(currentSetting.getBetaBranch())) {
            return true;
        }
        return false;
    }

    /**
     * True for null, empty or whitespace-only strings.
     */
    private boolean isBlank(String value) {
        return value == null || "".equals(value.trim());
    }

    /**
     * Validates the inputs, then writes them to currentSetting. It returns false with a toast on
     * the first failed check, and true once all fields are written.
     */
    private boolean saveInput() {
        String addId = hybridIdInput.getText().toString().trim();
        String host = hostInput.getText().toString().trim();
        String port = portInput.getText().toString().trim();
        String betaBranch = betaBranchInput.getText().toString().trim();
        if (addId==null || "".equals(addId)) {
            ToastUtil.show(Toast.makeText(context, context.getString(R.string.pub_react_jsload_way_modify_check,"hybridId"), Toast.LENGTH_SHORT));
            return false;
        } else {
            // currentSetting is switched to the entry for the typed id before the environment
            // checks, so it stays switched even when a later check returns false.
            currentSetting = RNXDevSettingImpl.get(getContext(),addId);
        }
        // DEV requires a host and a port, BETA requires a branch, and RELEASE requires neither;
        // for example, BETA with an empty branch input stops here.
        if (environment == InitEnvironment.DEV){
            if("".equals(host) || "".equals(port)){
                ToastUtil.show(Toast.makeText(context, context.getString(R.string.pub_react_jsload_way_modify_check,"Host或者Port"), Toast.LENGTH_SHORT));
                return false;
            }
        } else if(environment == InitEnvironment.BETA){
            if("".equals(betaBranch)){
                ToastUtil.show(Toast.makeText(context, context.getString(R.string.pub_react_jsload_way_modify_check,"分支"), Toast.LENGTH_SHORT));
                return false;
            }
        }
        currentSetting.setRemoteJSDebugEnabled(remoteDebugCheckBox.isChecked());
        currentSetting.setJSDevModeEnabled(jsDevModeCheckBox.isChecked());
        currentSetting.setPlatformFromServer(platformCheckBox.isChecked());
        // Host, port and branch are all stored whatever the environment, so values entered for the
        // other environments are kept.
        currentSetting.setHost(host);
        currentSetting.setPort(port);
        currentSetting.setBetaBranch(betaBranch);

        currentSetting.setEnv(environment);
        return true;
    }


    /**
     * Reads the branch input directly, as setBetaBranch writes it, so outside code can fill it;
     * the value reaches the setting only when saveInput runs.
     */
    public String getBetaBranch(){
        return betaBranchInput.getText().toString().trim();
    }


    @Override
    public void onClick(View v) {
        if (v instanceof RadioButton) {
            if (v == devRadio){
                environment = InitEnvironment.DEV;
            } else if(v == betaRadio) {
                environment = InitEnvironment.BETA;
            } else if(v == releaseRadio) {
                environment = InitEnvironment.RELEASE;
            }
            updateEnvironmentViews();
        } else if (v.getId() == R.id.dev_jsbundle_detail_save) {
            // onFinish runs only when validation passed; a failed check leaves the form open with
            // its toast.
            if (saveInput()) {
                callback.onFinish();
            }
        } else if(v.getId() == R.id.dev_jsbundle_detail_save_reload) {
           if (saveInput()) {
               // The app restarts only when forceSaveToDisk returns true; otherwise a long toast
               // is shown and the form stays open.
               if (currentSetting.forceSaveToDisk()) {
                   AppUtil.restartApp(context);
               } else {
                   ToastUtil.show(Toast.makeText(getContext(), "保存失败，请稍后再试", Toast.LENGTH_LONG));
               }
           }
        } else if (v.getId() == R.id.dev_jsbundle_cb_debug) {
            // Only turning remote debug on is checked. If another entry already has remote debug
            // on with the same host, port and environment, the box is unchecked and that entry's
            // id is shown. For example, both entries at the same host, port 8081 and DEV block the
            // change.
            if (remoteDebugCheckBox.isChecked()) {
                for (RNXDeveloperSettings settings: settingsList) {
                    // Reference comparison skips the entry being edited.
                    if (currentSetting != settings && settings.isRemoteJSDebugEnabled()) {
                        String host = hostInput.getText().toString().trim();
                        String port = portInput.getText().toString().trim();
                        if (host.equals(settings.getHost()) && port.equals(settings.getPort()) && environment == settings.getEnv()) {
                            ToastUtil.show(Toast.makeText(context, "Port,Host都相同，DebugInChrome会相互影响："+settings.getProjectId(), Toast.LENGTH_SHORT));
                            remoteDebugCheckBox.setChecked(false);
                            return;
                        }
                    }
                }
            }
        } else if(internalClickListener != null){
            internalClickListener.onClick(v);
        }
    }

    /**
     * 处理返回时的处理
     */
    public void handleBack() {
        // When there are changes, the confirm button dismisses the dialog and finishes, and the
        // cancel button only dismisses; without changes the view finishes at once.
        if (hasUnsavedChanges()) {
            new AlertDialog.Builder(context).setMessage("当前信息未保存，确认返回？").setPositiveButton("确认", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    callback.onFinish();
                }
            }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).create().show();
        } else {
            callback.onFinish();
        }
    }

    public void setBetaBranch(String branch) {
        betaBranchInput.setText(branch);
    }

    /**
     * Replaces any earlier listener; passing null drops unhandled clicks.
     */
    public void setInteralOnClickListener(OnClickListener onClickListener) {
        internalClickListener = onClickListener;
    }

    /**
     * index must be valid for settingsList, because get throws otherwise.
     */
    public void bind(List<RNXDevSettingImpl> settingsList, int index, ReactJsBundleCallback callback) {

        this.settingsList = settingsList;
        this.callback = callback;
        this.currentSetting = settingsList.get(index);

        // In product builds the DEV option is hidden, but environment still comes from the entry
        // and may be DEV.
        if (GlobalEnv.isProduct()) {
            devContainer.setVisibility(GONE);
        }

        // A null or empty stored value shows as empty text; host, port and branch are filled the
        // same way.
        hybridIdInput.setText(currentSetting.getProjectId() != null && !"".equals(currentSetting.getProjectId()) ? currentSetting.getProjectId() : "");

        environment = currentSetting.getEnv();
        updateEnvironmentViews();

        hostInput.setText(currentSetting.getHost() != null && !"".equals(currentSetting.getHost()) ? currentSetting.getHost() : "");
        portInput.setText(currentSetting.getPort() != null && !"".equals(currentSetting.getPort()) ? currentSetting.getPort() : "");
        remoteDebugCheckBox.setChecked(currentSetting.isRemoteJSDebugEnabled());
        jsDevModeCheckBox.setChecked(currentSetting.isJSDevModeEnabled());
        platformCheckBox.setChecked(currentSetting.isPlatformFromServer());
        betaBranchInput.setText(currentSetting.getBetaBranch() != null && !"".equals(currentSetting.getBetaBranch()) ? currentSetting.getBetaBranch() : "");

        TextView versioTv = (TextView) findViewById(R.id.dev_jsbundle_tv_qp);
        String projectId = currentSetting.getProjectId();
        if (!TextUtils.isEmpty(projectId)) {
            // Looks up the loaded package by project id plus "_android", so "shop" becomes
            // "shop_android". If there is no package, or the id is empty, the updating text is
            // shown instead.
            Package loadedPackage = FenlaTix.getInstance().getLoadedPackage(projectId + "_android");
            if (loadedPackage != null) {
                versioTv.setText("version=" + loadedPackage.version);
            } else {
                versioTv.setText("正在更新离线包...");
            }
        } else {
            versioTv.setText("正在更新离线包...");
        }
    }
}
