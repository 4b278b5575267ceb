/*
 * Lists every project id in DebugButtonManager's activityClasses map and opens that project's
 * settings on tap. The ids are copied into an array once in onCreate. A tap opens the class
 * registered for the id, or ConfigActivity with the id as the "projectID" extra when the class is
 * null, as it is after a successful config load. The screen is a single RecyclerView built in
 * code, not inflated from a layout.
 */
package com.obdetro.debugbutton;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obdetro.debugbutton.surface.DividerItemDecoration;

import java.io.IOException;
import java.util.Map;

public class GlobalSettingActivity extends AppCompatActivity {

    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;

    /**
     * The manager's own map, not a copy, so class lookups on tap see later changes, while
     * projectIds keeps the ids taken at creation.
     */
    private Map<String, Class<? extends Activity>> activityClasses;
    private String[] projectIds;


    private void setupRecyclerView() {
        recyclerView = new RecyclerView(this);
        recyclerView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.setAdapter(new SettingAdapter());

        recyclerView.addItemDecoration(new DividerItemDecoration(this,
                1, 10, -1));

        setContentView(recyclerView);


        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setHomeButtonEnabled(true);
            supportActionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activityClasses = DebugButtonManager.getInstance().activityClasses;

        // Row order follows the map's key order, which a HashMap does not fix.
        projectIds = activityClasses.keySet()
                .toArray(new String[activityClasses.size()]);

        setupRecyclerView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int i = item.getItemId();
        if (i == android.R.id.home) {
            // The up arrow acts as the back key, and the item counts as handled.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private class SettingAdapter
            extends RecyclerView.Adapter<SettingAdapter.SettingViewHolder> {
        class SettingViewHolder extends RecyclerView.ViewHolder {
            private TextView titleView;

            public SettingViewHolder(View itemView) {
                super(itemView);
                titleView = (TextView) itemView.findViewById(AppResources.Id.config_textview);
            }
        }

        @Override
        public SettingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater mInflater = LayoutInflater.from(GlobalSettingActivity.this);
            return new SettingViewHolder(mInflater.inflate(
                    AppResources.Layout.setting_activity_item, parent, false));
        }

        @Override
        public void onBindViewHolder(SettingViewHolder holder, int position) {
            // The click listener is set at bind time and captures this row's project id.
            final String projectId = projectIds[position];
            holder.titleView.setText(projectId);

            holder.titleView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // A null class means the project has no own screen, so the generic editor
                    // opens with the id passed along.
                    Class<? extends Activity> clz = activityClasses.get(projectId);
                    if (clz == null) {
                        Intent intent2 = new Intent(GlobalSettingActivity.this, ConfigActivity.class);
                        intent2.putExtra("projectID", projectId);
                        startActivity(intent2);
                    } else {
                        startActivity(new Intent(GlobalSettingActivity.this, clz));
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return activityClasses.size();
        }
    }
}
