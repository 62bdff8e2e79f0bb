/*
 * Manages game audio through one static table of players, with AMR clips first and MIDI clips
 * after them at offset amrCount, each opened from /sound/ by the midlet set in the constructor.
 * playAmr and playMidi map a clip number to its slot and pass it to playIndex. playIndex starts
 * the clip at once when nothing is playing, or queues it otherwise. SoundEndListener, attached
 * only to AMR players, starts the head of that queue when a clip ends. A separate looping MIDI
 * player for background music is handled by playMusic and stopMusic.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

class SoundManager {
	private static Player[] players;
	private static String[] paths;
	private static int playingIndex;
	private static MIDlet midlet;
	private static int[] queue;
	private static int queueLength;
	/**
	 * playIndex only enqueues while queueLength < queueCapacity - 1, so at most three indices ever
	 * wait.
	 */
	private static final int queueCapacity = 4;
	private static int amrCount;
	private static int midiCount;
	private static boolean enabled;
	private static boolean loaded;
	public static InputStream musicStream;
	public static Player musicPlayer;
	
	/**
	 * Writes static fields, so each new instance resets the playing slot, clip counts and enabled
	 * flag for the whole class.
	 */
	public SoundManager(MIDlet midlet) {
		super();
		this.midlet = midlet;
		this.playingIndex = -1;
		this.amrCount = 0;
		this.midiCount = 0;
		this.enabled = true;
		this.loaded = false;
	}
	
	public static void setEnabled(boolean enabled) {
		SoundManager.enabled = enabled;
	}
	
	public static boolean isEnabled() {
		return SoundManager.enabled;
	}
	
	/**
	 * An AMR clip that fails to open leaves a null slot while the rest still load. loaded is set
	 * to true even when an exception cuts loading short.
	 */
	public static void loadSounds(String[] amrNames, int amrCount, String[] midiNames, int midiCount) {
		int i;
		
		try {
			players = new Player[amrCount + midiCount];
			paths = new String[amrCount + midiCount];
			queue = new int[queueCapacity];
			queueLength = 0;
			
			for (i = 0; i < amrCount; ++i) {
				try {
					paths[i] = new String("/sound/" + amrNames[i] + ".amr");
					players[i] = Manager.createPlayer(midlet.getClass().getResourceAsStream(paths[i]), "audio/amr");
				} catch (Exception ex) {
					players[i] = null;
				}
			}
			
			try {
				for (i = 0; i < midiCount; ++i) {
					paths[amrCount + i] = new String("/sound/" + midiNames[i] + ".mid");
					players[amrCount + i] = Manager.createPlayer(midlet.getClass().getResourceAsStream(paths[amrCount + i]), "audio/midi");
				}
			} catch (Exception ex) {
				// One failing MIDI clip hides every MIDI clip from playMidi, including those
				// already opened.
				midiCount = 0;
			}
			
			SoundManager.amrCount = amrCount;
			SoundManager.midiCount = midiCount;
		} catch (Exception ex) {
		}
		
		SoundManager.loaded = true;
	}
	
	public static boolean hasMidi() {
		if (midiCount > 0) {
			return true;
		} else {
			return false;
		}
	}
	
	public static void playAmr(int index, boolean repeat) {
		if (0 <= index && index < amrCount) {
			playIndex(index, repeat);
		}
	}
	
	public static boolean isAmrIndex(int index, boolean repeat) {
		if (0 <= index && index < amrCount) {
			return true;
		} else {
			return false;
		}
	}
	
	public static void playMidi(int index, boolean repeat) {
		if (0 <= index && index < midiCount) {
			// MIDI clip i sits at slot amrCount + i; with 5 AMR clips, playMidi(2) plays slot 7.
			playIndex(index + amrCount, repeat);
		}
	}
	
	public static void playMusic(String filename) {
		try {
			stopMusic();
			musicStream = midlet.getClass().getResourceAsStream(filename);
			musicPlayer = Manager.createPlayer(musicStream, "audio/midi");
			// A loop count of -1 repeats the track until it is stopped.
			musicPlayer.setLoopCount(-1);
			musicPlayer.start();
		} catch (IOException ex) {
			
		} catch (MediaException ex) {
			
		}
	}
	
	public static void stopMusic() {
		try {
			// When no music has started, musicPlayer is null; the exception is caught and nothing
			// changes.
			musicPlayer.close();
			musicPlayer = null;
		} catch (Exception ex) {
		}
	}
	
	public static boolean isLoaded() {
		return SoundManager.loaded;
	}
	
	public static void stopCurrent() {
		try {
			if (playingIndex >= 0) {
				if (players[playingIndex] != null) {
					players[playingIndex].stop();
					players[playingIndex].deallocate();
				}
			}
			// Clearing the queue here keeps SoundEndListener from starting clips that were
			// waiting.
			playingIndex = -1;
			queueLength = 0;
		} catch (Exception ex) {
		}
	}

	
	public static void closeAll() {
		int i;
		
		// Each player is stopped and closed on its own, so one that throws (a slot that playIndex
		// has already closed) leaves the others to be closed.
		for ( i = 0; i < amrCount + midiCount; ++i) {
			try {
				if (players[i] != null) {
					players[i].stop();
					players[i].close();
				}
			} catch (Exception ex) {
			}
		}
		
		SoundManager.loaded = false;
	}
	
	static public class SoundEndListener implements PlayerListener {
		public void playerUpdate(Player player, String event, Object object) {
			try {
				// Plays the queue head, then shifts the rest left; queue [3,1] plays 3 and leaves
				// [1]. The ended player is no longer STARTED, so playIndex takes its start-now
				// branch.
				if ((event.equals(PlayerListener.END_OF_MEDIA)) && (queueLength > 0)) {
					playIndex(queue[0], false);
					if (queueLength > 1) {
						for (int i = 1; i < queueLength; ++i) {
							queue[i - 1] = queue[i];
						}
					}
					--queueLength;
				}
			} catch (Exception ex) {
			}
		}
	}
	
	
	private static void playIndex(int index, boolean repeat) {
		if (!enabled) {
			return;
		}
		
		if (players[index] != null) {
			try {
				// A new clip never interrupts a playing one. An AMR index equal to the current
				// clip is dropped, so repeats of the same effect do not pile up, while MIDI
				// indices are always queued.
				if (playingIndex>= 0 && players[playingIndex].getState() == Player.STARTED) { // Another sound clip is playing.
					if (queueLength < queueCapacity - 1) {
						if (index < amrCount) {	// AMR file.
							if (index != playingIndex) {
								queue[queueLength] = index;
								++queueLength;
							}
						} else {	// MIDI file.
							queue[queueLength] = index;
							++queueLength;
						}
					}
				} else {	// Currently there is no playing audio.
					if (playingIndex>= 0) {
						players[playingIndex].stop();
						players[playingIndex].deallocate();
						// The previous slot keeps a closed player until it is played again and
						// re-created.
						players[playingIndex].close();
					}
					if (index < amrCount) { // AMR file.
						// Each play rebuilds the player from its resource so it starts from the
						// beginning. Only AMR players get the end listener, so the queue advances
						// only when an AMR clip finishes.
						players[index].close();
						players[index] = Manager.createPlayer(midlet.getClass().getResourceAsStream(paths[index]), "audio/amr");
						players[index].addPlayerListener(new SoundEndListener());
						players[index].realize();
					} else { // MIDI file.
						players[index].close();
						players[index] = Manager.createPlayer(midlet.getClass().getResourceAsStream(paths[index]), "audio/midi");
					}
					players[index].prefetch();
					if (repeat) {
						players[index].setLoopCount(-1);
					} else {
						players[index].setLoopCount(1);
					}
					players[index].start();
					playingIndex= index;
				}
			} catch (Exception ex) {
			}
		}
	}
}
