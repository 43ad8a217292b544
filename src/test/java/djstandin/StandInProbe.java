package djstandin;

/** Test-only view of what the engine stand-in was told and the engine api does not report back. */
public final class StandInProbe {
    private StandInProbe() {
    }

    public static boolean keyLock(int deck) {
        return Engine.get().decks[deck].keyLock;
    }

    public static double bend(int deck) {
        return Engine.get().decks[deck].bend;
    }

    /** A deck's FX unit: selected FX, on (1) or off (0), pad x, pad y. */
    public static float[] fx(int deck) {
        Engine e = Engine.get();
        return new float[]{e.selectedFx[deck], e.fxEnabled[deck] ? 1 : 0, e.fxXY[deck][0], e.fxXY[deck][1]};
    }

    /** The name of the file a deck or sampler slot holds, or null. */
    public static String loaded(int slot) {
        Track track = Engine.get().decks[slot].track;
        return track == null ? null : new java.io.File(track.path).getName();
    }

    public static int syncBeats() {
        return Engine.get().syncBeats;
    }

    public static double pitch(int deck) {
        return Engine.get().decks[deck].pitchRatio;
    }

    /** Tempo link on (1) or off (0), and its latency in ms. */
    public static double[] link() {
        return new double[]{Engine.get().abLink ? 1 : 0, Engine.get().abLinkLatencyMs};
    }
}
