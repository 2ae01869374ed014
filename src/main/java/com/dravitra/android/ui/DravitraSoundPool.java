/*
 * Wraps one SoundPool holding the four gesture sounds, loaded in the constructor and played by
 * their stored ids. SoundPool loads asynchronously, so a play right after construction may be
 * silent until its sound has finished loading.
 */
package com.dravitra.android.ui;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.dravitra.android.R;

/**
 * Loads the four gesture sounds once and plays them on request.
 */
public class DravitraSoundPool {

    /**
     * At most 4 streams play at once, one per sound here.
     */
    private final SoundPool mSoundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
    private final int mCatchSound;
    private final int mThrowSound;
    private final int mSweepInSound;
    private final int mSweepOutSound;

    public DravitraSoundPool(Context pContext) {
        mCatchSound = mSoundPool.load(pContext, R.raw.catch_sound, 1);
        mThrowSound = mSoundPool.load(pContext, R.raw.throw_sound, 1);
        mSweepInSound = mSoundPool.load(pContext, R.raw.sweep_in_sound, 1);
        mSweepOutSound = mSoundPool.load(pContext, R.raw.sweep_out_sound, 1);
    }

    public void playCatchSound() {
        play(mCatchSound);
    }

    public void playThrowSound() {
        play(mThrowSound);
    }

    public void playSweepInSound() {
        play(mSweepInSound);
    }

    public void playSweepOutSound() {
        play(mSweepOutSound);
    }

    private void play(int pSoundId) {
        // Full volume on both channels, priority 1, no loop (0) and normal rate (1).
        mSoundPool.play(pSoundId, 1, 1, 1, 0, 1);
    }
}
