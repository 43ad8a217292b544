package com.evlevan.common.media;

import java.util.ArrayList;
import java.util.List;

/**
 * A recorded mix: for each track of it, in queue order, where that track starts in the mix.
 */
public class MixInfo {

    public static class PositionInfo {
        public double positionOffsetMs;

        public PositionInfo(double positionOffsetMs) {
            this.positionOffsetMs = positionOffsetMs;
        }
    }

    public final List<PositionInfo> positionInfos = new ArrayList<>();
}
