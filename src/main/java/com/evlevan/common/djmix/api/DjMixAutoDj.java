/*
 * Controls automatic DJ mixing through native methods: starting and stopping, moving to the next
 * or previous track, choosing transitions and reporting whether a track loaded. Native code
 * reports state, track requests, deck changes and transition progress back to listeners registered
 * on the AUTO_DJ target. Each event is picked through the ListenableParam enum declared here.
 */
package com.evlevan.common.djmix.api;

public class DjMixAutoDj extends DjMixListening {

    /**
     * Indexed by ListenableParam ordinal, so the eight names must match the eight enum constants
     * in the same order. Adding a constant needs a matching entry here and in callbackSignature.
     */
    private String[] ListenableParamName = {
            "state",
            "request_next_track",
            "request_prev_track",
            "current_deck",
            "unload_track",
            "transition",
            "transition_state",
            "transition_progression"
    };
    /**
     * Every callback takes one int except transition_progression, which takes a float, for example
     * (F)V.
     */
    private String[] callbackSignature = {
            "(I)V",    // 0 state
            "(I)V",    // 1 request_next_track
            "(I)V",    // 2 request_prev_track
            "(I)V",    // 3 current_deck
            "(I)V",    // 4 unload_track,
            "(I)V",    // 5 transition,
            "(I)V",    // 6 transition_state,
            "(F)V",    // 7 transition_progression
    };

    public DjMixAutoDj() {
        super();
    }

    public enum ListenableParam {
        STATE,
        REQUEST_NEXT_TRACK,
        REQUEST_PREV_TRACK,
        CURRENT_DECK,
        UNLOAD_TRACK,
        TRANSITION,
        TRANSITION_STATE,
        TRANSITION_PROGRESSION
    }

    /**
     * Passed as an enum object to the native setTransitionMode, so the native side receives the
     * constant itself rather than an int.
     */
    public enum TransitionMode {
        AUTOMATIC,
        MANUAL,
        MIXIO
    }

    public native int getBestTransitionForLength(int previousTTeffect, double bpm, double transitionTimeInBeat);

    public native int getManualTransition();

    public native void selectManualTransition(int index);

    public native String[] getTransitionList();

    public native boolean isManualTransitionMode();

    public native void changeTransition(int typeOfTransition);

    public native void nextTrack(boolean doMixTransition);

    public native void prevTrack();

    public native void reset();

    public native void setCurrentDeck(int i);

    public native void setManualTransitionMode(boolean setManualTransitionMode);

    public native void setTransitionMode(TransitionMode tm);

    public native void start(boolean performAutoTransition);

    public native void stop(boolean tempoIsInMIDI);

    public native void trackIsLoaded(int typeOfTransition, int deck, boolean numerical);

    public native void trackIsNotLoaded(int handlerData);

    public boolean registerListener(ListenableParam listenableParam, String method, Object listener) {
        // Both the name and the descriptor come from the same ordinal. For example,
        // TRANSITION_PROGRESSION (ordinal 7) registers "transition_progression" with "(F)V".
        return registerListener(CBTarget.AUTO_DJ, ListenableParamName[listenableParam.ordinal()], getClassName(listener), method, callbackSignature[listenableParam.ordinal()], listener);
    }

    public boolean unRegisterListener(Object objectToRemove) {
        return unRegisterListener(CBTarget.AUTO_DJ, objectToRemove);
    }
}
