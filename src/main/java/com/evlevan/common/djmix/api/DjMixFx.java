/*
 * Connects the IMixFx interface to native effects, one effect unit per deck. Listing, selecting,
 * enabling and setting X/Y values are native calls. Listeners for X/Y, selected effect and enabled
 * state register on FX_A or FX_B depending on the player index.
 */
package com.evlevan.common.djmix.api;

import com.evlevan.common.djmix.IMixFx;

public class DjMixFx extends DjMixListening implements IMixFx {
    /**
     * Indexed by the ordinal of IMixFx.ListenableParam, so this order must match that enum.
     */
    private static final String[] ListenableParamName = {
            "xy",
            "selected_fx",
            "fx_enabled"
    };
    /**
     * The xy callback takes a float array and an int. The other two take one int each.
     */
    private static final String[] callbackSignature = {
            "([FI)V",    // 0 xy
            "(I)V",    // 1 selected_fx
            "(I)V",    // 2 fxActivated
    };

    @Override
    public boolean registerListener(int playerIndex, ListenableParam param, String methodName, Object objectToCallBack) {
        String className = getClassName(objectToCallBack);
        // Player index 0 selects FX_A, and any other index selects FX_B. The same rule is used
        // when unregistering.
        return registerListener(playerIndex == 0 ? CBTarget.FX_A : CBTarget.FX_B, ListenableParamName[param.ordinal()], className, methodName,
                callbackSignature[param.ordinal()], objectToCallBack);
    }

    @Override
    public boolean unRegisterListener(int playerIndex, Object objectToRemove) {
        return unRegisterListener(playerIndex == 0 ? CBTarget.FX_A : CBTarget.FX_B, objectToRemove);
    }

    @Override
    public native String[] getFxList();

    @Override
    public native void activateFx(int playerIndex, boolean activate);

    @Override
    public native void selectFx(int playerIndex, int fxSelectedIndex);

    @Override
    public native void setFxParam(int playerIndex, double xValue, double yValue);

}
