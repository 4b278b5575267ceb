package com.zalneto.fdc;

import com.obdetro.kit.splash.BaseSplashActivity;

/**
 * All splash behaviour comes from BaseSplashActivity.
 */
public class SplashActivity extends BaseSplashActivity {
}
