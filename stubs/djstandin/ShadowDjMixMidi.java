/*
 * Stand-in for the native audio engine (not the engine): Robolectric shadow of the MIDI natives.
 * The stand-in has no controller mappings, so it takes no device and no message.
 */
package djstandin;

import com.evlevan.common.djmix.api.DjMixMidi;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(DjMixMidi.class)
public class ShadowDjMixMidi extends ShadowDjMixListening {

    @Implementation
    protected void closeMidiDevice() {
    }

    @Implementation
    protected boolean midiDeviceDetected(String midiDeviceName) {
        return false;
    }

    @Implementation
    protected boolean midiMessageReceived(int handlerData, byte[] midiMessage, int messageSize) {
        return false;
    }
}
