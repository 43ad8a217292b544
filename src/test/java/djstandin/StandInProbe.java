package djstandin;

/** Test-only view of what the engine stand-in was told and the engine api does not report back. */
public final class StandInProbe {
    private StandInProbe() {
    }

    public static boolean keyLock(int deck) {
        return Engine.get().decks[deck].keyLock;
    }

    public static int syncBeats() {
        return Engine.get().syncBeats;
    }

    public static double pitch(int deck) {
        return Engine.get().decks[deck].pitchRatio;
    }
}
