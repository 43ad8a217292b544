/*
 * Writes the engine's recorded mix as a 16-bit PCM WAV file. Starting opens the file, reserves the
 * header and hands the engine a fixed set of direct buffers. During recording, each
 * dataSentToEncoder call gives the size of the next buffer, and the bufferReady call that follows
 * copies that buffer to the file and returns it to the engine. When recording stops, the real
 * header is written over the reserved bytes, using the total data size counted along the way, and
 * the file is closed.
 */
package com.evlevan.common.djmix;

import android.content.Context;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Records the mix to a 16-bit PCM WAV file on the Java side: the engine fills the buffers handed
 * to it with the mix, reports each buffer's size and index, and gets the buffer back once written.
 */
public class DjMixDroidRecorder extends DjMixAbstractRecorder {

    private static final int NUM_BUFFERS = 4;
    /**
     * The canonical WAV header: RIFF tag, size and WAVE tag (12 bytes), fmt chunk tag and size
     * (8), a 16-byte fmt body, and the data tag and size (8), for 44 bytes in total.
     */
    private static final int HEADER_SIZE = 44;

    private int sampleRate;
    private RandomAccessFile output;
    private ByteBuffer[] buffers;
    /**
     * Set by dataSentToEncoder and used by the next bufferReady, so the two calls must come in
     * that order for each buffer.
     */
    private int pendingSize = 0;
    /**
     * Counts only bytes actually written, since it goes into the header's size fields.
     */
    private long dataSize = 0;

    public DjMixDroidRecorder(Context applicationContext, String directory, int sampleRate, int channelNum) {
        super(applicationContext, directory, sampleRate, channelNum);
        registerListener(ListenableParam.DATA_SENT_TO_ENCODER, "dataSentToEncoder", this);
        registerListener(ListenableParam.BUFFER_READY, "bufferReady", this);
    }

    @Override
    public void setSampleRate(int sampleRate) {
        super.setSampleRate(sampleRate);
        // Kept here because the buffer size and the header both read it.
        this.sampleRate = sampleRate;
    }

    @Override
    public String getRecordedFileExtension() {
        return ".wav";
    }

    @Override
    protected boolean concreteStartRecording() {
        try {
            output = new RandomAccessFile(recordFilePath, "rw");
            // Truncates any file left at that path, so old bytes can't trail the new recording.
            output.setLength(0);
            // Reserves the header with zero bytes until the data size is known at stop.
            output.write(new byte[HEADER_SIZE]);
        } catch (IOException e) {
            e.printStackTrace();
            if (output != null) {
                try {
                    output.close();
                } catch (IOException closeError) {
                    closeError.printStackTrace();
                }
            }
            // Leaving output null makes bufferReady, concreteStopRecording and recordDidStop treat
            // the recording as never started.
            output = null;
            return false;
        }
        dataSize = 0;
        // About a tenth of a second of 16-bit audio, at least 4096 bytes: 44100 Hz stereo gives
        // 4410 × 2 × 2 = 17640 bytes, while 8000 Hz mono gives 1600, which is raised to 4096.
        int bufferBytes = Math.max(4096, sampleRate / 10 * 2 * channelNum);
        buffers = new ByteBuffer[NUM_BUFFERS];
        for (int i = 0; i < NUM_BUFFERS; i++) {
            // Direct buffers, so the engine can fill them in place. Little-endian, as WAV sample
            // data is.
            buffers[i] = ByteBuffer.allocateDirect(bufferBytes).order(ByteOrder.LITTLE_ENDIAN);
        }
        sendBufferToNativeRecorder(buffers);
        return true;
    }

    @Override
    protected boolean concreteStopRecording() {
        // Reports whether a file was open to stop; the header is written later, in recordDidStop.
        return output != null;
    }

    /**
     * The engine put size bytes of the mix in the next buffer it reports ready.
     */
    public void dataSentToEncoder(int size) {
        pendingSize = size;
        amountOfdataSentToEncoder(size);
    }

    public void bufferReady(int bufferIndex) {
        if (output != null && buffers != null && bufferIndex >= 0 && bufferIndex < buffers.length) {
            ByteBuffer buffer = buffers[bufferIndex];
            // The size is capped at the buffer's capacity, so a larger reported size can't read
            // past the buffer.
            byte[] data = new byte[Math.min(pendingSize, buffer.capacity())];
            buffer.position(0);
            buffer.get(data);
            try {
                output.write(data);
                dataSize += data.length;
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The buffer goes back to the engine only after its bytes are copied out, so the
            // engine can't refill it mid-copy. It is returned even if the write failed, so
            // recording keeps going.
            sendEmptyBufferIndexToNativeRecorder(bufferIndex);
        }
    }

    @Override
    protected void recordDidStop() {
        super.recordDidStop();
        if (output == null) {
            return;
        }
        try {
            ByteBuffer header = ByteBuffer.allocate(HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN);
            // The RIFF size is everything after its first 8 bytes: the 36 header bytes that follow
            // plus the data.
            header.put(new byte[]{'R', 'I', 'F', 'F'}).putInt((int) (36 + dataSize)).put(new byte[]{'W', 'A', 'V', 'E'});
            header.put(new byte[]{'f', 'm', 't', ' '}).putInt(16).putShort((short) 1).putShort((short) channelNum);
            // For 44100 Hz stereo, the byte rate is 44100 × 2 × 2 = 176400 and the block align is
            // 4 bytes per sample frame.
            header.putInt(sampleRate).putInt(sampleRate * channelNum * 2).putShort((short) (channelNum * 2)).putShort((short) 16);
            header.put(new byte[]{'d', 'a', 't', 'a'}).putInt((int) dataSize);
            // The header overwrites the placeholder bytes at the start of the file, and the sample
            // data after them is left as it is.
            output.seek(0);
            output.write(header.array());
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                output.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The file and buffers are released whether or not the header write succeeded, so a stray
        // bufferReady after stop writes nothing.
        output = null;
        buffers = null;
    }
}
