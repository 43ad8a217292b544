/*
 * Exposes the native stopAllVoices and routes sampler listener registration to the inherited
 * listener code. An index chooses target SAMPLER_A or SAMPLER_B.
 */
package com.evlevan.common.djmix.api;

import com.evlevan.common.djmix.IMixSampler;

public class DjMixSampler extends DjMixListening implements IMixSampler {

    /**
     * Indexed by the ordinal of IMixSampler.ListenableParam, in parallel with callbackSignature.
     * Each descriptor "([FI)V" is a void method taking a float array and an int.
     */
    private String[] ListenableParamName = {
            "num_playing_voices",
            "is_looping",
            "actual_start"
    };

    private String[] callbackSignature = {
            "([FI)V",
            "([FI)V",
            "([FI)V"
    };

    // ------------------------ Native methods

    @Override
    public native void stopAllVoices(int samplerIndex);

    // ------------------------ IMixSampler implementation

    @Override
    public boolean registerListener(int samplerIndex,
                                    ListenableParam listenable_param, String callbackName,
                                    Object context) {

        String className = getClassName(context);
        // Index 0 selects SAMPLER_A. Any other value, such as 1 or 7, falls through to SAMPLER_B.
        return registerListener(samplerIndex == 0 ? CBTarget.SAMPLER_A : CBTarget.SAMPLER_B, ListenableParamName[listenable_param.ordinal()], className, callbackName, callbackSignature[listenable_param.ordinal()], context);
    }

    @Override
    public boolean unRegisterListener(int samplerIndex, Object context) {
        return unRegisterListener(samplerIndex == 0 ? CBTarget.SAMPLER_A : CBTarget.SAMPLER_B, context);
    }
}
