package com.evlevan.common.djmix.api;

/**
 * Base of the engine's api classes: the native side keeps the listeners. A listener is an object
 * and one of its methods, named with its JVM descriptor, registered for an event of a callback
 * target; the engine calls it back when that event's value changes.
 */
public class DjMixListening {

    public enum CBTarget {
        PLAYER_A,
        PLAYER_B,
        MIXER,
        FX_A,
        FX_B,
        SAMPLER_A,
        SAMPLER_B,
        ANALYSER,
        ANALYSER_PLAYER_A,
        ANALYSER_PLAYER_B,
        AUTO_DJ,
        MIDI,
        RECORDER,
        WAVEFORM,
        REMOTE_MEDIA,
        COLLECTION_COMMAND
    }

    /**
     * The JNI form of the listener's class name, e.g. "com/evlevan/crossdj/PitchView".
     */
    protected String getClassName(Object listener) {
        return listener.getClass().getName().replace('.', '/');
    }

    protected native boolean registerListener(CBTarget target, String eventName, String className, String method, String signature, Object listener);

    protected native boolean unRegisterListener(CBTarget target, Object listener);

    protected native void registerListenerToNativeHandler(long nativeHandler, String eventName, String className, String method, String signature, Object listener);
}
