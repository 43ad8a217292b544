/*
 * Converts between a mix length in milliseconds and a beat count at a given tempo.
 */
package com.evlevan.common.utils;

public final class BeatUtils {

	private final static int[] availableBeats = {4, 8, 16, 32, 64};

	public static double convertMixLengthBeatsIntoMs(float bpm, int beats) {
		if (beats < 0 || bpm <= 0) {
			return -1;
		}

		// At 120 BPM, 16 beats give 16 * 60000 / 120 = 8000 ms, plus 1, so 8001 ms.
		return (beats * 1000.0 * 60.0 / bpm) + 1;
	}

	public static int convertMixLengthIntoBeats(float bpm, double lengthMs) {
		if (bpm <= 0) {
			return 0;
		}
		final int lenght = availableBeats.length;
		// The count is floored, then snapped down to an allowed value. For example, 128 BPM over
		// 10000 ms gives 21 beats, which returns 16. A count under 4 returns 4, and one over 64
		// returns 64.
		int beats = (int) (bpm * lengthMs / 60000.0);
		if (beats < availableBeats[0]) {
			return availableBeats[0];
		}
		if (beats > availableBeats[lenght - 1]) {
			return availableBeats[lenght - 1];
		}
		for (int i = 0; i < lenght - 1; i++) {
			if (beats >= availableBeats[i] && beats < availableBeats[i + 1]) {
				return availableBeats[i];
			}
		}
		return 0;
	}

}
