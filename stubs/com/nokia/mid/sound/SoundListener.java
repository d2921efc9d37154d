package com.nokia.mid.sound;

/**
 * Stand-in for the Nokia sound listener, which no package registry serves: told of each change of
 * a Sound's state.
 */
public interface SoundListener {

	void soundStateChanged(Sound sound, int event);
}
