/*
 * Shows one tappable row per entry of the given settings list, labelled with its project id and
 * tagged with its position. A tap reports that position through callback.onItemClick. A long press
 * asks for confirmation, removes the entry from the caller's list and rebuilds all rows. setData
 * must be called before refresh, because refresh reads settingsList.
 */
package com.obdetro.react.devsupport.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.everyphant.jumbo.android.R;
import com.obdetro.react.devsupport.RNXDevSettingImpl;

import java.util.List;

/**
 * jsbundle 选中模块列表讯息
 */
public class ReactJsBundleListView extends LinearLayout implements View.OnClickListener, View.OnLongClickListener {

    List<RNXDevSettingImpl> settingsList;

    private Context context;
    private ReactJsBundleCallback callback;
    private AlertDialog dialog;
    private android.widget.LinearLayout.LayoutParams itemParams;

    public ReactJsBundleListView(Context context) {
        super(context);
        this.context = context;
    }

    public ReactJsBundleListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public void setData(List<RNXDevSettingImpl> settingsList, ReactJsBundleCallback callback) {
        this.settingsList = settingsList;
        this.callback = callback;
        refresh();
    }

    /**
     * Rebuilds every row so that each tag equals the entry's current position. After a removal the
     * rows below it shift up by one; for example, removing index 1 of three makes the old index 2
     * become 1.
     */
    public void refresh() {
        removeAllViews();
        for (int i=0;i<this.settingsList.size();i++) {
            addItemView(i);
        }
    }

    private void addItemView(int index){
        TextView tv = new TextView(context);
        tv.setTextColor(getResources().getColor(R.color.pub_react_common_white));
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP,16);
        tv.setBackgroundColor(getResources().getColor(R.color.pub_react_loading_color));
        tv.setGravity(Gravity.CENTER);
        tv.setPadding(dp2px(context,10), dp2px(context,5), dp2px(context,10), dp2px(context,5));
        // Created once and reused for every row, since all rows are full width and 40dp tall with
        // a 10dp bottom gap.
        if (itemParams == null) {
            itemParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp2px(context,40));
        }
        itemParams.setMargins(0, 0, 0, dp2px(context,10));
        tv.setLayoutParams(itemParams);
        tv.setText(settingsList.get(index).getProjectId());
        tv.setTag(index);
        tv.setClickable(true);
        tv.setOnClickListener(this);
        tv.setOnLongClickListener(this);

        addView(tv);
    }

    @Override
    public void onClick(View v) {
        // Every child is a TextView from addItemView, whose tag is its Integer position.
        if (v instanceof TextView) {
            callback.onItemClick((Integer) v.getTag());
        }
    }

    @Override
    public boolean onLongClick(final View v) {
        if (v instanceof TextView) {
            // The position is captured when the dialog is built; the positive button removes that
            // index and calls refresh so the remaining tags are renumbered.
            final int index = (Integer) v.getTag();
            dialog = new AlertDialog.Builder(context).setMessage("确定删除此Hybrid?").setNegativeButton("取消",null)
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            settingsList.remove(index);
                            refresh();
                        }
                    }).create();
            dialog.cancel();
            dialog.show();
        }
        // Returning true consumes the long press.
        return true;
    }

    /**
     * Rounds to the nearest pixel: 10dp at density 3.0 gives 30.5, which truncates to 30 pixels.
     */
    public static int dp2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

}
