/*
 * Decodes the first track of an audio file to 16-bit PCM with Android's MediaExtractor and
 * MediaCodec, and passes the decoded output buffers to a reader behind nativeHandler through the
 * DjMixCodec callback methods. createDecoderForFile opens the file, picks a codec and primes it
 * until the first non-retry output result. It then reports the output buffers and audio format,
 * and registers read_request, seek_request and releaseDecoder by name with nativeHandler.
 * read_request pulls output buffers through sendDataToNativeAudioReader, which can keep a partly
 * used buffer in currentBufferIndex for the next call. fillDecoderWithEncodedData is called
 * between steps so compressed input keeps flowing, and seek_request flushes the codec and sets a
 * byte count to skip.
 */
package com.evlevan.common.djmix;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.evlevan.common.djmix.api.DjMixCodec;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public class DjMixDroidDecoder extends DjMixCodec {


    /**
     * Opaque handle given to every callback; it is set in createDecoderForFile from
     * dataAccessIdentifierHandling.
     */
    private long nativeHandler;
    private int channelCount;
    private int sampleRate;
    private int bytesPerSample;
    /**
     * PCM bytes still to drop from the front of decoded output after a seek, because the extractor
     * lands on the previous sync sample rather than on the exact target.
     */
    private long seekOffsetInBytes;
    /**
     * Read from the track format; fillDecoderWithEncodedData uses it to detect the last two
     * seconds, and initFormat uses it to compute the total frame count.
     */
    private long duration;//in microsec
    private MediaCodec decoder = null;
    private ByteBuffer[] inputBuffers;
    private ByteBuffer[] outputBuffers;
    private MediaExtractor extractor = new MediaExtractor();
    private MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    /**
     * Index of an output buffer that was only partly delivered and not yet released, or negative
     * when none is held; read_request resumes from it first.
     */
    private int currentBufferIndex;
    /**
     * Handler on the looper of the thread that called createDecoderForFile, or null when that
     * thread has no looper.
     */
    private Handler decoderHandler;

    /**
     * Maps a mime type to a codec name; it is consulted only when shouldUseGoogleDecoder is set,
     * and a missing entry falls back to createDecoderByType.
     */
    static Map<String, String> preferedCodec = new HashMap<String, String>(4);

    static {
        preferedCodec.put("audio/vorbis", "OMX.google.vorbis.decoder");
        preferedCodec.put("audio/mpeg", "OMX.google.mp3.decoder");
        preferedCodec.put("audio/mp4a-latm", "OMX.google.aac.decoder");
        preferedCodec.put("audio/mp4a-aacextended", "OMX.google.aac.decoder");
    }
    private boolean dataLossForbidden = false;

    /**
     * When set, up to six extractor samples are packed into one input buffer instead of one.
     */
    public static boolean highSpeedDecoding = false;
    public static boolean shouldUseGoogleDecoder = false;

    /**
     * Queues compressed samples into every input buffer the codec offers without waiting (timeout
     * 0), stopping when none is free or once the end-of-stream buffer is queued. Any throwable is
     * printed and swallowed, so callers go on with whatever was queued.
     */
    private void fillDecoderWithEncodedData() {

        // The batch size drops back to one once the sample time passes duration minus 2000000
        // microseconds, that is, in the last two seconds.
        int howManySamplesAtATime = highSpeedDecoding ? 6 : 1;

        try {
            while (true) {
                int inputBufferId = decoder.dequeueInputBuffer(0);
                if (inputBufferId >= 0) {
                    long sampleTime = extractor.getSampleTime();
                    ByteBuffer inputBuffer = inputBuffers[inputBufferId];
                    // near the end of the track, queue one sample at a time
                    if (sampleTime > duration - 2000000) {
                        howManySamplesAtATime = 1;
                    }
                    int sampleSize;
                    int allSampleSize = 0;
                    boolean endOfStream = false;
                    int allFlags=0;
                    int inputBufferLimit = inputBuffer.capacity();
                    for (int i = 0; i < howManySamplesAtATime; i++) {
                        // Reading at offset allSampleSize appends each sample after the previous
                        // ones in the same input buffer.
                        sampleSize = extractor.readSampleData(inputBuffer, allSampleSize);
                        // advance returning false marks the end of the track; the size is added
                        // only when positive, because readSampleData returns -1 when nothing was
                        // left to read.
                        if (extractor.advance() == false) {
                            if (sampleSize > 0) {
                                allSampleSize += sampleSize;
                            }
                            allFlags |= MediaCodec.BUFFER_FLAG_END_OF_STREAM;
                            endOfStream = true;
                            break;
                        } else {
                            int curr_flag = extractor.getSampleFlags();
                            if ((curr_flag & MediaExtractor.SAMPLE_FLAG_SYNC) != 0) {
                                allFlags |= MediaCodec.BUFFER_FLAG_KEY_FRAME;
                            }
                            // The sum feeds the room check below: with capacity 8192, 6000 bytes
                            // queued and a 1200-byte sample, 6000+2400 > 8192, so the batch is
                            // queued as is.
                            allSampleSize += sampleSize;
                            //make sure that remaining buffer space is enough
                            if (allSampleSize + sampleSize*2 > inputBufferLimit)
                                break;
                        }
                    }
                    // The whole batch carries the presentation time of its first sample, and its
                    // flags merge the key-frame and end-of-stream bits of every sample read.
                    decoder.queueInputBuffer(inputBufferId, 0,allSampleSize, sampleTime,allFlags);
                    if (endOfStream) {
                        break;
                    }
                } else {
                    break;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the first track's duration in milliseconds (for example 185000000 µs gives 185000),
     * or -1 when any step throws; the extractor is released on every path.
     */
    public static long getTrackSize(String filePath) {

        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(filePath);
            MediaFormat format = extractor.getTrackFormat(0);
            if (format != null) {
                // the duration is set in microseconds so must be converted in milliseconds
                long duration = format.getLong(MediaFormat.KEY_DURATION);
                duration = duration / 1000;
                return duration;
            }

        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            extractor.release();
        }
        return -1;
    }

    /**
     * Returns the PCM size of the first track at 2 bytes per sample: 44100 Hz, stereo, 1000000 µs
     * gives 44100 frames and 176400 bytes. It returns -1 when any step throws.
     */
    public static long getTrackSizeInBytes(String filePath) {

        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(filePath);
            MediaFormat format = extractor.getTrackFormat(0);
            if (format != null) {
                // the duration is set in microseconds so must be converted in samples per channel
                int sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                int channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                long duration = format.getLong(MediaFormat.KEY_DURATION);
                duration = sampleRate * duration /(1000*1000);
                return duration * 2 * channelCount;
            }

        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            extractor.release();
        }
        return -1;
    }



    /**
     * The frame count passed on is rate × duration / 1e6; for example, 48000 Hz and 3000000 µs
     * give 144000.0. The output is always reported as 16-bit, whatever the format says.
     */
    private void initFormat(MediaFormat format) {
        sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        bytesPerSample = 2;// 16-bit PCM
        sendMediaInfoToNativeAudioFormat(nativeHandler, channelCount, sampleRate, bytesPerSample, ((double) sampleRate * (double) duration / 1000000));
    }

    /**
     * stop can throw IllegalStateException when the codec is in the wrong state. The finally block
     * still releases and clears both objects, so later read_request and seek_request calls return
     * at once.
     */
    private void internalReleaseDecoder() {
        try {
            if (this.decoder != null) {
                this.decoder.stop();
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } finally {
            if (this.decoder != null) {
                this.decoder.release();
                this.decoder = null;
            }
            if (this.extractor != null) {
                this.extractor.release();
                this.extractor = null;
            }
        }
    }

    /**
     * Logs each decoder with at least one audio mime type, naming it once and then listing each
     * audio type; encoders are skipped.
     */
    public static void listCodecs() {
        int numberOfCodecs = MediaCodecList.getCodecCount();
        for (int i = 0; i < numberOfCodecs; i++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
            if (codecInfo.isEncoder()) {
                continue;
            }
            String[] types = codecInfo.getSupportedTypes();
            boolean isCodecAudioCodec = false;
            for (String type : types) {
                if (type.startsWith("audio")) {
                    if (!isCodecAudioCodec) {
                        isCodecAudioCodec = true;
                        Log.i("AudioCodec", codecInfo.getName());
                    }
                    Log.i("AudioCodec", type);
                }
            }
        }
    }


    /**
     * Drops pending seek bytes, reports the whole frames left in the buffer, then either releases
     * the buffer or keeps it. It returns the frames still wanted, which is negative when the
     * buffer held more than was asked for.
     */
    private int sendDataToNativeAudioReader(int outputBufferIndex, int remainingSamples) {
        int bufferSizeInBytes = bufferInfo.size;
        // Example: with 3000 bytes to skip and a 4096-byte buffer, the offset grows by 3000 and
        // the size becomes 1096. With a 2048-byte buffer, everything is skipped and 952 bytes
        // carry over to the next buffer.
        if (seekOffsetInBytes > 0) {
            long skippedBytes = Math.min(seekOffsetInBytes, bufferSizeInBytes);
            bufferInfo.offset += skippedBytes;
            bufferInfo.size -= skippedBytes;
            bufferSizeInBytes = bufferInfo.size;
            seekOffsetInBytes -= skippedBytes;
        }
        // Only whole frames count: 1096 bytes of 16-bit stereo give 274 frames.
        int sampleWritten = bufferSizeInBytes / (channelCount * bytesPerSample);
        if (sampleWritten > 0)
            dataAvailable(nativeHandler, outputBufferIndex, bufferInfo.offset, sampleWritten);

        // A result of zero or more means the buffer was used up, so it is released and
        // currentBufferIndex is cleared.
        remainingSamples -= sampleWritten;
        if (remainingSamples >= 0) {
            //buffer has been fully copied we free it
            currentBufferIndex = -1;
            try {
                decoder.releaseOutputBuffer(outputBufferIndex, false);
            } catch (IllegalStateException e) {
                Log.i("AudioCodec", "releaseOutputBuffer just did an IllegalStateException : " + e.getMessage());
            }
        } else {
            //buffer is partially copied we keep use of it
            // and will release it next time read_request is called
            currentBufferIndex = outputBufferIndex;
            // sampleWritten + remainingSamples is the number of frames that were wanted. Example:
            // 100 wanted from 274 gives remaining -174, so the offset moves 400 bytes and the size
            // becomes 696 bytes for the next call.
            bufferInfo.offset += ((sampleWritten + remainingSamples) * (channelCount * bytesPerSample));
            bufferInfo.size = -remainingSamples * (channelCount * bytesPerSample);
            //there is no more samples to write
        }
        return remainingSamples;
    }

    /**
     * Times a full-track decode through TestAudioCodec, whose callbacks do nothing, and logs the
     * wall-clock and thread CPU milliseconds. mLenghthInSample is filled in during creation, so
     * read_request asks for the whole track.
     */
    public static void testDecoder(String filename){
        TestAudioCodec codec = new TestAudioCodec();
        codec.createDecoderForFile(filename,0,false);
        long startRealTime = System.currentTimeMillis();
        long startThreadTime = SystemClock.currentThreadTimeMillis();
        codec.read_request(codec.mLenghthInSample);
        long endRealTime = System.currentTimeMillis();
        long endThreadTime = SystemClock.currentThreadTimeMillis();
        long durationReal = endRealTime - startRealTime;
        long durationThread =endThreadTime - startThreadTime;
        Log.i("Java decoder", String.valueOf(durationReal));
        Log.i("Java decoder thread", String.valueOf(durationThread));
        codec.releaseDecoder(0);
    }

    @SuppressWarnings("UnusedDeclaration")
    public boolean createDecoderForFile(String filePath, long dataAccessIdentifierHandling, boolean dataLossForbidden) {
        this.dataLossForbidden = dataLossForbidden;
        // Captured so that releaseDecoder can post the release back to this thread.
        if (Looper.myLooper() != null) {
            decoderHandler = new Handler(Looper.myLooper());
        }
        MediaFormat mediaFormat;
        int numTracks;
        try {
            extractor.setDataSource(filePath);
            numTracks = extractor.getTrackCount();
        } catch (IOException e) {
            e.printStackTrace();
            if (extractor != null) {
                extractor.release();
                extractor = null;
            }
            return false;
        }
        // Returns false and releases the extractor when the file can't be opened, has no track, or
        // no codec can be created. Only track 0 is ever decoded.
        if (numTracks < 1) {
            extractor.release();
            extractor = null;
            return false;
        }

        mediaFormat = extractor.getTrackFormat(0);
        String mime = mediaFormat.getString(MediaFormat.KEY_MIME);
        extractor.selectTrack(0);
        decoder = null;
        // If creating the preferred codec fails or it has no entry, decoder stays null and the
        // by-type attempt below runs.
        if (shouldUseGoogleDecoder) {
            String decoderName = preferedCodec.get(mime);
            if (decoderName != null) {
                try {
                    decoder = MediaCodec.createByCodecName(decoderName);
                } catch (Throwable outOfMemory) {
                    decoder = null;
                }
            }
        }
        if (decoder == null) {
            try {
                decoder = MediaCodec.createDecoderByType(mime);
            } catch (Throwable outOfMemory) {
                decoder = null;
            }
        }

        if (decoder == null) {
            if (extractor != null) {
                extractor.release();
                extractor = null;
            }
            return false;
        }
        try {
            this.nativeHandler = dataAccessIdentifierHandling;
            decoder.configure(mediaFormat, null, null, 0);
            decoder.start();
            inputBuffers = decoder.getInputBuffers();
            outputBuffers = decoder.getOutputBuffers();
            // Must be set before the priming loop, because fillDecoderWithEncodedData compares
            // sample times with it.
            duration = mediaFormat.getLong(MediaFormat.KEY_DURATION);
            int outputBufferIndex;
            // Feeds input and waits up to 10 ms per pass until the result is neither try-again nor
            // buffers-changed. That result is usually a format change or a first buffer index. The
            // index is stored in currentBufferIndex, so the first read_request delivers that
            // buffer.
            while (true) {
                fillDecoderWithEncodedData();
                outputBufferIndex = decoder.dequeueOutputBuffer(bufferInfo, 10000);
                currentBufferIndex = outputBufferIndex;
                if (outputBufferIndex != MediaCodec.INFO_TRY_AGAIN_LATER
                        && outputBufferIndex != MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    break;
                }
                if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    outputBuffers = decoder.getOutputBuffers();
                }
            }
            MediaFormat outputFormat;
            // Both branches read the codec's current output format, so one is read even when a
            // data buffer arrived first.
            if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                outputFormat = decoder.getOutputFormat();
            } else {
                outputFormat = decoder.getOutputFormat();
            }
            // When the output format is null, the track format is kept and supplies the rate and
            // channel count.
            if (outputFormat == null) {
                // fall back to the track format
                Log.e("Decoder Format", "output format not known");
            } else {
                mediaFormat = outputFormat;
            }
            // The buffer array is sent before any dataAvailable call refers to its indices.
            sendBufferToNativeAudioFormat(nativeHandler, outputBuffers);
            initFormat(mediaFormat);
            registerListener(nativeHandler, DjMixCodec.ListenableParam.REQUEST_DECODED_DATA, "read_request", this);
            registerListener(nativeHandler, DjMixCodec.ListenableParam.REQUEST_SEEK, "seek_request", this);
            registerListener(nativeHandler, DjMixCodec.ListenableParam.RELEASE_DECODER, "releaseDecoder", this);
            fillDecoderWithEncodedData();
        } catch (Throwable t) {
            if (this.decoder != null) {
                this.decoder.release();
                this.decoder = null;
            }
            if (this.extractor != null) {
                this.extractor.release();
                this.extractor = null;
            }
            return false;
        }
        return true;
    }

    /*
    Wanted length is in sample frames, meaning one sample for each channel.
     */
    @SuppressWarnings("UnusedDeclaration")
    public void read_request(int wantedLenght) {

        // Works on a local copy of the field, so the null check and the dequeue calls below use
        // the same codec even if the field is cleared meanwhile.
        MediaCodec decoder = this.decoder;
        if (decoder == null) {
            return;
        }
        // Each dequeue waits 10 ms, or 200 ms when data loss is forbidden.
        long timeOutUs = 10000;
        if (this.dataLossForbidden) {
            timeOutUs = 200000;
        }
        int outputBufferIndex;
        int timeOutAccumulator;
        int remainingSamples = wantedLenght;
        /*
            buffer has been partially sent and held, so
             we need to release it first
        */
        if (currentBufferIndex >= 0) {
            outputBufferIndex = currentBufferIndex;
            remainingSamples = sendDataToNativeAudioReader(outputBufferIndex, remainingSamples);
        }
        fillDecoderWithEncodedData();
        boolean endOfStream = false;
        timeOutAccumulator = 0;
        // Loops until the request is filled or the stream ends. Every fourth dequeue result
        // refills the input, so a long request does not starve the codec.
        while (remainingSamples > 0 && !endOfStream) {
            try {
                outputBufferIndex = decoder.dequeueOutputBuffer(bufferInfo, timeOutUs);
            } catch (Throwable t) {//IllegalStateException
                return;
            }
            timeOutAccumulator++;
            if (timeOutAccumulator == 4) {
                fillDecoderWithEncodedData();
                timeOutAccumulator = 0;
            }
            // The end-of-stream flag is read before the index check, so the final buffer is still
            // delivered before the loop stops.
            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                Log.i("AudioCodec", "End of stream.");
                endOfStream = true;
            }
            if (outputBufferIndex >= 0) {
                remainingSamples = sendDataToNativeAudioReader(outputBufferIndex, remainingSamples);
            } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                outputBuffers = decoder.getOutputBuffers();
                sendBufferToNativeAudioFormat(nativeHandler, outputBuffers);
            } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                Log.i("Decoder Format", "output format has changed");
                initFormat(decoder.getOutputFormat());
            } else if (outputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                Log.i("Decoder Time out", "time out");
            } else {
                break;
            }
        }

        // An unfilled request is signalled with noMoreDataAvailable. It is logged as loss only
        // when the stream has not ended, that is, after timeouts or an unexpected code.
        if (remainingSamples > 0) {
            noMoreDataAvailable(nativeHandler);
            if (!endOfStream) {
                Log.i("Data Loss", "loss " + remainingSamples);
                if (this.dataLossForbidden) {
                    Log.e("VERY BAD !!!!", "VERY BAD !!!! Data Loss in dataLossForbidden case ");
                }
            }
        }
        // Refilling after delivery lets the codec decode ahead before the next request.
        fillDecoderWithEncodedData();
    }

    @SuppressWarnings("UnusedDeclaration")
    public void releaseDecoder(int none) {
        // The int argument is not used. When the creating thread has a looper and this call comes
        // from another thread, the release is posted there; otherwise it runs now.
        if (decoderHandler != null &&
                decoderHandler.getLooper() != Looper.myLooper()) {
            // release on the thread that created the decoder
            decoderHandler.post(new Runnable() {
                @Override
                public void run() {
                    internalReleaseDecoder();
                }
            });
        } else {
            internalReleaseDecoder();
        }
    }

    @SuppressWarnings("UnusedDeclaration")
    public void seek_request(long timeOffsetInTenthOfAMillisecond) {
        MediaCodec decoder = this.decoder;
        if (decoder == null) {
            return;
        }
        // flush drops every pending input and output buffer, which invalidates any held index, so
        // currentBufferIndex is cleared.
        try {
            //will invalidate all buffer
            decoder.flush();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            return;
        }
        if (currentBufferIndex >= 0) {
            currentBufferIndex = -1;
        }
        // The argument is converted as a frame position: frames × 1e6 / rate gives microseconds,
        // so 441000 at 44100 Hz gives 10000000 µs.
        long timeOffsetInUs = timeOffsetInTenthOfAMillisecond * 1000000 / sampleRate;
        //the timeUnit is in microseconds
        extractor.seekTo(timeOffsetInUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        // The gap between the target and the sync sample found becomes bytes to skip. A sync
        // sample at 9980000 µs and 44100 Hz is frame 440118; the gap of 882 frames is 3528 bytes
        // in 16-bit stereo.
        long currentTime = extractor.getSampleTime();
        // conversion to long is needed due to overflow
        seekOffsetInBytes = (timeOffsetInTenthOfAMillisecond - (currentTime * (long) sampleRate / 1000000)) * (channelCount * bytesPerSample);
        // Refills the input so decoding resumes from the new position.
        fillDecoderWithEncodedData();
    }

    /**
     * Overrides the callback methods with empty bodies, so testDecoder can run without a reader
     * behind nativeHandler. Only the frame count reported through sendMediaInfoToNativeAudioFormat
     * is kept.
     */
    private static class TestAudioCodec extends DjMixDroidDecoder{
        public int mLenghthInSample = 0;
        @Override
        protected void dataAvailable(long nativeHandler, int outputBufferIndex, int offset, int sampleWritten) {
        }

        @Override
        protected void noMoreDataAvailable(long nativeHandler) {
        }

        @Override
        protected void registerListenerToNativeHandler(long nativeHandler, String listenableParamName, String methodName, String className, String signature, Object cppPtr) {
        }

        @Override
        protected void sendBufferToNativeAudioFormat(long nativeHandler, ByteBuffer[] outputBuffers) {
        }

        @Override
        protected void sendMediaInfoToNativeAudioFormat(long nativeHandler, int channelCount, int sampleRate, int bytesPerSample, double numberOfSample) {
            // The double frame count is truncated to an int.
            mLenghthInSample = (int) numberOfSample;
        }
    }

}
