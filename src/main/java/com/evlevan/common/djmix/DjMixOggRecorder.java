package com.evlevan.common.djmix;

import android.content.Context;

/**
 * Records the mix to an Ogg Vorbis file that the engine encodes and writes itself.
 */
public class DjMixOggRecorder extends DjMixAbstractRecorder {

    public DjMixOggRecorder(Context applicationContext, String directory, int sampleRate, int channelNum) {
        super(applicationContext, directory, sampleRate, channelNum);
    }

    @Override
    public String getRecordedFileExtension() {
        return ".ogg";
    }

    @Override
    protected boolean concreteStartRecording() {
        return openOggOutputFile(recordFilePath, RecordBitRate);
    }

    @Override
    protected boolean concreteStopRecording() {
        return true;
    }
}
