/*
 * Builds a FolderContainer for one folder on the loader's background thread. It first lists the
 * folder's visible subfolders, sorted by name and filtered by name, and counts each one's audio
 * files and subfolders with SoundtrackFilter. It then asks the collection provider for the rows
 * under that folder and turns each one into a MediaInfo. The result is cached in mData, so a
 * restarted loader hands it back at once and reloads only after a content change or when nothing
 * is cached.
 */
package com.evlevan.crossdj.loaders;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.loader.content.AsyncTaskLoader;

import com.evlevan.common.media.MediaInfo;
import com.evlevan.common.objects.LocalQueryMediaInfo;
import com.evlevan.crossdj.CrossMediaStore;
import com.evlevan.crossdj.objects.FolderContainer;
import com.evlevan.crossdj.providers.CrossContentProvider;
import com.evlevan.crossdj.utils.CollectionUtils;
import com.evlevan.crossdj.utils.CrossUtils;
import com.evlevan.crossdj.utils.KeyUtils;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

/**
 * Loads a folder (the content URI is its path): its subfolders, each with its number of subfolders
 * and audio files, then its audio files as the collection knows them, in the given sort order.
 */
public class FileLoader extends AsyncTaskLoader<FolderContainer> {

    private final Uri mFolderUri;
    private final String mFilterText;
    private final String mColumnSort;
    /**
     * The last result passed to deliverResult. It is kept across stop and start and cleared only
     * by onReset.
     */
    private FolderContainer mData;

    /** columnSort carries its direction (FileExplorerFragment.getColumnSort); ascendant is already in it. */
    public FileLoader(Context context, Uri folderUri, String filterText, String columnSort, boolean ascendant) {
        super(context);
        mFolderUri = folderUri;
        mFilterText = filterText;
        mColumnSort = columnSort;
    }

    @Override
    public FolderContainer loadInBackground() {
        FolderContainer container = new FolderContainer();
        // A null URI gives an empty container instead of failing.
        if (mFolderUri == null) {
            return container;
        }
        // The URI's whole string is used as the folder path, with no scheme stripped.
        File folder = new File(mFolderUri.toString());
        SoundtrackFilter filter = new SoundtrackFilter();

        // listFiles returns null when the folder cannot be listed, which is why the null check
        // follows.
        File[] subFolders = folder.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.isDirectory() && !file.isHidden();
            }
        });
        if (subFolders != null) {
            Arrays.sort(subFolders, new Comparator<File>() {
                @Override
                public int compare(File a, File b) {
                    // Case-insensitive order: "beats", "Drums" and "house" sort in that order.
                    return a.getName().compareToIgnoreCase(b.getName());
                }
            });
            for (File subFolder : subFolders) {
                // The filter is a case-insensitive substring test on the folder name only.
                // Locale.ROOT keeps the lowercasing independent of the device language, so a
                // filter of "Mix" keeps "Old mixes".
                if (!TextUtils.isEmpty(mFilterText)
                        && !subFolder.getName().toLowerCase(Locale.ROOT).contains(mFilterText.toLowerCase(Locale.ROOT))) {
                    continue;
                }
                int numFolders = 0;
                int numFiles = 0;
                // Counts go one level deep. Hidden entries are skipped, directories count as
                // folders, and anything else that passes has an audio extension, so a "cover.jpg"
                // is not counted.
                File[] children = subFolder.listFiles(filter);
                if (children != null) {
                    for (File child : children) {
                        if (child.isDirectory()) {
                            numFolders++;
                        } else {
                            numFiles++;
                        }
                    }
                }
                container.addFolder(subFolder, numFolders, numFiles);
            }
        }

        LocalQueryMediaInfo query = new LocalQueryMediaInfo();
        // CollectionUtils fills the query object's selection string and arguments, which are
        // passed unchanged to the provider.
        CollectionUtils.generateFilterForDataPath(query, folder, mFilterText);
        // An empty sort becomes null, so the provider applies its own default order.
        String sortOrder = TextUtils.isEmpty(mColumnSort) ? null : mColumnSort;
        Cursor cursor = getContext().getContentResolver().query(CrossMediaStore.Collection.CONTENT_URI,
                CrossContentProvider.defaultSongColumns, query.selectionAndFilterStr, query.selectionAndFilterArgs, sortOrder);
        if (cursor != null) {
            // The preference is read once per load rather than once per row, and it is true when
            // never set.
            boolean coverFromAndroid = PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("cover_from_android", true);
            while (cursor.moveToNext()) {
                container.addMediaInfoFile(mediaInfoFromCursor(cursor, coverFromAndroid));
            }
            cursor.close();
        }
        return container;
    }

    /**
     * Every column read here must be in the query's projection. cover_art is looked up with
     * getColumnIndexOrThrow, so if it is absent an IllegalArgumentException is thrown.
     */
    private static MediaInfo mediaInfoFromCursor(Cursor cursor, boolean coverFromAndroid) {
        MediaInfo mediaInfo = new MediaInfo();
        mediaInfo.Id = cursor.getLong(cursor.getColumnIndex("_id"));
        mediaInfo.mvUniqueId = cursor.getString(cursor.getColumnIndex("track_id"));
        mediaInfo.title = cursor.getString(cursor.getColumnIndex("title"));
        mediaInfo.album = cursor.getString(cursor.getColumnIndex("album"));
        mediaInfo.albumId = cursor.getLong(cursor.getColumnIndex("album_id"));
        mediaInfo.artist = cursor.getString(cursor.getColumnIndex("artist"));
        mediaInfo.Bpm = cursor.getLong(cursor.getColumnIndex("bpm"));
        // A negative harmonic_key leaves Key unset. Values of 0 and up are mapped through
        // KeyUtils.getKeyFromIndex.
        int key = cursor.getInt(cursor.getColumnIndex("harmonic_key"));
        if (key >= 0) {
            mediaInfo.Key = KeyUtils.getKeyFromIndex(key);
        }
        mediaInfo.filePath = cursor.getString(cursor.getColumnIndex("_data"));
        mediaInfo.durationMs = cursor.getDouble(cursor.getColumnIndex("duration"));
        mediaInfo.sourceType = MediaInfo.srcType_Local;
        mediaInfo.artworkPath = CrossUtils.computeArtworkUriFromCoverArt(
                cursor.getString(cursor.getColumnIndexOrThrow("cover_art")), coverFromAndroid);
        return mediaInfo;
    }

    @Override
    public void deliverResult(FolderContainer data) {
        // The result is cached even while the loader is stopped, so onStartLoading can deliver it
        // later.
        mData = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onStartLoading() {
        if (mData != null) {
            deliverResult(mData);
        }
        // takeContentChanged also clears the change flag, so a single change causes a single
        // reload.
        if (takeContentChanged() || mData == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        // This cancels any pending or running load, but mData stays, so the next start redelivers
        // it.
        cancelLoad();
    }

    @Override
    protected void onReset() {
        // Stopping first and then dropping the cache makes the next start load from scratch.
        onStopLoading();
        mData = null;
    }

    /** Accepts folders and audio files (by extension). */
    public static class SoundtrackFilter implements FileFilter {

        /**
         * Extensions are matched with endsWith against the lowercased name, so "A.MP3" matches but
         * "a.mp3.txt" does not.
         */
        private static final String[] AUDIO_EXTENSIONS = {
                ".mp3", ".wav", ".ogg", ".m4a", ".aac", ".flac", ".wma", ".aif", ".aiff", ".mp4", ".3gp", ".opus"};

        @Override
        public boolean accept(File file) {
            // Hidden is checked first, so hidden folders are rejected as well.
            if (file.isHidden()) {
                return false;
            }
            if (file.isDirectory()) {
                return true;
            }
            String name = file.getName().toLowerCase(Locale.ROOT);
            for (String extension : AUDIO_EXTENSIONS) {
                if (name.endsWith(extension)) {
                    return true;
                }
            }
            return false;
        }
    }
}
