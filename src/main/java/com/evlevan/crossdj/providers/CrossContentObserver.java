/* Notes a change of the device's music (MediaStore) so that the main screen resyncs the library on resume. */
package com.evlevan.crossdj.providers;

import android.database.ContentObserver;
import android.os.Handler;

public class CrossContentObserver extends ContentObserver {

    private boolean changed;

    public CrossContentObserver(Handler handler) {
        super(handler);
    }

    @Override
    public void onChange(boolean selfChange) {
        changed = true;
    }

    /** True once after a change. */
    public boolean shouldResync() {
        final boolean resync = changed;
        changed = false;
        return resync;
    }
}
