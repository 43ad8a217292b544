/*
 * The contract for the mixer. Listeners follow a mixer value by naming it with ListenableParam,
 * while Parameters names the values that setMixerParameter writes and getMixerParameter reads, all
 * as doubles.
 */
package com.evlevan.common.djmix;

/**
 * The mixer: master, crossfader, per-deck volume, gain and EQ, headphone monitor and sampler gains.
 */
public interface IMixMixer {

    /**
     * What a listener can follow. The order is the order of DjMixMixer's event names.
     */
    enum ListenableParam {
        MASTERVOL,
        CROSSFADER,
        VU_METERS,
        VOLUMEA,
        VOLUMEB,
        GAINA,
        GAINB,
        BASS_A,
        BASS_B,
        MID_A,
        MID_B,
        TREBLE_A,
        TREBLE_B,
        CUE_MONITOR_A,
        CUE_MONITOR_B,
        CUE_MONITOR_MIX,
        CUE_MONITOR_VOL,
        SAMPLER_GAINA,
        SAMPLER_GAINB,
        MASTERVOL_FROM_MIDI,
        MASTER_EQ_BASS,
        MASTER_EQ_MIDLOW,
        MASTER_EQ_MIDCENTER,
        MASTER_EQ_MIDHIGH,
        MASTER_EQ_TREBLE,
        ABL_PEERS_NUMBER
    }

    /**
     * This enum does not match ListenableParam entry for entry. It lacks the VU meter, MIDI,
     * master EQ and peer entries and adds EQ_PRESET, MIX_MODE and INVERT_SPLIT_MONO, so an ordinal
     * means something different in each enum; at ordinal 2, for example, one has VU_METERS and the
     * other VOLUME_A.
     */
    enum Parameters {
        MASTER_VOL,
        CROSS_FADER,
        VOLUME_A,
        VOLUME_B,
        GAIN_A,
        GAIN_B,
        EQ_BASS_A,
        EQ_BASS_B,
        EQ_MID_A,
        EQ_MID_B,
        EQ_TREBBLE_A,
        EQ_TREBBLE_B,
        MONITOR_A,
        MONITOR_B,
        MONITOR_MIX,
        MONITOR_VOL,
        SAMPLER_GAIN_A,
        SAMPLER_GAIN_B,
        EQ_PRESET,
        MIX_MODE,
        INVERT_SPLIT_MONO
    }

    /**
     * method names the listener's method that is called back for the parameter. The boolean result
     * tells whether the registration took.
     */
    boolean registerListener(ListenableParam parameter, String method, Object listener);

    boolean unRegisterListener(Object listener);

    /**
     * Every value travels as a double, including the ones named like modes or presets.
     */
    void setMixerParameter(Parameters parameter, double value);

    double getMixerParameter(Parameters parameter);
}
