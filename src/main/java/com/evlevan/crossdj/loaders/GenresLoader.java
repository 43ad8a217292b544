/*
 * Lets CursorLoader run the genres query, then copies into a MatrixCursor only the rows whose
 * external-volume Genres.Members URI returns at least one audio_id. Each genre costs one extra
 * query, all of them on the loader thread.
 */
package com.evlevan.crossdj.loaders;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.loader.content.CursorLoader;

/**
 * Loads the genres of a MediaStore genres URI, keeping only those that hold at least one track.
 */
public class GenresLoader extends CursorLoader {

    public GenresLoader(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        super(context, uri, projection, selection, selectionArgs, sortOrder);
    }

    @Override
    public Cursor loadInBackground() {
        Cursor genres = super.loadInBackground();
        if (genres == null) {
            return null;
        }
        // Keeps the source's column names, so callers read the copy by the same names.
        MatrixCursor result = new MatrixCursor(genres.getColumnNames());
        int idColumn = genres.getColumnIndexOrThrow(MediaStore.Audio.Genres._ID);
        while (genres.moveToNext()) {
            Cursor members = getContext().getContentResolver().query(
                    MediaStore.Audio.Genres.Members.getContentUri("external", genres.getLong(idColumn)),
                    new String[]{"audio_id"}, null, null, null);
            // A null members cursor counts as a genre with no tracks.
            boolean hasTracks = members != null && members.getCount() > 0;
            if (members != null) {
                members.close();
            }
            if (hasTracks) {
                Object[] row = new Object[genres.getColumnCount()];
                for (int i = 0; i < row.length; i++) {
                    // Values are copied as strings, and MatrixCursor parses them back when getLong
                    // or getInt is called.
                    row[i] = genres.getString(i);
                }
                result.addRow(row);
            }
        }
        // The source cursor is closed because only the copy is returned.
        genres.close();
        // Observers of the returned cursor are notified of changes to the genres URI.
        result.setNotificationUri(getContext().getContentResolver(), getUri());
        return result;
    }
}
