package com.j1.healthcare.patient.utils;

import android.media.MediaPlayer;

/**
 * Plays one remote audio answer at a time. A new play stops the current one; stopPlayer releases
 * the player, and the next play makes a new one.
 */
public class MediaPlayerUtils {

	private static MediaPlayer mediaPlayer;

	public static void playAudio(String url) {
		try {
			if (mediaPlayer == null) {
				mediaPlayer = new MediaPlayer();
			} else {
				// reset() stops a playing clip and returns to the idle state setDataSource needs
				mediaPlayer.reset();
			}
			mediaPlayer.setDataSource(url);
			mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				public void onPrepared(MediaPlayer mp) {
					mp.start();
				}
			});
			mediaPlayer.prepareAsync();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void stopPlayer() {
		if (mediaPlayer != null) {
			try {
				mediaPlayer.release();
			} catch (Exception e) {
				e.printStackTrace();
			}
			mediaPlayer = null;
		}
	}
}
