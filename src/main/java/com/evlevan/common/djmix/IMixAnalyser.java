package com.evlevan.common.djmix;

/**
 * Track analysis: BPM, downbeat, key, peaks and transition areas of the last analysed track.
 */
public interface IMixAnalyser {

    /**
     * The order is the order of DjMixAnalyser's event names.
     */
    enum ListenableParam {
        POSITION,
        END
    }

    void analyseTrack(String filePath, String mixName);

    void cancelAnalysis(int typeAnalysis);

    float getAnalysedBpm();

    double getAnalysedDownBeat();

    String getAnalysedKey();

    byte[] getAnalysedPeakArray(int zeroIsVisualPeak);

    double[] getAnalysedTransitionAreas();

    void removeAnalysis(String trackPath);

    void setAnalysisFlags(int flags, int b, boolean hasTwoPlayers);

    boolean registerListener(ListenableParam param, String method, Object listener);

    boolean registerListener(int playerIndex, ListenableParam param, String method, Object listener);

    boolean unRegisterListener(Object listener);

    boolean unRegisterListener(int playerIndex, Object listener);
}
