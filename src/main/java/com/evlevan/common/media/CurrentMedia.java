/*
 * Tracks which of two decks (0 or 1) is current and which media it holds, and relays that deck's
 * media, play state and position to registered listeners. Mode changes drive it: modeWillChange
 * records the outgoing mode, pauses or stops playback and detaches from the player, auto-mix
 * engine and media loader. modeHasChanged then reloads media into the new session, repositions the
 * queue and reattaches. The player and auto-mix callbacks are registered by method-name strings,
 * so those public method names must stay as they are.
 */
package com.evlevan.common.media;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.evlevan.common.djmix.IMixPlayer;
import com.evlevan.common.djmix.IMixPlayer.Parameters;
import com.evlevan.common.djmix.IMixPlayer.PlayerState;
import com.evlevan.common.djmix.MixMediaLoader;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.djmix.MixSession.Mode;
import com.evlevan.common.djmix.api.DjMixAutoDj;
import com.evlevan.mvlib.R;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

// this class holds informations about the current media playing in deck 1 or 2
// it will be update when current deck changes or queue changes
public final class CurrentMedia implements MixSession.ModeListener,
		MixMediaLoader.Listener {

	/**
	 * Static, so every instance shares it; indexed by deck 0 or 1, and isPlaying() is true when
	 * either deck plays.
	 */
	private static boolean[] isPlaying = new boolean[2];
	/**
	 * -1 means no deck is known yet; getters and player commands check for a non-negative value
	 * before indexing or sending anything.
	 */
	private int currentDeck = -1;
	private MediaInfo currentMedia = null;
	private MediaInfo nextMedia = null;

	/**
	 * Set on every load in manual mode and on entering manual mode. On leaving manual mode it
	 * becomes currentMedia, so the track chosen by hand carries over.
	 */
	private MediaInfo lastMediaLoadedInManualMode = null;

	public interface Listener {
		void onCurrentMediaChanged(MediaInfo mediaInfo, int deck);

		void onCurrentMediaIsPreparing(MediaInfo mediaInfo, int currentDeck);

		void onCurrentMediaPositionChanged(double position);

		void onCurrentMediaPlayStateChanged(boolean isPlaying);
	}

	/**
	 * The notification loops that take synchronized(listeners) hold the set's own lock while
	 * iterating.
	 */
	protected Set<Listener> listeners = Collections
			.synchronizedSet(new HashSet<Listener>());

	public static boolean isPlaying() {
		return isPlaying[0] || isPlaying[1];
	}

	private Context context;

	// playstate listener

	public void playStateListenerA(int state) {
		// Any state above zero counts as playing; listeners hear about deck 0 only while it is the
		// current deck.
		isPlaying[0] = state > 0;
		if (currentDeck == 0) {
			synchronized (listeners) {
				for (Listener l : listeners)
					l.onCurrentMediaPlayStateChanged(isPlaying[0]);
			}
		}

	}

	public void playStateListenerB(int state) {
		isPlaying[1] = state > 0;
		if (currentDeck == 1) {
			synchronized (listeners) {
				for (Listener l : listeners)
					l.onCurrentMediaPlayStateChanged(isPlaying[1]);
			}
		}
	}

	// position listener:

	private double[] positionMs = new double[2];

	public void positionListenerA(double position) {
		// Repeated positions are dropped so listeners only see changes; the value is stored even
		// for a non-current deck so getCurrentPosition is right after a deck switch.
		if (position == positionMs[0])
			return;
		positionMs[0] = position;
		if (currentDeck == 0) {
			synchronized (listeners) {
				for (Listener l : listeners)
					l.onCurrentMediaPositionChanged(position);
			}
		}
	}

	public void positionListenerB(double position) {
		if (position == positionMs[1])
			return;
		positionMs[1] = position;
		if (currentDeck == 1) {
			synchronized (listeners) {
				for (Listener l : listeners)
					l.onCurrentMediaPositionChanged(position);
			}
		}
	}

	// currentDeck listener

	public void currentDeckChanged(int _currentDeck) {
		// A negative deck still updates currentDeck and currentMedia but notifies nobody, since
		// isPlaying cannot be indexed with it.
		if (currentDeck == _currentDeck)
			return;
		currentDeck = _currentDeck;
		currentMedia = MixSession.getInstance().mediaLoader()
				.getMedia(currentDeck);
		if (currentDeck < 0)
			return;
		synchronized (listeners) {
			for (Listener l : listeners) {
				// Play state is sent before the media change for each listener.
				l.onCurrentMediaPlayStateChanged(isPlaying[currentDeck]);
				l.onCurrentMediaChanged(currentMedia, currentDeck);
			}
		}
	}

	/**
	 * Registering as a mode listener is what makes modeWillChange and modeHasChanged run around
	 * each mode switch.
	 */
	CurrentMedia(Context context) {
		// saving context
		this.context = context;
		// registering a mode listener to know when mode changes & the mode
		// before it changes
		MixSession.registerModeListener(this);
	}

	/**
	 * Starts as NOTSET so the first modeHasChanged restores the saved queue index.
	 */
	private Mode previousMode = Mode.NOTSET;
	private boolean wasPlayingInManualMode = false;

	@Override
	public void modeWillChange() {
		// saving current mode
		previousMode = MixSession.getCurrentMode();

		// When leaving manual mode, the deck's play state is recorded so auto-mix can start again
		// afterwards, and the other deck is paused.
		if (previousMode == Mode.MANUAL) {
			// when leaving manual mode, restore the last track loaded in manual mode
			currentMedia = lastMediaLoadedInManualMode;
			if (currentDeck >= 0) {
				wasPlayingInManualMode = MixSession.getInstance().player()
						.getPlayerState(currentDeck) == PlayerState.PLAY;
				MixSession.getInstance().player()
						.setPlayerState(getNextDeck(), PlayerState.PAUSE);
			}
		} else {
			// Leaving any other mode clears the resume flag and stops the auto-mix engine.
			wasPlayingInManualMode = false;
			MixSession.getInstance().autoMixEngine().stop(false);
		}

		// Everything is detached here and reattached in modeHasChanged, according to the new mode.
		MixSession.getInstance().autoMixEngine().unRegisterListener(this);

		MixSession.getInstance().player().unRegisterListener(0, this);
		MixSession.getInstance().player().unRegisterListener(1, this);
		MixSession.getInstance().mediaLoader().unRegisterListener(this);
	}

	@Override
	public void modeHasChanged() {

		boolean notify = false;

		if (previousMode == Mode.NOTSET)
			restoreQueueIndex(); // first launch

		MixSession session = MixSession.getInstance();

		// Only when the new session object differs from the previous mode's: the other session's
		// auto-mix is reset, and the queue is moved to the current media's index, from which
		// getNext supplies the new current media.
		if (session != MixSession.getInstanceForMode(previousMode)) {
			if (currentMedia != null) {
				if (MixSession.otherSession() != null && MixSession.otherSession().autoMixEngine() != null)
					MixSession.otherSession().autoMixEngine().reset();
				MediaQueue.getInstance().setCurrentIndex(
						getCurrentQueueIndex());
				currentMedia = MediaQueue.getInstance().getNext();
			}

			if (currentMedia != null) {
				// In manual mode the deck defaults to 0; the current media is loaded there and any
				// next media on the other deck.
				if (MixSession.getCurrentMode() == Mode.MANUAL) {
					if (currentDeck < 0)
						currentDeck = 0;
					session.mediaLoader().loadMedia(currentMedia, currentDeck,
							null, true);
					if (nextMedia != null)
						session.mediaLoader().loadMedia(nextMedia,
								getNextDeck(), null, true);
				}
			}

			// Later passed to loadTrack, so a session switch is signalled to the auto-mix engine.
			notify = true;
		}

// In any non-manual mode the auto-mix engine gets the deck and the queue's next track, and starts
// again if the deck was playing in manual mode. With no media, the position resets and listeners
// are told on the main thread.
if (MixSession.getCurrentMode() != Mode.MANUAL) {
		// set current deck
		if (currentDeck < 0)
			currentDeck = 0;
		if (currentMedia != null) {
			session.autoMixEngine().setCurrentDeck(currentDeck);

			MediaQueue.getInstance().setCurrentIndex(getCurrentQueueIndex());
			session.autoMixEngine().loadTrack(
					MediaQueue.getInstance().getNext(), currentDeck, false,
					notify);
			if (wasPlayingInManualMode)
				session.autoMixEngine().start();
		} else {
			positionMs[currentDeck] = 0;
			// The runnable reads currentDeck and currentMedia when it runs, not when it is posted.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					synchronized (listeners) {
						for (Listener l : listeners) {
							l.onCurrentMediaPositionChanged(positionMs[currentDeck]);
							l.onCurrentMediaChanged(currentMedia, currentDeck);
						}
					}
				}
			});
		}
	}

	boolean mediaChanged = false;
// Entering manual mode stashes the current media and clears current and next, so listeners see
// null. Leaving it only clears the stash.
if (MixSession.getCurrentMode() == Mode.MANUAL) {
		lastMediaLoadedInManualMode = currentMedia;
		currentMedia = null;
		nextMedia = null;
		mediaChanged = true;
	} else if (lastMediaLoadedInManualMode != null) {
		lastMediaLoadedInManualMode = null;
		mediaChanged = true;
	}

		if (mediaChanged) {
			synchronized (listeners) {
				for (Listener l : listeners)
					l.onCurrentMediaChanged(currentMedia, currentDeck);
			}
		}

		// Only non-manual modes ask the loader for mixing notifications.
		boolean notifyMixing = MixSession.getCurrentMode() != Mode.MANUAL;

		// register listeners on autoMixEngine and player:

		MixSession.getInstance().mediaLoader().registerListener(this, notifyMixing);

		// These listeners exist only outside manual mode; each string must match a public method
		// of this class.
		if (MixSession.getCurrentMode() != Mode.MANUAL) {
			MixSession.getInstance()
					.autoMixEngine()
					.registerListener(DjMixAutoDj.ListenableParam.CURRENT_DECK,
							"currentDeckChanged", this);

			MixSession.getInstance().player()
					.registerListener(0, IMixPlayer.ListenableParam.PLAYSTATE, "playStateListenerA", this);
			MixSession.getInstance().player()
					.registerListener(1, IMixPlayer.ListenableParam.PLAYSTATE, "playStateListenerB", this);
			MixSession.getInstance().player()
					.registerListener(0, IMixPlayer.ListenableParam.POSITION, "positionListenerA", this);
			MixSession.getInstance().player()
					.registerListener(1, IMixPlayer.ListenableParam.POSITION, "positionListenerB", this);
		}
	}

	public int getCurrentDeck() {
		return currentDeck;
	}

	// @return DECK_1 if currentDeck is Deck2
	// @return DECK_2 if currentDeck is Deck1
	public int getNextDeck() {
		// Example: deck 1 gives 0, deck 0 gives 1, and an unknown deck (-1) gives 1.
		return currentDeck == 0 ? 1 : 0;
	}

	// getter for current media
	// can return null current media can't be retrieved in current queue
	public MediaInfo getCurrentMedia() {
		return currentMedia;
	}

	// @return current play position (ms) or 0 if current deck is not known
	public double getCurrentPosition() {
		if (currentDeck >= 0)
			return positionMs[currentDeck];
		return 0;
	}

	// set relative seek (apply relativeTime from current position)

	public void doRelativeSeek(int relativeTime) {
		// Example: at 10000 ms, a relativeTime of -5000 seeks to 5000 ms; no clamping happens
		// here.
		setCurrentPosition(getCurrentPosition() + relativeTime);

	}

	public void setCurrentPosition(double position) {
		// Does nothing while no deck is known, like scratchEvent and setParameter below.
		if (currentDeck >= 0)
			MixSession.getInstance().player()
					.setPlayerParameter(currentDeck, Parameters.SEEK_TO, position);
	}

	public void scratchEvent(Parameters parameters, double timeStampNs, double value){
		if (currentDeck >= 0)
			MixSession.getInstance().player().scratchEvent(currentDeck, parameters, timeStampNs, value);
	}

	public void setParameter(Parameters parameters, double value){
		if (currentDeck >= 0)
			MixSession.getInstance().player().setPlayerParameter(currentDeck, parameters, value);
	}

	/**
	 * Loading in manual mode also makes the loading deck the current deck.
	 */
	private void setLastLoadedInManualMode(MediaInfo media, int deck) {
		lastMediaLoadedInManualMode = media;
		currentDeck = deck;
	}

	// mediaLoader.Listener:

	@Override
	public void onMediaLoaded(int deck, MediaInfo loadedMedia, boolean success) {
		// Manual mode only remembers non-null loads and does not notify. Otherwise a load on the
		// current deck replaces currentMedia, shows a toast on failure and notifies, while a load
		// on the other deck becomes nextMedia, even if it failed.
		if (MixSession.getCurrentMode() == Mode.MANUAL) {
			if (loadedMedia != null)
				setLastLoadedInManualMode(loadedMedia, deck);
		} else {
			if (deck == currentDeck) {
				currentMedia = loadedMedia;
				if (!success && loadedMedia != null)
					Toast.makeText(context, context.getString(R.string.unable_to_load_track, loadedMedia.title), Toast.LENGTH_SHORT).show();

				synchronized (listeners) {
					for (Listener l : listeners)
						l.onCurrentMediaChanged(currentMedia, currentDeck);
				}
			} else if (deck == getNextDeck())
				nextMedia = loadedMedia;
		}
	}

	@Override
	public void onMediaLoading(int deck, MediaInfo loadingMedia) {
		// Uses reference inequality, not equals, so reloading the same object gives no preparing
		// event.
		if (deck == currentDeck && loadingMedia != null && loadingMedia != currentMedia) {
			synchronized (listeners) {
				for (Listener l : listeners)
					l.onCurrentMediaIsPreparing(loadingMedia, currentDeck);
			}
		}
	}

	@Override
	public void onAnalyisFinished(int deck) {

	}

	// get current index in queue
	// return current index or -1 if there is no current media
	public int getCurrentQueueIndex() {
		// Example: with no current media this gives -1; otherwise it gives the media's
		// tmpQueueIndex.
		return currentMedia == null ? -1 : currentMedia.tmpQueueIndex;
	}

	// update current index in current queue
	public void updateCurrentQueueIndex(int index) {
		if (currentMedia != null)
			currentMedia.tmpQueueIndex = index;
	}

	public void restoreQueueIndex() {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		// With no saved value the first queue entry is used: no preference and 5 queued items
		// gives 0, and no preference with an empty queue leaves currentMedia null.
		int index = sp.getInt("queue_index", -1);
		if (index < 0 && MediaQueue.getInstance().getCount() > 0)
			index = 0;

		if (index < 0)
			currentMedia = null;
		else {
			MediaQueue.getInstance().setCurrentIndex(index);
			currentMedia = MediaQueue.getInstance().getNext();

		}

	}

	public void saveQueueIndex() {
		int index = getCurrentQueueIndex();
		// Negative indexes are never saved, so an absent media keeps the previously stored index;
		// commit writes synchronously.
		if (index >= 0) {
			SharedPreferences sp = PreferenceManager
					.getDefaultSharedPreferences(context);
			sp.edit().putInt("queue_index", index).commit();
		}
	}

	public void clearCurrentMedia() {
		currentMedia = null;

	}

	public void registerListener(Listener l) {
		listeners.add(l);
		MediaInfo currentMedia = getCurrentMedia();
		// A newly added listener immediately receives the current media, play state and position
		// when a deck and media are known.
		if (currentDeck >= 0 && currentMedia != null) {
			l.onCurrentMediaChanged(currentMedia, currentDeck);
			l.onCurrentMediaPlayStateChanged(isPlaying[currentDeck]);
			l.onCurrentMediaPositionChanged(positionMs[currentDeck]);
		}

	}

	public void unRegisterListener(Listener l) {
		listeners.remove(l);
	}

}
