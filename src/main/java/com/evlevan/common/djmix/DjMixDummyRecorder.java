package com.evlevan.common.djmix;

import android.content.Context;

/**
 * The recorder used when no real one could be made: recording never starts.
 */
public class DjMixDummyRecorder extends DjMixAbstractRecorder {

    public DjMixDummyRecorder(Context applicationContext, String directory, int sampleRate, int channelNum) {
        super(applicationContext, directory, sampleRate, channelNum);
    }

    @Override
    public String getRecordedFileExtension() {
        return "";
    }

    @Override
    protected boolean concreteStartRecording() {
        return false;
    }

    @Override
    protected boolean concreteStopRecording() {
        return false;
    }
}
