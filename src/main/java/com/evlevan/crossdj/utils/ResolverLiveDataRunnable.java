/*
 * Runnable that captures a source id, a content resolver and a MutableLiveData holder, and when
 * run passes all three, in that order, to CrossUtils.removePlaylistInBackground.
 */
package com.evlevan.crossdj.utils;

import android.content.ContentResolver;

import androidx.lifecycle.MutableLiveData;

public final class ResolverLiveDataRunnable implements Runnable {
    public final long sourceId;
    public final ContentResolver resolver;
    public final MutableLiveData liveData;

    public ResolverLiveDataRunnable(long sourceId, ContentResolver resolver, MutableLiveData liveData) {
        this.sourceId = sourceId;
        this.resolver = resolver;
        this.liveData = liveData;
    }

    @Override final public void run() {
        CrossUtils.removePlaylistInBackground(this.sourceId, this.resolver, this.liveData);
    }
}
