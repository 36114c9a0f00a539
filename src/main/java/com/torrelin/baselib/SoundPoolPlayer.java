/*
 * Loads one sound file from the system media folder into a single-stream SoundPool at
 * construction. play starts it once at full volume, and release frees the pool.
 */
package com.torrelin.baselib;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;

/**
 * Plays the system camera shutter sound.
 */
public class SoundPoolPlayer {
    private final SoundPool soundPool;
    private final int soundId;

    public SoundPoolPlayer(Context context) {
        soundPool = new SoundPool.Builder().setMaxStreams(1).setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()).build();
        // Loading is asynchronous; a play call made before loading finishes gives no sound.
        soundId = soundPool.load("/system/media/audio/ui/camera_click.ogg", 1);
    }

    public void play() {
        // Full volume on both channels, loop 0 for a single play, at normal rate.
        soundPool.play(soundId, 1f, 1f, 1, 0, 1f);
    }

    public void release() {
        soundPool.release();
    }
}
