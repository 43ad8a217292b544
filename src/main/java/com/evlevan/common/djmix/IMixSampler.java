package com.evlevan.common.djmix;

/**
 * The samplers (one per deck side): voices playing, looping pads, pads started.
 */
public interface IMixSampler {

    /**
     * The order is the order of DjMixSampler's event names.
     */
    enum ListenableParam {
        NUM_PLAYING_VOICES,
        IS_LOOPING,
        ACTUAL_START
    }

    boolean registerListener(int samplerIndex, ListenableParam param, String method, Object listener);

    boolean unRegisterListener(int samplerIndex, Object listener);

    void stopAllVoices(int samplerIndex);
}
