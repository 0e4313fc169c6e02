/*
 * Plays keypad DTMF feedback tones through one shared player. obtain() creates the instance on
 * first use, reads the system dial-pad tone setting once and opens a ToneGenerator on the DTMF
 * stream; getInstance() returns null until obtain() has run. playDtmf maps a key label to a tone,
 * and playTone skips the tone when tones are off, the generator failed to open, or the ringer is
 * silent or on vibrate.
 */
package me.freecall.callindia.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.provider.Settings;

public class DtmfTonePlayer {
    private ToneGenerator toneGenerator;
    private boolean dtmfToneEnabled = false;
    private Activity activity = null;

    public static DtmfTonePlayer instance;
    protected DtmfTonePlayer() {
    }
    public static DtmfTonePlayer getInstance()
    {
        return instance;
    }
    /**
     * Only the first call's activity is kept; later calls return the existing instance unchanged
     * even when given a different activity, and the system setting is not read again.
     */
    public static DtmfTonePlayer obtain(Activity activity)
    {
        if (instance == null) {
            instance = new DtmfTonePlayer();
            instance.activity = activity;
            ContentResolver resolver = instance.activity.getContentResolver();
            // A missing setting counts as 1, so tones default to on.
            instance.dtmfToneEnabled = Settings.System.getInt(resolver,Settings.System.DTMF_TONE_WHEN_DIALING, 1) == 1;
            try {
                // The second argument is the volume on a 0–100 scale; construction throws
                // RuntimeException when the audio system refuses, and the player then stays
                // silent.
                instance.toneGenerator = new ToneGenerator(AudioManager.STREAM_DTMF, 80);
            } catch (RuntimeException e) {
                instance.toneGenerator = null;
            }
        }
        return instance;
    }

    /**
     * Keys other than 0–9, * and # are ignored; a null digit throws NullPointerException at the
     * first equals call.
     */
    public void playDtmf(String digit) {
        if (digit.equals("1"))
        {
            playTone(ToneGenerator.TONE_DTMF_1);
        }
        else if (digit.equals("2"))
        {
            playTone(ToneGenerator.TONE_DTMF_2);
        }
        else if (digit.equals("3"))
        {
            playTone(ToneGenerator.TONE_DTMF_3);
        }
        else if (digit.equals("4"))
        {
            playTone(ToneGenerator.TONE_DTMF_4);
        }
        else if (digit.equals("5"))
        {
            playTone(ToneGenerator.TONE_DTMF_5);
        }
        else if (digit.equals("6"))
        {
            playTone(ToneGenerator.TONE_DTMF_6);
        }
        else if (digit.equals("7"))
        {
            playTone(ToneGenerator.TONE_DTMF_7);
        }
        else if (digit.equals("8"))
        {
            playTone(ToneGenerator.TONE_DTMF_8);
        }
        else if (digit.equals("9"))
        {
            playTone(ToneGenerator.TONE_DTMF_9);
        }
        else if (digit.equals("0"))
        {
            playTone(ToneGenerator.TONE_DTMF_0);
        }
        else if (digit.equals("*"))
        {
            playTone(ToneGenerator.TONE_DTMF_S);
        }
        else if (digit.equals("#"))
        {
            playTone(ToneGenerator.TONE_DTMF_P);
        }
    }
        public void playTone(int tone) {
            if (instance == null) return;
            if (!dtmfToneEnabled) return;
            if (toneGenerator == null) return;
            AudioManager audioManager =(AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
            int ringerMode = audioManager.getRingerMode();
            if ((ringerMode == AudioManager.RINGER_MODE_SILENT) ||
                    (ringerMode == AudioManager.RINGER_MODE_VIBRATE)) {
                return;
            }
            synchronized (this) {
                if (toneGenerator == null) {
                    return;
                }

                // Start the new tone (will stop any playing tone)
                toneGenerator.startTone(tone, 300);
            }
        }

}
