/*
 * Receives the engine's "vu_meters" callback and hands each meter its levels. The data holds a
 * left and a right level per meter, in meter order: 0 master, 1 deck A, 2 deck B.
 */
package com.evlevan.crossdj;

import com.evlevan.crossdj.widgets.Vumeter;

public class VolumesListenerFactory {

    private final Vumeter[] vumeters = new Vumeter[3];

    public void setVumeter(int index, Vumeter vumeter) {
        vumeters[index] = vumeter;
    }

    /** Native callback, off the UI thread: Vumeter.updateSources may be called from any thread. */
    public void volumesListener(float[] data, int size) {
        for (int i = 0; i < vumeters.length && 2 * i + 1 < size; i++) {
            final Vumeter vumeter = vumeters[i];
            if (vumeter != null) {
                vumeter.updateSources(data[2 * i], data[2 * i + 1]);
            }
        }
    }
}
