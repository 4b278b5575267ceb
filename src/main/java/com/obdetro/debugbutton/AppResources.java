package com.obdetro.debugbutton;

import cn.com.everyphant.jumbo.android.R;

/**
 * The debug button's resources, from the app's resource set.
 */
public final class AppResources {
    /**
     * Holds constants only and is never instantiated.
     */
    private AppResources() {
    }

    /**
     * Aliases of the app's R ids, so the debug button code names them in one place. Each one must
     * exist in the app's resources or this class does not compile.
     */
    public static final class Id {
        public static final int config_textview = R.id.config_textview;
        public static final int debug_button_delete_button = R.id.debug_button_delete_button;
        public static final int debug_button_edit_button = R.id.debug_button_edit_button;
        public static final int debug_button_edit_text = R.id.debug_button_edit_text;
        public static final int debug_button_recycle_view = R.id.debug_button_recycle_view;
        public static final int debug_button_spinner = R.id.debug_button_spinner;
        public static final int debug_button_title = R.id.debug_button_title;
    }

    public static final class Layout {
        public static final int config_activity = R.layout.config_activity;
        public static final int content_view_item = R.layout.content_view_item;
        public static final int setting_activity_item = R.layout.setting_activity_item;
    }

    public static final class Style {
        /**
         * Theme taken from the app's resource set, not declared separately here.
         */
        public static final int Theme_AppCompat_Light_NoActionBar = R.style.Theme_AppCompat_Light_NoActionBar;
    }
}
