package com.evlevan.common.objects;

import java.util.Map;

/**
 * One item of a remote media service's listing (a track or a folder), as RemoteMediaLoader reads
 * it from the engine: its name, download id, unique id, full path, whether it may hold sub-items
 * or sub-folders, and the service's other properties by name.
 */
public class RemoteMediaDesc {

    private final String mName;
    private final String mDownloadID;
    private final String mTrackUniqueID;
    private final String mFullpath;
    private final boolean mMightContainSubItems;
    private final boolean mMightContainSubFolders;
    private final Map<String, String> mProperties;

    public RemoteMediaDesc(String name, String downloadID, String trackUniqueID, String fullpath,
                           boolean mightContainSubItems, boolean mightContainSubFolders,
                           Map<String, String> properties) {
        mName = name;
        mDownloadID = downloadID;
        mTrackUniqueID = trackUniqueID;
        mFullpath = fullpath;
        mMightContainSubItems = mightContainSubItems;
        mMightContainSubFolders = mightContainSubFolders;
        mProperties = properties;
    }

    public String getName() {
        return mName;
    }

    public String getDownloadID() {
        return mDownloadID;
    }

    public String getTrackUniqueID() {
        return mTrackUniqueID;
    }

    public String getFullpath() {
        return mFullpath;
    }

    public boolean mightContainSubItems() {
        return mMightContainSubItems;
    }

    public boolean mightContainSubFolders() {
        return mMightContainSubFolders;
    }

    public String getProperty(String name) {
        return mProperties == null ? null : mProperties.get(name);
    }
}
