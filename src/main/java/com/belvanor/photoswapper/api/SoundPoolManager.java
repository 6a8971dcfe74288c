/*
 * Process-wide singleton that loads one notification sound on first use. pop() plays it while the
 * "audio" preference, which defaults to on, is set.
 */
package com.belvanor.photoswapper.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;

import com.ellera.omegle.R;

public class SoundPoolManager {
	private static SoundPoolManager instance = null;
	/**
	 * Plays at most two streams at once, on the notification stream.
	 */
	private final SoundPool mSoundPool = new SoundPool(2, AudioManager.STREAM_NOTIFICATION, 100);
	private int popSoundID;
	private SharedPreferences pref;
	
	private SoundPoolManager() {
		
	}
	
	public static SoundPoolManager getInstance(Context ctx) {
		if(instance == null) {
			instance = new SoundPoolManager();
			// The sound and preferences are loaded once, from the first context passed; later
			// contexts are ignored.
			instance.popSoundID = instance.mSoundPool.load(ctx, R.raw.message_pop, 1);
			instance.pref = ctx.getSharedPreferences("preferences",Context.MODE_PRIVATE);
		}
		
		return instance;
	}
	
	public void pop() {
		if(pref.getBoolean("audio", true))
			mSoundPool.play(popSoundID,0.8f, 0.8f, 0, 0, 1);		
	}
}
