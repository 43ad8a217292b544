/*
 * Loads one page of remote media entries for a service, path and search query on a background
 * thread and returns them as RemoteMediaDesc objects. loadInBackground registers this loader as a
 * REMOTE_ITEM listener on the session's remote media, runs a query tagged with this loader's
 * hashCode, then unregisters. Each item callback reaches remoteMediaItemReceived, which reads the
 * current query result properties and appends one descriptor to the list. The list is kept across
 * loads on the same instance for offsets from 1 to TRACK_LIMIT minus 1, so those pages add to it.
 */
package com.evlevan.common.loaders;

import android.content.Context;
import android.net.Uri;

import androidx.loader.content.AsyncTaskLoader;

import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.djmix.api.DjMixRemoteMedia;
import com.evlevan.common.objects.RemoteMediaDesc;
import com.evlevan.common.utils.Connectivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RemoteMediaLoader extends AsyncTaskLoader<List<RemoteMediaDesc>> {

    /**
     * Page size passed to each query, and also the offset at or above which a load starts a new
     * list instead of appending.
     */
    public static final int TRACK_LIMIT = 100;
    /**
     * Written by remoteMediaItemReceived and returned from loadInBackground; loads that reset it
     * assign a new list rather than clearing this one, so a list already delivered is left as it
     * was.
     */
    private List<RemoteMediaDesc> mRemoteMediaDescList = new ArrayList<>();

    int mIndexOffset;
    boolean mShouldLoadForwardItems;
    final DjMixRemoteMedia.RemoteServices mService;
    String mPath;
    String mSearchQuery;

    /**
     * Stores uri.toString() as the query path and otherwise matches the path-based constructor; a
     * null uri throws NullPointerException here.
     */
    public RemoteMediaLoader(Context context, DjMixRemoteMedia.RemoteServices service, Uri uri, String searchQuery, int indexOffset, boolean shouldReplaceList) {
        super(context);
        mService = service;
        mIndexOffset = indexOffset;
        mShouldLoadForwardItems = shouldReplaceList;
        mPath = uri.toString();
        mSearchQuery = searchQuery;
    }

    public RemoteMediaLoader(Context context, DjMixRemoteMedia.RemoteServices service, String path, String searchQuery, int indexOffset, boolean shouldReplaceList) {
        super(context);
        mService = service;
        mIndexOffset = indexOffset;
        mShouldLoadForwardItems = shouldReplaceList;
        mPath = path;
        mSearchQuery = searchQuery;
    }

    /**
     * The string passed to registerListener names this method, so the two have to stay in step;
     * callbacks tagged with another loader's hashCode are ignored, so results from concurrent
     * loaders do not mix.
     */
    private void remoteMediaItemReceived(int loaderHash) {
        if (loaderHash != hashCode())
            return;

        DjMixRemoteMedia remoteMedia = MixSession.getInstance().remoteMedia();
        final String name, downloadID, trackUniqueID, fullPath;
        final boolean mightContainSubItems, mightContainSubFolders;

        name = remoteMedia.getQueryResultProperty("name");
        downloadID = remoteMedia.getQueryResultProperty("downloadID");
        trackUniqueID = remoteMedia.getQueryResultProperty("trackUniqueID");
        fullPath = remoteMedia.getQueryResultProperty("fullpath");
        // Both flags become false for any value other than a case-insensitive "true", including
        // null.
        mightContainSubItems = Boolean.parseBoolean(remoteMedia.getQueryResultProperty("mightContainSubItems"));
        mightContainSubFolders = Boolean.parseBoolean(remoteMedia.getQueryResultProperty("mightContainSubFolders"));

        Map<String, String> mapProperties = new HashMap<>();

        // Service-specific extras go into the property map; services other than RDIO and
        // SOUNDCLOUD get an empty map.
        switch (mService) {
            case RDIO:
                mapProperties.put("artist", remoteMedia.getQueryResultProperty("artist"));
                mapProperties.put("title", remoteMedia.getQueryResultProperty("title"));
                mapProperties.put("album", remoteMedia.getQueryResultProperty("album"));
                mapProperties.put("albumID", remoteMedia.getQueryResultProperty("albumID"));
                mapProperties.put("duration", remoteMedia.getQueryResultProperty("duration"));
                mapProperties.put("permalink", remoteMedia.getQueryResultProperty("permalink"));
                mapProperties.put("artworkUrl", remoteMedia.getQueryResultProperty("artworkUrl"));
                mapProperties.put("artworkUrl-big", remoteMedia.getQueryResultProperty("artworkUrl-big"));
                mapProperties.put("content_description", remoteMedia.getQueryResultProperty("content_description"));
                break;

            case SOUNDCLOUD:
                mapProperties.put("artist", MixSession.getDjMixInstance().remoteMedia().getQueryResultProperty("artist"));
                mapProperties.put("title", MixSession.getDjMixInstance().remoteMedia().getQueryResultProperty("title"));
                mapProperties.put("duration", MixSession.getDjMixInstance().remoteMedia().getQueryResultProperty("duration"));
                mapProperties.put("bpm", MixSession.getDjMixInstance().remoteMedia().getQueryResultProperty("bpm"));
                mapProperties.put("key", MixSession.getDjMixInstance().remoteMedia().getQueryResultProperty("key"));
                mapProperties.put("genre", MixSession.getDjMixInstance().remoteMedia().getQueryResultProperty("genre"));
                mapProperties.put("id", MixSession.getDjMixInstance().remoteMedia().getQueryResultProperty("id"));
                mapProperties.put("permalink", MixSession.getDjMixInstance().remoteMedia().getQueryResultProperty("permalink"));
                mapProperties.put("artworkUrl", MixSession.getDjMixInstance().remoteMedia().getQueryResultProperty("artworkUrl"));
                mapProperties.put("year", MixSession.getDjMixInstance().remoteMedia().getQueryResultProperty("year"));
                mapProperties.put("label", MixSession.getDjMixInstance().remoteMedia().getQueryResultProperty("label"));
                mapProperties.put("dateCreated", MixSession.getDjMixInstance().remoteMedia().getQueryResultProperty("dateCreated"));
                break;
        }

        RemoteMediaDesc remoteMediaDesc = new RemoteMediaDesc(name, downloadID, trackUniqueID, fullPath, mightContainSubItems, mightContainSubFolders, mapProperties);
        mRemoteMediaDescList.add(remoteMediaDesc);
    }


    public int getIndexOffset() {
        return mIndexOffset;
    }

    @Override
    public List<RemoteMediaDesc> loadInBackground() {
        // Offset 0, or any offset of TRACK_LIMIT or more, starts a new list; offsets 1 to 99
        // append to the list left by this instance's previous load, so offset 50 adds its results
        // after the entries already there.
        if (mIndexOffset == 0 || mIndexOffset >= TRACK_LIMIT)
            mRemoteMediaDescList = new ArrayList<>();
        // Without connectivity, or without a session, no query is made and the list is returned as
        // it stands.
        if (Connectivity.isConnected(getContext())) {
            if (MixSession.getInstance() == null)
                return mRemoteMediaDescList;
            // The listener is added before the query and removed right after it, so only items
            // delivered between these calls reach the list; hashCode() tags the query so
            // remoteMediaItemReceived can match it.
            MixSession.getInstance().remoteMedia().registerListener(DjMixRemoteMedia.ListenableParam.REMOTE_ITEM, "remoteMediaItemReceived", this);
            MixSession.getInstance().remoteMedia().query(mService, mPath, mSearchQuery, TRACK_LIMIT, mIndexOffset, hashCode());
            MixSession.getInstance().remoteMedia().unRegisterListener(this);
        }
        return mRemoteMediaDescList;
    }

    @Override
    protected void onStartLoading() {
        // Every start runs a new background load, and no cached result is delivered first.
        forceLoad();
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }
}
