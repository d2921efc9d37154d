package com.nokia.mid.sound;

/**
 * Stand-in for the Nokia sound device, which no package registry serves. It plays no audio: it
 * keeps the state a real sound would have (playing from play until stop) and tells its listener of
 * each change.
 */
public class Sound {

	public static final int SOUND_PLAYING = 0;

	public static final int SOUND_STOPPED = 1;

	private int state = SOUND_STOPPED;

	private SoundListener listener;

	public Sound(byte[] data, int type) {
	}

	public void setSoundListener(SoundListener listener) {
		this.listener = listener;
	}

	public int getState() {
		return state;
	}

	public void setGain(int gain) {
	}

	public void play(int loop) {
		setState(SOUND_PLAYING);
	}

	public void stop() {
		setState(SOUND_STOPPED);
	}

	private void setState(int newState) {
		state = newState;
		if (listener != null) {
			listener.soundStateChanged(this, newState);
		}
	}
}
