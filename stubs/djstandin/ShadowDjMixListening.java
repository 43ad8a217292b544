/*
 * Stand-in for the native audio engine (not the engine): Robolectric shadow of the native
 * listener registration that every engine api class inherits. A new listener is told the
 * current value of what it follows, as the engine does.
 */
package djstandin;

import com.evlevan.common.djmix.api.DjMixListening;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Adds each listener to the shared Engine's registry under the target's name and at once sends it
 * the target's current value, where currentValue knows one for a player, mixer or FX target.
 * Handler listeners are keyed "HANDLER_" plus the handle, and the resetter calls Engine.reset
 * between tests.
 */
@Implements(DjMixListening.class)
public class ShadowDjMixListening {

    @Implementation
    protected boolean registerListener(DjMixListening.CBTarget target, String eventName, String className, String method,
                                       String signature, Object listener) {
        Engine engine = Engine.get();
        String t = target.name();
        if (!engine.listeners.add(t, eventName, listener, method, signature)) {
            return false;
        }
        if (t.startsWith("ANALYSER") && eventName.equals("end") && engine.pendingAnalysis == null) {
            return false; // nothing under way: the last analysis is done (the listener hears of the next one)
        }
        Object current = currentValue(engine, t, eventName);
        if (current != null) {
            engine.listeners.fireTo(listener, t, eventName, current);
        }
        return true;
    }

    private static Object currentValue(Engine engine, String target, String event) {
        if (target.startsWith("PLAYER_")) {
            Engine.Deck d = engine.decks[target.equals("PLAYER_A") ? 0 : 1];
            switch (event) {
                case "position": return d.position;
                case "play_state": return d.playing ? 1 : 0;
                case "pitch": return d.pitchRatio;
                case "beatgrid_bpm": return (double) d.bpm;
                case "master_down_beat": return d.downBeat;
                default: return null;
            }
        }
        if (target.equals("MIXER")) {
            return engine.mixerValue(event);
        }
        if (target.startsWith("FX_")) {
            int i = target.equals("FX_A") ? 0 : 1;
            switch (event) {
                case "selected_fx": return engine.selectedFx[i];
                case "fx_enabled": return engine.fxEnabled[i] ? 1 : 0;
                default: return null;
            }
        }
        return null;
    }

    @Implementation
    protected boolean unRegisterListener(DjMixListening.CBTarget target, Object listener) {
        return Engine.get().listeners.remove(target.name(), listener);
    }

    @Implementation
    protected void registerListenerToNativeHandler(long nativeHandler, String eventName, String className, String method,
                                                   String signature, Object listener) {
        Engine.get().listeners.add("HANDLER_" + nativeHandler, eventName, listener, method, signature);
    }

    @Resetter
    public static void reset() {
        Engine.reset();
    }
}
