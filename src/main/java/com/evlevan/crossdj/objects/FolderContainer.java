/*
 * Collects folder and media entries in one ordered list and keeps separate tallies of each kind,
 * so that counts can be read without scanning the list.
 */
package com.evlevan.crossdj.objects;

import com.evlevan.common.media.MediaInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FolderContainer {

    /**
     * Folders and media files share this list in insertion order; getCount covers both kinds.
     */
    private List<FileDesc> mFiles = new ArrayList<>();
    private int mNumFolders = 0;
    private int mNumFiles = 0;

    public void addFolder(File file, int numFolders, int numFiles){
        final FileDesc folderDesc = new FileDesc(file);
        folderDesc.numFolders = numFolders;
        folderDesc.numFiles = numFiles;
        mFiles.add(folderDesc);
        mNumFolders++;
    }

    public void addMediaInfoFile(MediaInfo mediaInfo){
        // The File is built from the media's stored path, so the path, name and directory checks
        // reflect that path.
        final FileDesc mediaInfoDesc = new FileDesc(new File(mediaInfo.filePath));
        mediaInfoDesc.mediaInfo = mediaInfo;
        mFiles.add(mediaInfoDesc);
        mNumFiles++;
    }

    public int getCount(){
        return mFiles.size();
    }

    public FileDesc getFileDescAt(int index){
        // An index past the end returns null, while a negative index is left to the list's own
        // bounds check.
        if(index >= mFiles.size()){
            return null;
        }
        return mFiles.get(index);
    }

    public int getNumFiles(){
        return mNumFiles;
    }

    public int getNumFolders(){
        return mNumFolders;
    }

    public void updateCoverForAudioFile(long audioFileId, String coverPath) {
        for (FileDesc fileDesc : mFiles) {
            // Only the first entry with a matching media Id is updated; later duplicates keep
            // their artwork.
            if (fileDesc.mediaInfo != null && fileDesc.mediaInfo.Id == audioFileId) {
                fileDesc.mediaInfo.artworkPath = coverPath;
                return;
            }
        }
    }
}
