/*
 * The contract for the engine as a whole, which DjMixEngine implements with native methods:
 * start-up through initialize and teardown through shutdown, plus audio output, sync, link and
 * offline-rendering settings.
 */
package com.evlevan.common.djmix;

/**
 * The audio engine as a whole: start and stop, audio output, sync mode, link and offline rendering.
 */
public interface IMixEngine {

    /**
     * Takes the buffer size, the sample rate, the engine's working directories and the output
     * choices in a single call.
     */
    boolean initialize(int bufferSize, int sampleRate, String analysisDir, String mappingsDir, String shadersDir,
                       String mmapAudioCacheDir, boolean useOgg, boolean useAAudio, Object initializer);

    void enableABLink(boolean enable);

    /**
     * The latency is given in milliseconds.
     */
    void setABLinkLatency(double msLatency);

    void changeAudioOutState(boolean pause);

    void setOutputsNumber(int outputs);

    boolean shutdown();

    void setSyncMode(int syncMode);

    void startOfflineRendering(String path);

    void stopOfflineRendering();

    void useFastMixer(boolean useFastMixer);

    void setDecoderOption(int decoderOption);

    void setSamplerQuantize(int samplerQuantize);

    void setSnapAndQuantize(boolean enable);

    void setMasterLimiter(boolean enable);

    boolean hasNeon();

    long getTotalMemoryUsedForCaching();
}
