/*
 * Registers a scheme handler that shows a debug dialog listing FenlaTix packages. Handling a URI
 * posts one shared runnable to the main thread, and it keeps reposting itself until an RNXActivity
 * is on top. The dialog's button fills a list with one pipe-joined line per package from the all,
 * managed and loaded maps. Tapping a "current" line parses it back and flips the isLoaded flag of
 * the matching loaded package in memory.
 */
package com.obdetro.react.modules.updater;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.everyphant.jumbo.android.R;
import com.obdetro.react.activity.RNXActivity;
import com.obdetro.react.init.RNXGlobalConfig;
import com.obdetro.fenlatix.core.FenlaTix;
import com.obdetro.fenlatix.core.model.DepPackage;
import com.obdetro.fenlatix.core.model.Package;
import com.evsafen.ui.toast.ToastUtil;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.ActivityStackUtil;
import com.evsafen.sdk.utils.HandlerUtil;
import com.evsafen.standardwormpex.application.OnApplicationCreate;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.obdetro.react.modules.scheme.SchemeRouter;

/**
 * Debug view of FenlaTix packages, opened through the shell_info/getFenlatix scheme.
 */
public class OfflinePackageDialog {
    @OnApplicationCreate
    public static void registerScheme(Application app) {
        SchemeRouter.register(RNXGlobalConfig.scheme + "://shell_info/getFenlatix", new SchemeRouter.SchemeCallback() {
            // One runnable per registered callback; every handle call posts this same instance,
            // and the retry reposts it through this.
            Runnable dialogTask = new Runnable() {
                @Override
                public void run() {
                    // Wait until an RNXActivity is on top before showing the dialog
                    if(!(ActivityStackUtil.getTopActivity() instanceof RNXActivity)){
                        // With no RNXActivity on top, this reposts every 500 ms with no limit, and
                        // nothing is inflated until the check passes.
                        HandlerUtil.getMainHandler().postDelayed(this,500);
                        return;
                    }
                    // Inflated with the application context and no parent; the dialog itself is
                    // built on the top activity.
                    View dialogView = View.inflate(ApplicationUtil.getContext(), R.layout.scheme_fenlatix_list,
                            null);
                    Button button = dialogView.findViewById(R.id.my_button);
                    ListView listView = dialogView.findViewById(R.id.list_view);
                    button.setOnClickListener(new View.OnClickListener() {
                        // Adds one line per entry and nothing for a null or empty map, e.g. key
                        // "home_android", prefix "current", version 12, isLoaded 1 and one
                        // dependency "base" with min 3 gives
                        // "home_android|current|12|USING|base:3".
                        void appendPackages(List<String> list, Map<String, Package> packages, String prefix) {
                            if (packages != null && !packages.isEmpty()) {
                                for (Map.Entry<String, Package> entry : packages.entrySet()) {
                                    StringBuilder builder = new StringBuilder(entry.getKey());
                                    Package pkg = entry.getValue();
                                    builder.append("|").append(prefix)
                                            .append("|").append(pkg.version)
                                            .append("|").append(pkg.isLoaded == 0 ? "NO_USE" : "USING");
                                    if (pkg.depPackages != null) {
                                        for (DepPackage depPackage : pkg.depPackages) {
                                            builder.append("|").append(depPackage.projectId).append(":").append(depPackage.minVersion);
                                        }
                                    }
                                    list.add(builder.toString());
                                }
                            }
                        }

                        @Override
                        public void onClick(View v) {
                            // Rebuilt on every press, so pressing again shows flags changed by
                            // taps.
                            List<String> usingPkgList = new ArrayList<>();
                            // The three maps are read in order downloaded, prepared, current; an
                            // exception keeps lines already added and skips the rest.
                            try {
                                appendPackages(usingPkgList, FenlaTix.getInstance().getAllPackages(), "downloaded");
                                appendPackages(usingPkgList, FenlaTix.getInstance().getManagedPackages(), "prepared");
                                appendPackages(usingPkgList, FenlaTix.getInstance().getLoadedPackages(), "current");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // The adapter takes the top activity at press time, and each row's
                            // text is one line built above.
                            ArrayAdapter<String> stringArrayAdapter = new ArrayAdapter<>(ActivityStackUtil.getTopActivity(), android.R.layout.simple_expandable_list_item_1, usingPkgList);
                            listView.setAdapter(stringArrayAdapter);
                            // Tapping a "current" entry toggles whether that package is in use
                            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                void showToast(String msg) {
                                    Toast toast = Toast.makeText(ApplicationUtil.getContext(), msg, Toast.LENGTH_LONG);
                                    ToastUtil.show(toast);
                                }

                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    // The cast relies on the simple list item row being a
                                    // TextView.
                                    TextView textView = (TextView) view;
                                    String[] list = textView.getText().toString().split("\\|");
                                    // Fewer than four fields means the row lacks key, prefix,
                                    // version and state, as every line from appendPackages has.
                                    if (list.length < 4) {
                                        showToast("error");
                                        return;
                                    }
                                    // Field 1 is the prefix, so "downloaded" and "prepared" rows
                                    // are rejected even when they share a key with a loaded
                                    // package.
                                    if (!"current".equals(list[1])) {
                                        showToast("no use not current");
                                        return;
                                    }
                                    // Looked up again by key at tap time, so a package gone since
                                    // the list was built gives "empty".
                                    Package pkg = FenlaTix.getInstance().getLoadedPackages().get(list[0]);
                                    if (pkg == null) {
                                        showToast("empty");
                                        return;
                                    }
                                    // Changes the Package object held in the loaded map; the row
                                    // text stays stale until the button is pressed again.
                                    if (pkg.isLoaded != 0) {
                                        pkg.isLoaded = 0;
                                        showToast("no use package : " + pkg.packageId);
                                    } else {
                                        pkg.isLoaded = 1;
                                        showToast("using : " + pkg.packageId);
                                    }
                                }
                            });
                        }
                    });

                    // Uses the top activity, which the check at the start of run() found to be an
                    // RNXActivity.
                    new AlertDialog.Builder(ActivityStackUtil.getTopActivity(), R.style.Theme_ReactNative_AppCompat_Light)
                            .setTitle("离线包信息")
                            .setView(dialogView)
                            .setNeutralButton("关闭", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).show();
                }
            };

            @Override
            public boolean handle(Uri uri, String tag) {
                // Posted to the main handler because the runnable inflates views; the uri and tag
                // are ignored and the call always reports handled.
                HandlerUtil.getMainHandler().post(dialogTask);
                return true;
            }
        });
    }
}
