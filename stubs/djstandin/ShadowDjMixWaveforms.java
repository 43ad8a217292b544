/*
 * Stand-in for the native audio engine (not the engine): Robolectric shadow of the waveform
 * view's natives. It keeps the time range that each deck's waveform shows, zoomed by a pinch and
 * reset, and reports it to the listeners; the drawing (a renderer) is not done.
 */
package djstandin;

import com.evlevan.common.djmix.api.DjMixWaveforms;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(DjMixWaveforms.class)
public class ShadowDjMixWaveforms extends ShadowDjMixListening {

    static final String[] EVENTS = {"time_range_ms_A", "time_range_ms_B"};

    private static void setRange(double factor) {
        Engine e = Engine.get();
        for (int deck = 0; deck < 2; deck++) {
            e.waveformRangeMs[deck] = factor < 0 ? Engine.WAVEFORM_RANGE_MS : e.waveformRangeMs[deck] * factor;
            e.listeners.fire("WAVEFORM", EVENTS[deck], e.waveformRangeMs[deck]);
        }
    }

    @Implementation
    protected void init(int width, int height) {
        setRange(1);
    }

    @Implementation
    protected void pinch(float scale) {
        if (scale > 0) {
            setRange(1 / scale);
        }
    }

    @Implementation
    protected void resetScale() {
        setRange(-1);
    }

    @Implementation
    protected void setColours(int param, byte i1, byte i2, byte i3, byte i4, byte i5, byte i6, byte i7, byte i8, byte i9) {
    }

    @Implementation
    protected void createGlSession() {
    }

    @Implementation
    protected void draw() {
    }
}
