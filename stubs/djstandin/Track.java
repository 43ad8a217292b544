/*
 * Stand-in for the native audio engine (not the engine): a loaded audio file. It reads 16-bit
 * PCM WAV files; any other file loads as silence of the length the loader gives. It also does
 * the analysis the engine reports: peaks, BPM, first downbeat and key.
 */
package djstandin;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Loads a file as mono float samples. Only 16-bit WAV PCM is decoded, with its channels averaged;
 * any other readable file gets an empty sample array and a duration worked out from the loader's
 * frame count, or from the data size for other bit depths. The analysis works on those samples:
 * peaks gives one 0..127 byte per 5 ms window, and bpm autocorrelates a 10 ms-hop onset curve over
 * lags 33..86, which is about 182 to 70 BPM as 6000/lag. downBeat picks the strongest onset in the
 * first beat, and key scores a Goertzel chroma of the first 30 s against the MAJOR and MINOR
 * profiles and maps the winner to Camelot notation.
 */
final class Track {

    final String path;
    final int sampleRate;
    /** Mono samples in -1..1; empty for a file that can't be read. */
    final float[] samples;
    final double durationMs;

    private Track(String path, int sampleRate, float[] samples, double durationMs) {
        this.path = path;
        this.sampleRate = sampleRate;
        this.samples = samples;
        this.durationMs = durationMs;
    }

    static Track load(String path, long numOfFrames, int engineSampleRate) {
        File file = new File(path);
        if (!file.isFile()) {
            return null;
        }
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            byte[] head = new byte[12];
            in.readFully(head);
            if (new String(head, 0, 4, "US-ASCII").equals("RIFF") && new String(head, 8, 4, "US-ASCII").equals("WAVE")) {
                return readWav(path, in);
            }
        } catch (IOException ignored) {
        }
        double duration = numOfFrames > 0 ? numOfFrames * 1000.0 / engineSampleRate : 0;
        return new Track(path, engineSampleRate, new float[0], duration);
    }

    private static Track readWav(String path, RandomAccessFile in) throws IOException {
        int channels = 1, rate = 44100, bits = 16;
        while (in.getFilePointer() + 8 <= in.length()) {
            byte[] chunk = new byte[8];
            in.readFully(chunk);
            ByteBuffer b = ByteBuffer.wrap(chunk).order(ByteOrder.LITTLE_ENDIAN);
            String id = new String(chunk, 0, 4, "US-ASCII");
            int size = b.getInt(4);
            if (id.equals("fmt ")) {
                byte[] fmt = new byte[size];
                in.readFully(fmt);
                ByteBuffer f = ByteBuffer.wrap(fmt).order(ByteOrder.LITTLE_ENDIAN);
                channels = f.getShort(2);
                rate = f.getInt(4);
                bits = f.getShort(14);
            } else if (id.equals("data")) {
                int available = (int) Math.min(size, in.length() - in.getFilePointer());
                byte[] data = new byte[available];
                in.readFully(data);
                if (bits != 16) {
                    return new Track(path, rate, new float[0], available * 1000.0 / (rate * channels * (bits / 8)));
                }
                ByteBuffer d = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
                int frames = available / (2 * channels);
                float[] mono = new float[frames];
                for (int i = 0; i < frames; i++) {
                    float sum = 0;
                    for (int c = 0; c < channels; c++) {
                        sum += d.getShort() / 32768f;
                    }
                    mono[i] = sum / channels;
                }
                return new Track(path, rate, mono, frames * 1000.0 / rate);
            } else {
                in.seek(in.getFilePointer() + size + (size & 1));
            }
        }
        return new Track(path, rate, new float[0], 0);
    }

    float sampleAt(double ms) {
        int i = (int) (ms * sampleRate / 1000.0);
        return i >= 0 && i < samples.length ? samples[i] : 0f;
    }

    /** Root-mean-square level of the 20 ms from ms. */
    float level(double ms) {
        int start = (int) (ms * sampleRate / 1000.0), n = sampleRate / 50;
        double sum = 0;
        for (int i = start; i < start + n && i < samples.length; i++) {
            if (i >= 0) {
                sum += samples[i] * samples[i];
            }
        }
        return (float) Math.sqrt(sum / Math.max(1, n));
    }

    /** One byte (0..127) per 5 ms: the loudest sample of each window. */
    byte[] peaks() {
        int windows = (int) Math.ceil(durationMs / 5.0);
        byte[] peaks = new byte[Math.max(windows, 0)];
        int per = Math.max(1, sampleRate / 200);
        for (int w = 0; w < windows; w++) {
            float max = 0;
            for (int i = w * per; i < (w + 1) * per && i < samples.length; i++) {
                max = Math.max(max, Math.abs(samples[i]));
            }
            peaks[w] = (byte) Math.min(127, Math.round(max * 127));
        }
        return peaks;
    }

    /** Onset strength per 10 ms hop: the rise of the energy over the previous hop. */
    private double[] onsets() {
        int hop = sampleRate / 100;
        int hops = samples.length / Math.max(1, hop);
        double[] onset = new double[hops];
        double previous = 0;
        for (int h = 0; h < hops; h++) {
            double energy = 0;
            for (int i = h * hop; i < (h + 1) * hop; i++) {
                energy += samples[i] * samples[i];
            }
            onset[h] = Math.max(0, energy - previous);
            previous = energy;
        }
        return onset;
    }

    /** The tempo between 70 and 180 BPM whose beat period best repeats the onsets, or 0. */
    float bpm() {
        double[] onset = onsets();
        double best = 0;
        int bestLag = 0;
        for (int lag = 33; lag <= 86 && lag < onset.length; lag++) {
            double sum = 0;
            for (int i = lag; i < onset.length; i++) {
                sum += onset[i] * onset[i - lag];
            }
            sum /= (onset.length - lag);
            if (sum > best * 1.0001) {
                best = sum;
                bestLag = lag;
            }
        }
        return bestLag == 0 ? 0 : (float) (6000.0 / bestLag);
    }

    /** Time in ms of the strongest onset within the first beat period. */
    double downBeat(float bpm) {
        double[] onset = onsets();
        int period = bpm > 0 ? (int) Math.round(6000.0 / bpm) : onset.length;
        int best = 0;
        for (int h = 1; h < Math.min(period, onset.length); h++) {
            if (onset[h] > onset[best]) {
                best = h;
            }
        }
        return best * 10.0;
    }

    private static final double[] MAJOR = {6.35, 2.23, 3.48, 2.33, 4.38, 4.09, 2.52, 5.19, 2.39, 3.66, 2.29, 2.88};
    private static final double[] MINOR = {6.33, 2.68, 3.52, 5.38, 2.60, 3.53, 2.54, 4.75, 3.98, 2.69, 3.34, 3.17};

    /** The key in Camelot notation (e.g. "8B" for C major), from a chroma of the first 30 s. */
    String key() {
        int n = Math.min(samples.length, sampleRate * 30);
        if (n == 0) {
            return "";
        }
        double[] chroma = new double[12];
        int block = 4096;
        for (int start = 0; start + block <= n; start += block * 4) {
            for (int midi = 48; midi < 84; midi++) {
                double freq = 440.0 * Math.pow(2, (midi - 69) / 12.0);
                double coeff = 2 * Math.cos(2 * Math.PI * freq / sampleRate), s1 = 0, s2 = 0;
                for (int i = start; i < start + block; i++) {
                    double s = samples[i] + coeff * s1 - s2;
                    s2 = s1;
                    s1 = s;
                }
                chroma[midi % 12] += s1 * s1 + s2 * s2 - coeff * s1 * s2;
            }
        }
        double best = -Double.MAX_VALUE;
        int bestPc = 0;
        boolean bestMajor = true;
        for (int pc = 0; pc < 12; pc++) {
            for (int mode = 0; mode < 2; mode++) {
                double[] profile = mode == 0 ? MAJOR : MINOR;
                double score = 0;
                for (int i = 0; i < 12; i++) {
                    score += chroma[(pc + i) % 12] * profile[i];
                }
                if (score > best) {
                    best = score;
                    bestPc = pc;
                    bestMajor = mode == 0;
                }
            }
        }
        int majorPc = bestMajor ? bestPc : (bestPc + 3) % 12;
        int number = (7 * majorPc + 7) % 12 + 1;
        return number + (bestMajor ? "B" : "A");
    }
}
