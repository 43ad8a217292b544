package djstandin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** Test-only: the mono 16-bit WAV files (22050 Hz) that tests put on the device for the engine stand-in to read. */
public final class TestWav {
    public static final int RATE = 22050;

    private TestWav() {
    }

    /** A click every 500 ms (120 BPM) over an A minor chord, for the given number of seconds. */
    public static File clickTrack(File file, int seconds) throws IOException {
        short[] samples = new short[RATE * seconds];
        for (int i = 0; i < samples.length; i++) {
            double t = (double) i / RATE;
            double s = 0.1 * (Math.sin(2 * Math.PI * 220 * t) + Math.sin(2 * Math.PI * 261.63 * t) + Math.sin(2 * Math.PI * 329.63 * t));
            if (i % (RATE / 2) < RATE / 100) {
                s += 0.6 * Math.sin(2 * Math.PI * 1000 * t);
            }
            samples[i] = (short) (s * 32767 * 0.9);
        }
        return write(file, samples);
    }

    public static File silence(File file, int frames) throws IOException {
        return write(file, new short[frames]);
    }

    private static File write(File file, short[] samples) throws IOException {
        ByteBuffer data = ByteBuffer.allocate(44 + samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        data.put("RIFF".getBytes()).putInt(36 + samples.length * 2).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(RATE).putInt(RATE * 2).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(samples.length * 2);
        for (short s : samples) {
            data.putShort(s);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data.array());
        }
        return file;
    }
}
