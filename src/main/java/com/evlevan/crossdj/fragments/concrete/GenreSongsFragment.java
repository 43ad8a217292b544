/*
 * Lists the songs of one genre through GenreSongsLoader over mContentUri, sorted by the chosen
 * column and direction. After each load it keeps the loader's final where clause. When the sort
 * column index is 3 or 5, automix queries use that clause against the collection table instead of
 * the genre uri. Playlist parameters use the GENRE type when the query still targets the genre
 * uri, and pass the whole query as LOCAL_QUERY otherwise.
 */
package com.evlevan.crossdj.fragments.concrete;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.loader.content.Loader;

import com.evlevan.common.db.PlaylistManager;
import com.evlevan.common.objects.LocalQueryMediaInfo;
import com.evlevan.crossdj.CrossMediaStore;
import com.evlevan.crossdj.loaders.GenreSongsLoader;

public class GenreSongsFragment extends SongsFragment {

    /**
     * Null until the first load finishes, so an automix query built before then has no selection.
     */
    private String mTrackSelectionStr;


    @Override
    protected LocalQueryMediaInfo computeAnalysisQuery() {
        // Reads the genre uri directly, with no filter or sort.
        LocalQueryMediaInfo localQueryMediaInfo = new LocalQueryMediaInfo();
        localQueryMediaInfo.contentMediaUri = mContentUri;
        String[] columnToGet = new String[]{"audio_id",
                MediaStore.Audio.Media.DATA, "title",
                "duration"};
        localQueryMediaInfo.columnNames = columnToGet;

        return localQueryMediaInfo;
    }

    @Override
    protected LocalQueryMediaInfo computeAutomixQueryInfo() {
        LocalQueryMediaInfo localQueryMediaInfo = new LocalQueryMediaInfo();
        // Only indexes 3 and 5 switch to the collection table; every other index keeps the genre
        // uri.
        if (mSortColumnIndex == 3 || mSortColumnIndex == 5) {
            localQueryMediaInfo.contentMediaUri = CrossMediaStore.Collection.CONTENT_URI;
            localQueryMediaInfo.selectionAndFilterStr = mTrackSelectionStr;
        } else {
            localQueryMediaInfo.contentMediaUri = mContentUri;
        }
        computeColumnSortToLocalQuery(localQueryMediaInfo);
        return localQueryMediaInfo;
    }

    @Override
    protected PlaylistManager.AddPlaylistParameter getCurrentPlaylistParameter() {
        LocalQueryMediaInfo localQueryMediaInfo = computeAutomixQueryInfo();
        PlaylistManager.AddPlaylistParameter addPlaylistParameter = new PlaylistManager.AddPlaylistParameter();
        // The choice rests on whether the query uri contains the genre uri string, which holds for
        // the non-collection branch of computeAutomixQueryInfo.
        if (localQueryMediaInfo.contentMediaUri.toString().contains(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI.toString())) {
            addPlaylistParameter.path = localQueryMediaInfo.contentMediaUri.toString();
            addPlaylistParameter.addType = PlaylistManager.AddTypes.GENRE;
            addPlaylistParameter.optionalOrder = localQueryMediaInfo.sortOrder;
        } else {
            addPlaylistParameter.addType = PlaylistManager.AddTypes.LOCAL_QUERY;
            addPlaylistParameter.localQueryMediaInfo = localQueryMediaInfo;
        }
        return addPlaylistParameter;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String selection = null;
        String[] selArgs = null;

        String columnSort = "title";
        if (mSortColumns != null && mSortColumnIndex < mSortColumns.length) {
            columnSort = mSortColumns[mSortColumnIndex].columnDBName;
        }
        // Direction is added with surrounding spaces, for example "title ASC ".
        columnSort += (mAscendantOrder ? " ASC " : " DESC ");


        return new GenreSongsLoader(getActivity(), mContentUri, null, selection, selArgs, columnSort);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        super.onLoadFinished(loader, data);
        // Read after super on each load, so automix queries use the where clause of the latest
        // load.
        mTrackSelectionStr = ((GenreSongsLoader) loader).getFinalWhereClause();
    }
}
