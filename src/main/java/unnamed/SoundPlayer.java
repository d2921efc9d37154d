package unnamed;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;

/**
 * playingSound is shared by every player, so starting one sound stops the other.
 */
public class SoundPlayer implements SoundListener {

	private static Sound playingSound;
	public static int volume = 128;
	private Sound sound;

	public SoundPlayer(ResourceReader reader, int soundKind) {
		try {
			byte[] buffer = new byte[reader.readLength()];
			reader.openStream().read(buffer);
			this.sound = new Sound(buffer, soundKind);
			this.sound.setSoundListener(this);
		} catch (Exception ex) {
			this.sound = null;
		}
	}

	public static void stopPlaying() {
		if (SoundPlayer.playingSound == null) {
			return;
		}
		// Only a sound that is playing gets stopped.
		if (SoundPlayer.playingSound.getState() != Sound.SOUND_PLAYING) {
			return;
		}
		try {
			SoundPlayer.playingSound.stop();
		} catch (Exception ex) {
			SoundPlayer.playingSound = null;
		}
	}

	private boolean canPlay() {
		if (this.sound == null) {
			return false;
		}
		// Gain is clamped to 255, and volume 0 mutes.
		if (SoundPlayer.volume > 255) {
			SoundPlayer.volume = 255;
		}
		if (SoundPlayer.volume <= 0) {
			return false;
		}
		SoundPlayer.stopPlaying();
		this.sound.setGain(SoundPlayer.volume);
		return true;
	}

	public void play() {
		if (!this.canPlay()) {
			return;
		}
		try {
			this.sound.play(1);
		} catch (Exception ex) {}
	}

	/**
	 * Keeps playingSound current: it is set when playing starts and cleared when playing stops.
	 */
	public void soundStateChanged(Sound sound, int state) {
		switch (state) {
		case Sound.SOUND_STOPPED: {
			SoundPlayer.playingSound = null;
			break;
		}
		case Sound.SOUND_PLAYING: {
			SoundPlayer.playingSound = sound;
			break;
		}
		}
	}

	public void loop() {
		if (!this.canPlay()) {
			return;
		}
		try {
			// A count of 0 repeats the sound until it is stopped; play() passes 1 to play it once.
			this.sound.play(0);
		} catch (Exception ex) {}
	}

}
