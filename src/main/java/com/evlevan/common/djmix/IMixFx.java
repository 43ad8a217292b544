package com.evlevan.common.djmix;

/**
 * One effect unit per deck: the list of effects, the selected one, on/off and the X/Y pad.
 */
public interface IMixFx {

    /**
     * The order is the order of DjMixFx's event names.
     */
    enum ListenableParam {
        XY,
        SELECTED_FX,
        FX_ENABLED
    }

    String[] getFxList();

    void activateFx(int playerIndex, boolean activate);

    void selectFx(int playerIndex, int fxIndex);

    void setFxParam(int playerIndex, double x, double y);

    boolean registerListener(int playerIndex, ListenableParam param, String method, Object listener);

    boolean unRegisterListener(int playerIndex, Object listener);
}
