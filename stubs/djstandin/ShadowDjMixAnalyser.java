/*
 * Stand-in for the native audio engine (not the engine): Robolectric shadow of the analyser's
 * natives. Results are those of the last analysis that ended (see Track for how they are found).
 */
package djstandin;

import com.evlevan.common.djmix.api.DjMixAnalyser;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(DjMixAnalyser.class)
public class ShadowDjMixAnalyser extends ShadowDjMixListening {

    private int flags;

    @Implementation
    protected void analyseTrack(String filePath, String mixName) {
        Engine e = Engine.get();
        Track track = Track.load(filePath, 0, e.sampleRate);
        if (track == null) {
            e.listeners.fire("ANALYSER", "end", 0);
            return;
        }
        e.analysedBpm = track.bpm();
        e.analysedDownBeat = track.downBeat(e.analysedBpm);
        e.analysedKey = track.key();
        e.analysedPeaks = track.peaks();
        e.lastAnalysed = filePath;
        e.listeners.fire("ANALYSER", "position", 1.0);
        e.listeners.fire("ANALYSER", "end", 1);
    }

    @Implementation
    protected void cancelAnalysis(int typeAnalysis) {
        Engine.get().pendingAnalysis = null;
    }

    @Implementation
    protected float getAnalysedBpm() {
        return Engine.get().analysedBpm;
    }

    @Implementation
    protected double getAnalysedDownBeat() {
        return Engine.get().analysedDownBeat;
    }

    @Implementation
    protected String getAnalysedKey() {
        return Engine.get().analysedKey;
    }

    @Implementation
    protected byte[] getAnalysedPeakArray(int zeroIsVisualPeak) {
        return Engine.get().analysedPeaks;
    }

    @Implementation
    protected double[] getAnalysedTransitionAreas() {
        return new double[0];
    }

    @Implementation
    protected void removeAnalysis(String trackPath) {
        Engine e = Engine.get();
        if (trackPath != null && trackPath.equals(e.lastAnalysed)) {
            e.lastAnalysed = null;
        }
    }

    @Implementation
    protected void setAnalysisFlags(int flags, int b, boolean hasTwoPlayers) {
        this.flags = flags;
    }
}
