/*
 * Connects MIDI devices to native code. Device detection, closing and incoming messages go down
 * through native calls. Messages to send and messages received come back to listeners on the MIDI
 * target as a byte array plus an int.
 */
package com.evlevan.common.djmix.api;

public class DjMixMidi extends DjMixListening {
    private String[] ListenableParamName = {
            "msg_to_send",
            "msg_received"
    };
    /**
     * Both callbacks get a byte array and an int, with the same shape that midiMessageReceived
     * takes for a message and its size.
     */
    private String[] callbackSignature = {
            "([BI)V",    // 0 msg_to_send
            "([BI)V",    // 1 msg_received
    };

    public DjMixMidi() {
        super();
    }

    public enum ListenableParam {
        MSG_TO_SEND,
        MSG_RECEIVED
    }

    public native void closeMidiDevice();

    /**
     * Attemps to open MIDI connection for given MIDI device name.
     *
     * @param midiDeviceName
     * @return false if impossible, otherwise true
     */
    public native boolean midiDeviceDetected(String midiDeviceName);

    /**
     * @param handlerData  int representing midi device.
     * @param midiMessage  byte array of the midi message to analyse
     * @param messageSize: length of the midi message
     */
    public native boolean midiMessageReceived(int handlerData, byte[] midiMessage, int messageSize);

    public boolean registerListener(ListenableParam listenableParam, String method, Object listener) {
        // The enum ordinal selects the event name and descriptor. Both entries share "([BI)V".
        return registerListener(CBTarget.MIDI, ListenableParamName[listenableParam.ordinal()], getClassName(listener), method, callbackSignature[listenableParam.ordinal()], listener);
    }

    public boolean unRegisterListener(Object objectToRemove) {
        return unRegisterListener(CBTarget.MIDI, objectToRemove);
    }
}
