/*
 * Connects the IMixAnalyser interface to native code. Analysis, autocut, cancelling and reading
 * results (BPM, downbeat, key, peaks, transition areas) are all native methods. Listeners for
 * "position" and "end" events attach either to the analyser as a whole or to player A or B through
 * the inherited registration. The event name and callback descriptor are chosen by the listenable
 * parameter's ordinal.
 */
package com.evlevan.common.djmix.api;

import com.evlevan.common.djmix.IMixAnalyser;

public class DjMixAnalyser extends DjMixListening implements IMixAnalyser {
    /**
     * Indexed by the ordinal of IMixAnalyser.ListenableParam, so this order must follow that
     * enum's constant order.
     */
    private static final String[] ListenableParamName = {
            "position",
            "end",
    };
    /**
     * These are JVM method descriptors: "position" calls back with one double and "end" with one
     * int, each returning void.
     */
    private static final String[] callbackSignature = {
            "(D)V",    // 0 double
            "(I)V",    // 1 int

    };

    @Override
    public native void analyseTrack(String filePath, String mixName);

    public native int autocutTrack(String trackPathIn, String trackPathOut, int mode, String tagTitle, String tagArtist, double bpm, double downbeat);

    @Override
    public native void cancelAnalysis(int typeAnalysis);

    @Override
    public native float getAnalysedBpm();

    @Override
    public native double getAnalysedDownBeat();

    @Override
    public native String getAnalysedKey();

    @Override
    public native byte[] getAnalysedPeakArray(int zeroIsVisualPeak);

    @Override
    public native double[] getAnalysedTransitionAreas();

    public boolean registerListener(ListenableParam parameter, String engineAttribute, Object listener) {
        return registerListener(CBTarget.ANALYSER, ListenableParamName[parameter.ordinal()], getClassName(listener), engineAttribute, callbackSignature[parameter.ordinal()], listener);
    }

    @Override
    public boolean registerListener(int dwPlayerIndex, ListenableParam listenableParam, String method, Object listener) {
        // Player index 0 selects ANALYSER_PLAYER_A, and any other value, such as 1 or 5, selects
        // ANALYSER_PLAYER_B.
        return registerListener(dwPlayerIndex == 0 ? CBTarget.ANALYSER_PLAYER_A : CBTarget.ANALYSER_PLAYER_B, ListenableParamName[listenableParam.ordinal()], getClassName(listener), method, callbackSignature[listenableParam.ordinal()], listener);
    }

    @Override
    public native void removeAnalysis(String trackPath);

    @Override
    public native void setAnalysisFlags(int flags, int b, boolean hasTwoPlayers);

    public boolean unRegisterListener(Object objectToRemove) {
        return unRegisterListener(CBTarget.ANALYSER, objectToRemove);
    }

    @Override
    public boolean unRegisterListener(int dwPlayerIndex, Object objectToRemove) {
        // Uses the same mapping from index to target as the per-player registerListener, so a
        // listener is removed from the target it was added to.
        return unRegisterListener(dwPlayerIndex == 0 ? CBTarget.ANALYSER_PLAYER_A : CBTarget.ANALYSER_PLAYER_B, objectToRemove);
    }
}
