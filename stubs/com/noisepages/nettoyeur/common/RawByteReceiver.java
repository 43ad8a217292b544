/*
 * Stand-in for the USB MIDI library com.noisepages.nettoyeur, which Maven Central does not serve:
 * only the members LegacyMidiDeviceManager calls, written from that caller. Receives raw MIDI
 * bytes; a receiver that answers true to beginBlock gets each transfer in one call, closed by
 * endBlock, otherwise one call per MIDI message.
 */
package com.noisepages.nettoyeur.common;

public interface RawByteReceiver {
    boolean beginBlock();

    void endBlock();

    void onBytesReceived(int nBytes, byte[] buffer);
}
