/*
 * Stand-in for the USB MIDI library com.noisepages.nettoyeur (not served by Maven Central), with
 * the members LegacyMidiDeviceManager calls. Takes a MIDI byte stream one byte at a time and
 * answers whether the byte belongs to a system message (status 0xF0 to 0xFF and the data bytes
 * that follow 0xF0 to 0xF3); each complete one goes to the receiver. Channel messages are not its
 * business: their bytes answer false.
 */
package com.noisepages.nettoyeur.midi.util;

import java.io.ByteArrayOutputStream;

public class SystemMessageDecoder {
    private final SystemMessageReceiver receiver;
    private final ByteArrayOutputStream message = new ByteArrayOutputStream();
    /** Bytes still expected by the system common message under way; -1 for system exclusive. */
    private int expected = 0;

    public SystemMessageDecoder(SystemMessageReceiver receiver) {
        this.receiver = receiver;
    }

    public boolean decodeByte(byte b) {
        int v = b & 0xFF;
        if (v >= 0xF8) {
            // Real-time messages are one byte long and may come in the middle of any other.
            receiver.onSystemMessage(new byte[]{b});
            return true;
        }
        if (v == 0xF7 && expected == -1) {
            message.write(v);
            deliver();
            return true;
        }
        if (v >= 0xF0) {
            message.reset();
            message.write(v);
            expected = v == 0xF0 ? -1 : v == 0xF2 ? 2 : (v == 0xF1 || v == 0xF3) ? 1 : 0;
            if (expected == 0)
                deliver();
            return true;
        }
        if (v >= 0x80) {
            // A channel status byte ends any unfinished system message.
            expected = 0;
            return false;
        }
        if (expected == 0)
            return false;
        message.write(v);
        if (expected > 0 && --expected == 0)
            deliver();
        return true;
    }

    private void deliver() {
        expected = 0;
        receiver.onSystemMessage(message.toByteArray());
        message.reset();
    }
}
