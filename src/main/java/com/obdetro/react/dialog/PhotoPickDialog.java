/*
 * Shows a dialog with camera, album and cancel buttons that cannot be cancelled by touching
 * outside it. Each button click is forwarded to the matching listener from the constructor, which
 * receives the dialog itself so it can dismiss it. The click handlers are attached in onCreate,
 * after the layout is set.
 */
package com.obdetro.react.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import cn.com.everyphant.jumbo.android.R;

public class PhotoPickDialog extends Dialog implements View.OnClickListener {

    private OnAlbumListener albumListener;
    private OnCameraListener cameraListener;

    private OnCancelListener cancelListener;

    public PhotoPickDialog(Context context, OnCameraListener cameraListener, OnAlbumListener albumListener, OnCancelListener cancelListener) {
        super(context);
        this.albumListener = albumListener;
        this.cameraListener = cameraListener;
        this.cancelListener = cancelListener;
    }

    /**
     * Must run after setContentView, because findViewById looks the buttons up in that layout.
     */
    private void bindClickListeners() {
        findViewById(R.id.camera).setOnClickListener(this);
        findViewById(R.id.ablum).setOnClickListener(this);
        findViewById(R.id.common_cancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Clicks never dismiss the dialog here, so dismissal is up to the listener; a button whose
        // listener is null does nothing.
        int id = view.getId();
        if (id == R.id.camera) {
            if (cameraListener != null) {
                cameraListener.onCamera(this);
            }
        } else if (id == R.id.ablum) {
            if (albumListener != null) {
                albumListener.onAlbum(this);
            }
        } else if (id == R.id.common_cancel) {
            if (cancelListener != null) {
                cancelListener.onCancel(this);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_commom);
        setCanceledOnTouchOutside(false);

        bindClickListeners();
    }

    public interface OnCameraListener {
        void onCamera(PhotoPickDialog dialog);
    }

    public interface OnAlbumListener {
        void onAlbum(PhotoPickDialog dialog);
    }

    public interface OnCancelListener {
        void onCancel(PhotoPickDialog dialog);
    }
}
