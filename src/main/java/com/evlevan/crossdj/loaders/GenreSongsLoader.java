/*
 * Loads a genre's tracks from the collection with two queries on the loader thread. It reads every
 * audio_id from the genre's members URI, builds a track_id IN (...) clause from them, ANDs that
 * with the caller's selection and lets CursorLoader query the collection. The clause is rebuilt on
 * each load and kept for getFinalWhereClause.
 */
package com.evlevan.crossdj.loaders;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.text.TextUtils;

import androidx.loader.content.CursorLoader;

import com.evlevan.crossdj.CrossMediaStore;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads the collection rows of a genre: the genre's members (MediaStore Genres.Members URI) are
 * matched to the collection by track_id. getFinalWhereClause gives the selection used.
 */
public class GenreSongsLoader extends CursorLoader {

    private final Uri mGenreMembersUri;
    private String mFinalWhereClause;
    private final String mBaseSelection;

    public GenreSongsLoader(Context context, Uri genreMembersUri, String[] projection, String selection,
                            String[] selectionArgs, String sortOrder) {
        super(context, CrossMediaStore.Collection.CONTENT_URI, projection, selection, selectionArgs, sortOrder);
        mGenreMembersUri = genreMembersUri;
        // The caller's selection is kept apart so that each load combines it with a fresh clause
        // rather than with the previous load's combined selection.
        mBaseSelection = selection;
    }

    @Override
    public Cursor loadInBackground() {
        List<String> audioIds = new ArrayList<>();
        Cursor members = getContext().getContentResolver().query(mGenreMembersUri, new String[]{"audio_id"}, null, null, null);
        if (members != null) {
            while (members.moveToNext()) {
                audioIds.add(String.valueOf(members.getLong(0)));
            }
            members.close();
        }
        // the ids come from MediaStore as numbers
        mFinalWhereClause = "track_id IN (" + TextUtils.join(",", audioIds) + ")";
        // concatenateWhere joins the two in parentheses with AND, so "rating>3" becomes
        // "(rating>3) AND (track_id IN (12,40))". A null base leaves only the IN clause.
        setSelection(DatabaseUtils.concatenateWhere(mBaseSelection, mFinalWhereClause));
        return super.loadInBackground();
    }

    /**
     * Returns null until the first load has built the clause.
     */
    public String getFinalWhereClause() {
        return mFinalWhereClause;
    }
}
