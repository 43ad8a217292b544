/*
 * Stand-in for the native audio engine (not the engine): Robolectric shadow of the FX natives:
 * a list of effects, one selected and on or off per deck, and its X/Y pad. No sound is changed.
 */
package djstandin;

import com.evlevan.common.djmix.api.DjMixFx;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(DjMixFx.class)
public class ShadowDjMixFx extends ShadowDjMixListening {

    private static String target(int deck) {
        return deck == 0 ? "FX_A" : "FX_B";
    }

    @Implementation
    protected String[] getFxList() {
        return Engine.FX_NAMES.clone();
    }

    @Implementation
    protected void activateFx(int deck, boolean activate) {
        Engine e = Engine.get();
        int i = deck == 0 ? 0 : 1;
        if (e.fxEnabled[i] != activate) {
            e.fxEnabled[i] = activate;
            e.listeners.fire(target(deck), "fx_enabled", activate ? 1 : 0);
        }
    }

    @Implementation
    protected void selectFx(int deck, int fxIndex) {
        Engine e = Engine.get();
        if (fxIndex < 0 || fxIndex >= Engine.FX_NAMES.length) {
            return;
        }
        e.selectedFx[deck == 0 ? 0 : 1] = fxIndex;
        e.listeners.fire(target(deck), "selected_fx", fxIndex);
    }

    @Implementation
    protected void setFxParam(int deck, double x, double y) {
        Engine e = Engine.get();
        float[] xy = e.fxXY[deck == 0 ? 0 : 1];
        xy[0] = (float) Math.max(0, Math.min(1, x));
        xy[1] = (float) Math.max(0, Math.min(1, y));
        e.listeners.fire(target(deck), "xy", new float[]{xy[0], xy[1]}, 2);
    }
}
