/*
 * Connects native audio decoding to a decoder on the Java side. Native code asks for decoded data,
 * a seek or a release through callbacks registered on a native handler. The Java side answers
 * through protected natives that pass the media format, the byte buffers and how much data is
 * available, or that no more data remains.
 */
package com.evlevan.common.djmix.api;

import java.nio.ByteBuffer;

public class DjMixCodec extends DjMixListening {
    private String[] ListenableParamName = {
            "request_decoded_data",
            "seek",
            "release",
    };
    /**
     * Data requests and releases call back with an int, while a seek calls back with a long
     * position.
     */
    private String[] callbackSignature = {
            "(I)V",    // 0 dataRequested
            "(J)V",    // 1 seek
            "(I)V"    // 2 release

    };

    public DjMixCodec() {
        super();
    }

    public enum ListenableParam {
        REQUEST_DECODED_DATA,
        REQUEST_SEEK,
        RELEASE_DECODER,
    }

    protected native void dataAvailable(long handlerData, int numSamplesDecoded, int outputPtr, int available);

    protected native void noMoreDataAvailable(long handlerData);

    /**
     * Registers against a native handler value rather than a CBTarget. It returns true in every
     * case, because the inherited call reports nothing back.
     */
    public boolean registerListener(long handlerData, ListenableParam listenableParam, String method, Object listener) {
        registerListenerToNativeHandler(handlerData, ListenableParamName[listenableParam.ordinal()], getClassName(listener), method, callbackSignature[listenableParam.ordinal()], listener);
        return true;
    }

    protected native void sendBufferToNativeAudioFormat(long handlerData, ByteBuffer[] bufferArray);

    protected native void sendMediaInfoToNativeAudioFormat(long handlerData, int bitWidth, int nbChannels, int sampleRate, double numberOfFrame);

    public boolean unRegisterListener(int dwPlayerIndex, Object objectToRemove) {
        // Index 0 maps to PLAYER_A and any other value maps to PLAYER_B.
        return unRegisterListener(dwPlayerIndex == 0 ? CBTarget.PLAYER_A : CBTarget.PLAYER_B, objectToRemove);
    }
}
