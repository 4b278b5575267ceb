/*
 * Plays a bundled beep ringtone and the standard key-press sound through one lazily created shared
 * instance. refresh() reads the ringer mode and reloads the ringtone, and it also runs when the
 * instance is built. playSoundEffect() relies on the ringer state captured at the last refresh,
 * not on a fresh read.
 */
package com.obdetro.react.modules.sysutils;

import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.telephony.TelephonyManager;

import cn.com.everyphant.jumbo.android.R;

public class BeepPlayer {

    /**
     * True when the ringer mode was anything other than normal at the last refresh; only
     * playSoundEffect checks it.
     */
    private boolean ringerSilent;
    private Context context;
    private AudioManager audioManager;
    private Ringtone beepTone;

    private static BeepPlayer instance;
    private final float initialVolume = -1;

    private BeepPlayer(Context context) {
        this.context = context;
        refresh();
    }

    /**
     * Returns null when no instance exists yet and context is null; once an instance exists, later
     * calls ignore their context.
     */
    public static BeepPlayer getInstance(Context context) {
        if (instance == null && context != null) {
            instance = new BeepPlayer(context);
        }
        return instance;
    }

    private void loadBeepTone() {
        // Builds an android.resource URI from the package name and the raw resource id.
        Uri assetsBeep = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.beep);
        beepTone = RingtoneManager.getRingtone(context, assetsBeep);
    }

    private boolean isInCall() {
        TelephonyManager tm = (TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getCallState() != TelephonyManager.CALL_STATE_IDLE;
    }

    /**
     * Skipped while the phone is ringing or off-hook, and while the tone is already playing, so
     * overlapping calls don't restart it; the ringer mode is not consulted here.
     */
    public void play() {
        if (!isInCall() && !beepTone.isPlaying()) {
            beepTone.play();
        }
    }

    public void stop() {
        if (beepTone.isPlaying()) {
            beepTone.stop();
        }
    }

    /**
     * Call again after the ringer mode changes, since ringerSilent is otherwise left at its
     * earlier value.
     */
    public void refresh() {
        if (audioManager == null) {
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        }
        ringerSilent = audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL;
        loadBeepTone();
    }

    public void playSoundEffect() {
        if (audioManager == null) {
            refresh();
        }
        if (!ringerSilent) {
            // A volume of 1 is the top of the 0 to 1 range this call accepts.
            audioManager.playSoundEffect(AudioManager.FX_KEYPRESS_STANDARD, 1);
        }
    }
}
