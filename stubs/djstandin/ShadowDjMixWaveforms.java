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

    /** Tells each deck's listeners the range that its waveform shows. */
    private static void report() {
        Engine e = Engine.get();
        e.listeners.fire("WAVEFORM", "time_range_ms_A", e.waveformRangeMs);
        e.listeners.fire("WAVEFORM", "time_range_ms_B", e.waveformRangeMs);
    }

    @Implementation
    protected void init(int width, int height) {
        report();
    }

    @Implementation
    protected void pinch(float scale) {
        Engine.get().waveformRangeMs /= scale;
        report();
    }

    @Implementation
    protected void resetScale() {
        Engine.get().waveformRangeMs = Engine.WAVEFORM_RANGE_MS;
        report();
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
