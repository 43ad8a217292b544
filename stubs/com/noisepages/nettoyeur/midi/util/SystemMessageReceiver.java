/*
 * Stand-in for the USB MIDI library com.noisepages.nettoyeur (not served by Maven Central): gets
 * the system messages (system exclusive, system common, real time) that SystemMessageDecoder has
 * put together. DummyReceiver drops them.
 */
package com.noisepages.nettoyeur.midi.util;

public interface SystemMessageReceiver {
    void onSystemMessage(byte[] message);

    class DummyReceiver implements SystemMessageReceiver {
        @Override
        public void onSystemMessage(byte[] message) {
        }
    }
}
