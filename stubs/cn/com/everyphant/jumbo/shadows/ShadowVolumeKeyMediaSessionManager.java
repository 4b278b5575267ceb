// Stand-in for what the system's media session and audio services do with a volume key that the
// app's window hands on (PhoneWindow sends it to MediaSessionManager), as a Robolectric shadow:
// Robolectric drops it. Here a key press moves the stream's volume one step (the suggested stream,
// else media, as Android picks when no session plays), and a change is broadcast as
// android.media.VOLUME_CHANGED_ACTION with the stream type, the new and the previous value, as
// Android's audio service sends it.
package cn.com.everyphant.jumbo.shadows;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.session.MediaSessionManager;
import android.view.KeyEvent;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaSessionManager;

@Implements(MediaSessionManager.class)
public class ShadowVolumeKeyMediaSessionManager extends ShadowMediaSessionManager {
    @Implementation
    protected void dispatchVolumeKeyEventAsSystemService(KeyEvent event, int streamType) {
        if (event.getAction() != KeyEvent.ACTION_DOWN) return;
        // Any other key, VOLUME_MUTE included, leaves the volume as it is; Android toggles mute
        // for VOLUME_MUTE.
        int direction = event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP ? AudioManager.ADJUST_RAISE
                : event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN ? AudioManager.ADJUST_LOWER : AudioManager.ADJUST_SAME;
        int stream = streamType >= 0 ? streamType : AudioManager.STREAM_MUSIC;
        Context app = RuntimeEnvironment.getApplication();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        int before = audio.getStreamVolume(stream);
        audio.adjustStreamVolume(stream, direction, 0);
        int after = audio.getStreamVolume(stream);
        if (after != before) {
            app.sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION")
                    .putExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", stream)
                    .putExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", after)
                    .putExtra("android.media.EXTRA_PREV_VOLUME_STREAM_VALUE", before));
        }
    }
}
