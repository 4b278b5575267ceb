// Stand-in for expo-av's video view (see AVPackage): a SurfaceView that the device's MediaPlayer plays its
// source into.
package expo.modules.av;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class ExpoVideoView extends SurfaceView implements SurfaceHolder.Callback {

    private final MediaPlayer mPlayer = new MediaPlayer();
    private boolean mPrepared;

    public ExpoVideoView(Context context) {
        super(context);
        getHolder().addCallback(this);
    }

    void setSource(Uri uri) {
        mPlayer.reset();
        mPrepared = false;
        if (uri == null) return;
        try {
            mPlayer.setDataSource(getContext(), uri);
            mPlayer.prepare();
            mPrepared = true;
        } catch (Exception e) {
            // A failed load is only printed here, while expo-av's view reports it through onError.
            System.err.println("ExpoVideoView: can't play " + uri + ": " + e.getMessage());
        }
    }

    void setShouldPlay(boolean shouldPlay) {
        if (!mPrepared) return;
        if (shouldPlay) {
            mPlayer.start();
        } else if (mPlayer.isPlaying()) {
            mPlayer.pause();
        }
    }

    void release() {
        mPlayer.release();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mPlayer.setDisplay(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mPlayer.setDisplay(null);
    }
}
