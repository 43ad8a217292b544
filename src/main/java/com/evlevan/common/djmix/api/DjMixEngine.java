/*
 * Binds IMixEngine, plus setters for the buffer size and the sample rate, to native methods. Every
 * method here is native, so the library that provides them must be loaded before the first call,
 * or the JVM throws UnsatisfiedLinkError.
 */
package com.evlevan.common.djmix.api;

import com.evlevan.common.djmix.IMixEngine;

/**
 * The native audio engine as a whole: its start and stop, the audio output and its settings.
 */
public class DjMixEngine implements IMixEngine {

    /**
     * All the arguments are handed to the native start-up as they are, including the opaque
     * initializer object.
     */
    @Override
    public native boolean initialize(int bufferSize, int sampleRate, String analysisDir, String mappingsDir, String shadersDir,
                                     String mmapAudioCacheDir, boolean useOgg, boolean useAAudio, Object initializer);

    @Override
    public native void enableABLink(boolean enable);

    @Override
    public native void setABLinkLatency(double msLatency);

    @Override
    public native void changeAudioOutState(boolean pause);

    @Override
    public native void setOutputsNumber(int outputs);

    @Override
    public native boolean shutdown();

    @Override
    public native void setSyncMode(int syncMode);

    @Override
    public native void startOfflineRendering(String path);

    @Override
    public native void stopOfflineRendering();

    @Override
    public native void useFastMixer(boolean useFastMixer);

    @Override
    public native void setDecoderOption(int decoderOption);

    @Override
    public native void setSamplerQuantize(int samplerQuantize);

    @Override
    public native void setSnapAndQuantize(boolean enable);

    @Override
    public native void setMasterLimiter(boolean enable);

    @Override
    public native boolean hasNeon();

    @Override
    public native long getTotalMemoryUsedForCaching();

    /**
     * These two setters are not part of IMixEngine, so they can be called only through a
     * DjMixEngine reference.
     */
    public native void setBufferSize(int bufferSize);

    public native void setSampleRate(int sampleRate);
}
