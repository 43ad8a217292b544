/*
 * Wraps a native waveform renderer: setup with width and height, pinch zoom and its reset,
 * colours, a GL session and drawing. It also registers callbacks for the A and B time ranges under
 * the WAVEFORM target.
 */
package com.evlevan.common.djmix.api;

public class DjMixWaveforms extends DjMixListening {
    public enum ListenableParam {
        TIME_RANGE_MS_A,
        TIME_RANGE_MS_B
    }

    /**
     * Indexed by ListenableParam.ordinal() in parallel with callbackSignature. Both callbacks
     * receive a single double, per "(D)V".
     */
    private String[] ListenableParamName = {
            "time_range_ms_A",
            "time_range_ms_B"
    };

    private String[] callbackSignature = {
            "(D)V",
            "(D)V"
    };


    // ------------------------ Native methods

    public native void init(int width, int height);

    public native void pinch(float scale);

    public native void resetScale();

    public native void setColours(int param, byte i1, byte i2, byte i3, byte i4, byte i5,
                                  byte i6, byte i7, byte i8, byte i9);

    public native void createGlSession();

    public native void draw();

    public boolean registerListener(ListenableParam listenable_param, String callbackName,
                                    Object context) {

        String className = getClassName(context);
        // For example, TIME_RANGE_MS_B has ordinal 1, so it registers "time_range_ms_B" with
        // "(D)V".
        return registerListener(CBTarget.WAVEFORM, ListenableParamName[listenable_param.ordinal()], className, callbackName, callbackSignature[listenable_param.ordinal()], context);
    }

    public boolean unRegisterListener(Object context) {
        return unRegisterListener(CBTarget.WAVEFORM, context);
    }

}
