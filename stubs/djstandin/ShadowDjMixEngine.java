/*
 * Stand-in for the native audio engine (not the engine): Robolectric shadow of the engine's
 * natives. It starts at once, outputs no sound, and keeps the settings it is given.
 */
package djstandin;

import com.evlevan.common.djmix.api.DjMixEngine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(DjMixEngine.class)
public class ShadowDjMixEngine {

    @Implementation
    protected boolean initialize(int bufferSize, int sampleRate, String analysisDir, String mappingsDir, String shadersDir,
                                 String mmapAudioCacheDir, boolean useOgg, boolean useAAudio, Object initializer) {
        Engine.get().sampleRate = sampleRate;
        return true;
    }

    @Implementation
    protected void enableABLink(boolean enable) {
        Engine.get().abLink = enable;
    }

    @Implementation
    protected void setABLinkLatency(double msLatency) {
        Engine.get().abLinkLatencyMs = msLatency;
    }

    @Implementation
    protected void changeAudioOutState(boolean pause) {
    }

    @Implementation
    protected void setOutputsNumber(int outputs) {
    }

    @Implementation
    protected boolean shutdown() {
        Engine.reset();
        return true;
    }

    @Implementation
    protected void setSyncMode(int syncMode) {
        Engine.get().syncBeats = syncMode;
    }

    @Implementation
    protected void startOfflineRendering(String path) {
    }

    @Implementation
    protected void stopOfflineRendering() {
    }

    @Implementation
    protected void useFastMixer(boolean useFastMixer) {
    }

    @Implementation
    protected void setDecoderOption(int decoderOption) {
    }

    @Implementation
    protected void setSamplerQuantize(int samplerQuantize) {
    }

    @Implementation
    protected void setSnapAndQuantize(boolean enable) {
    }

    @Implementation
    protected void setMasterLimiter(boolean enable) {
    }

    @Implementation
    protected boolean hasNeon() {
        return false;
    }

    @Implementation
    protected long getTotalMemoryUsedForCaching() {
        long bytes = 0;
        for (Engine.Deck d : Engine.get().decks) {
            if (d.track != null) {
                bytes += d.track.samples.length * 4L;
            }
        }
        return bytes;
    }

    @Implementation
    protected void setBufferSize(int bufferSize) {
    }

    @Implementation
    protected void setSampleRate(int sampleRate) {
        Engine.get().sampleRate = sampleRate;
    }
}
