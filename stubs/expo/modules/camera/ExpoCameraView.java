// Stand-in for expo-camera's camera view (see CameraPackage): a SurfaceView that shows the preview of the
// device's camera of the given facing (one that refuses to open: onMountError), keeps its newest preview
// frame, and takes a picture from it.
package expo.modules.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.unimodules.core.interfaces.services.EventEmitter;

public class ExpoCameraView extends FrameLayout implements SurfaceHolder.Callback {

    private final EventEmitter mEventEmitter;
    private final SurfaceView mSurface;
    private int mFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
    private Camera mCamera;
    private int mOrientation;
    private byte[] mFrame;

    public ExpoCameraView(Context context, EventEmitter eventEmitter) {
        super(context);
        mEventEmitter = eventEmitter;
        mSurface = new SurfaceView(context);
        mSurface.getHolder().addCallback(this);
        addView(mSurface, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    void setFacing(int facing) {
        if (facing == mFacing) return;
        mFacing = facing;
        if (mCamera != null) {
            release();
            start(mSurface.getHolder());
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        start(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        release();
    }

    private void start(SurfaceHolder holder) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing != mFacing) continue;
            try {
                mCamera = Camera.open(id);
            } catch (RuntimeException e) {
                // the camera refused (e.g. no CAMERA permission): the view reports it couldn't mount, as expo-camera's does
                Bundle error = new Bundle();
                error.putString("message", "Camera component could not be rendered - is there any other instance running?");
                mEventEmitter.emit(getId(), "onMountError", error);
                return;
            }
            mOrientation = info.orientation;
            try {
                mCamera.setPreviewDisplay(holder);
            } catch (IOException e) {
                release();
                return;
            }
            mCamera.setPreviewCallback((data, camera) -> mFrame = data);
            mCamera.startPreview();
            mEventEmitter.emit(getId(), "onCameraReady", null);
            return;
        }
    }

    void release() {
        if (mCamera != null) {
            mCamera.setPreviewCallback(null);
            mCamera.release();
            mCamera = null;
        }
    }


    /** The newest preview frame as a JPEG in FILE, upright; null while no frame came. */
    Bitmap takePicture(File file, int quality) throws IOException {
        if (mCamera == null || mFrame == null) return null;
        Camera.Size size = mCamera.getParameters().getPreviewSize();
        int[] pixels = new int[size.width * size.height];
        // Only the Y plane of the NV21 preview frame is read. So a picture is grayscale and at
        // preview size, unlike expo-camera's full-colour capture.
        for (int i = 0; i < pixels.length; i++) {
            int luma = mFrame[i] & 0xff;
            pixels[i] = 0xff000000 | luma << 16 | luma << 8 | luma;
        }
        Bitmap frame = Bitmap.createBitmap(pixels, size.width, size.height, Bitmap.Config.ARGB_8888);
        Matrix turn = new Matrix();
        turn.postRotate(mOrientation);
        Bitmap picture = Bitmap.createBitmap(frame, 0, 0, size.width, size.height, turn, true);
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.JPEG, quality, out);
        }
        return picture;
    }
}
