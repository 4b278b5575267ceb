package com.obdetro.react.activity;

/**
 * React container shown over the previous screen; the pooled subclasses get a translucent theme
 * in the manifest. ActivityHolder keeps them in a pool of their own.
 */
public abstract class TransparentReactActivity extends RNXActivity {
}
