/*
 * Connects the IMixMixer interface to native code. Parameters are written and read through native
 * calls keyed by IMixMixer.Parameters. Value changes, VU meters and link peer counts come back to
 * listeners registered on the MIXER target.
 */
package com.evlevan.common.djmix.api;

import com.evlevan.common.djmix.IMixMixer;

public class DjMixMixer extends DjMixListening implements IMixMixer {
    /**
     * Indexed by the ordinal of IMixMixer.ListenableParam, so all 26 names must match that enum in
     * order. Per-deck controls come in A/B pairs.
     */
    private static final String[] ListenableParamName = {
            "master_vol",
            "cross_fader",
            "vu_meters",
            "volumeA",
            "volumeB",
            "gainA",
            "gainB",
            "bassA",
            "bassB",
            "midA",
            "midB",
            "trebleA",
            "trebleB",
            "cueMonitorA",
            "cueMonitorB",
            "monitorMix",
            "monitorVol",
            "samplerA_gain",
            "samplerB_gain",
            "master_vol_from_midi",
            "masterEq_Bass",
            "masterEq_MidLow",
            "masterEq_MidCenter",
            "masterEq_MidHigh",
            "masterEq_Treble",
            "abl_peers_number"
    };

    /**
     * Most values come back as a double. vu_meters takes a float array and an int, while
     * cueMonitorA, cueMonitorB and abl_peers_number take an int. For example, ordinal 2 registers
     * "vu_meters" with "([FI)V", and ordinal 25 registers "abl_peers_number" with "(I)V".
     */
    private static final String[] callbackSignature = {
            "(D)V",    // 0 master volume
            "(D)V",    // 1 cross_fader
            "([FI)V",    // 2 vu_meters
            "(D)V",    // 3 volumeA
            "(D)V",    // 4 volumeB
            "(D)V",    // 5 gainA
            "(D)V",    // 6 gainB
            "(D)V",    // 7 bassA
            "(D)V",    // 8 bassB
            "(D)V",    // 9 midA
            "(D)V",    // 10 midB
            "(D)V",    // 11 trebleA
            "(D)V",    // 12 trebleB
            "(I)V",    // 13 cueMonitorA
            "(I)V",    // 14 cueMonitorB
            "(D)V",    // 15 monitorMix
            "(D)V",    // 16 monitorVol
            "(D)V",    // 17 samplerA_gain
            "(D)V",    // 18 sampelrB_gain
            "(D)V",    // 19 masterVolFromMidi
            "(D)V",    // 20 masterEq_Bass
            "(D)V",    // 21 masterEq_MidLow
            "(D)V",    // 22 masterEq_MidCenter
            "(D)V",    // 23 masterEq_MidHigh
            "(D)V",    // 24 masterEq_Treble
            "(I)V"    // 25 abl_peers_number
    };

    public DjMixMixer() {
        super();
    }

    public native double getMixerParameter(IMixMixer.Parameters parameter);

    public boolean registerListener(IMixMixer.ListenableParam parameter, String method, Object listener) {
        // Name and descriptor come from the same ordinal, so the two arrays must stay the same
        // length and in the same order.
        return registerListener(CBTarget.MIXER, ListenableParamName[parameter.ordinal()], getClassName(listener), method, callbackSignature[parameter.ordinal()], listener);
    }

    public native void setMixerParameter(IMixMixer.Parameters parameter, double value);

    public boolean unRegisterListener(Object objectToRemove) {
        return unRegisterListener(CBTarget.MIXER, objectToRemove);
    }
}
