/*
 * Wraps a File for a browsing list, with room for folder and file counts and, for audio entries,
 * the matching MediaInfo.
 */
package com.evlevan.crossdj.objects;

import com.evlevan.common.media.MediaInfo;

import java.io.File;

public class FileDesc {

    private final File mFile;
    /**
     * numFolders and numFiles are set by FolderContainer only for folder entries; mediaInfo is set
     * only for media entries.
     */
    public int numFolders;
    public int numFiles;
    public MediaInfo mediaInfo;

    public FileDesc (File file){
        mFile = file;
    }

    public String getAbsolutePath(){
        return mFile.getAbsolutePath();
    }

    public String getFileName(){
        return mFile.getName();
    }

    public boolean isDirectory(){
        return  mFile.isDirectory();
    }

}
