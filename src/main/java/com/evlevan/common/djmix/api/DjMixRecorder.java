/*
 * Records the mix through native code. The Java side opens the Ogg output file, exchanges byte
 * buffers and free buffer indices with the native recorder, and switches native recording on or
 * off. The native side reports recorder state, encoder data, buffer readiness, free-buffer
 * requests and MIDI record state to listeners on the RECORDER target.
 */
package com.evlevan.common.djmix.api;

import java.nio.ByteBuffer;

public class DjMixRecorder extends DjMixListening {
    private String[] ListenableParamName = {
            "state",
            "data_sent_to_encoder",
            "buffer_ready",
            "get_free_buffer",
            "midi_record_state",
    };
    /**
     * All five callbacks take one int, and their order must match ListenableParam.
     */
    private String[] callbackSignature = {
            "(I)V",    // 0 state
            "(I)V",    // 1 dataToSendToEncoder,
            "(I)V",    // 2 bufferIsReady,
            "(I)V",    // 3 get_free_buffer
            "(I)V",    // 4 midiRecordState

    };

    protected int recorderState = 0;

    /**
     * Passed as an enum to setNativeRecorderState. OFF tells the engine to stop sending data to
     * the recorder, and ON tells it to send data.
     */
    public enum RecorderState {
        OFF,
        ON
    }

    public DjMixRecorder() {
        super();
    }

    /**
     * The ordinals index ListenableParamName and callbackSignature, so new constants need entries
     * in both arrays.
     */
    public enum ListenableParam {
        STATE,
        DATA_SENT_TO_ENCODER,
        BUFFER_READY,
        GET_FREE_BUFFER,
        MIDI_RECORD_STATE
    }

    /**
     * Opens the Ogg output file for recording.
     *
     * @param midiRecoderOutputFilename
     * @param recordFormatIndex
     * @return
     */
    protected native boolean openOggOutputFile(String midiRecoderOutputFilename, int recordFormatIndex);

    public boolean registerListener(ListenableParam listenableParam, String method, Object listener) {
        // The ordinal picks both the event name and the descriptor. For example, BUFFER_READY
        // (ordinal 2) registers "buffer_ready" with "(I)V".
        return registerListener(CBTarget.RECORDER, ListenableParamName[listenableParam.ordinal()], getClassName(listener), method, callbackSignature[listenableParam.ordinal()], listener);
    }

    /**
     * send buffers to recorder
     *
     * @param inputBuffers
     */
    protected native void sendBufferToNativeRecorder(ByteBuffer[] inputBuffers);

    /**
     * send index '<=> buffer' to native
     *
     * @param bufferIndex
     */
    protected native void sendEmptyBufferIndexToNativeRecorder(int bufferIndex);

    /**
     * Sets recorder status at the native level so that engine knows if need to send data to recorder or not.
     *
     * @param newRecorderStatus
     */
    protected native void setNativeRecorderState(RecorderState newRecorderStatus);

    public boolean unRegisterListener(Object objectToRemove) {
        return unRegisterListener(CBTarget.RECORDER, objectToRemove);
    }
}
