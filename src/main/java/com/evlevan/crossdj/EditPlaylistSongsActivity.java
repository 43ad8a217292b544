/*
 * The activity reads the two playlist URIs from its intent and shows the edit fragment on the
 * temporary one. When the user leaves, the static copy routine reads the copy's songs in play
 * order, replaces the original's songs with them, flags the original as modified and deletes the
 * copy's playlist row. The copy runs only when both URIs are present.
 */
package com.evlevan.crossdj;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.evlevan.crossdj.fragments.concrete.EditPlaylistSongsFragment;
import com.evlevan.crossdj.fragments.concrete.PlaylistsFragment;
import com.evlevan.crossdj.fragments.generic.AbstractSongsFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Edits a playlist's order on a temporary copy (EditPlaylistSongsFragment on "temp_playlist_uri");
 * on leaving, the copy's songs replace the original's ("original_playlist_uri") and the copy is deleted.
 */
public class EditPlaylistSongsActivity extends AppCompatActivity {

    private Uri mTempPlaylistUri;
    private Uri mOriginalPlaylistUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_host_activity);
        mTempPlaylistUri = getIntent().getParcelableExtra("temp_playlist_uri");
        mOriginalPlaylistUri = getIntent().getParcelableExtra("original_playlist_uri");
        // After recreation, the fragment manager restores the fragment, so it is added only on a
        // first start to avoid a second one.
        if (savedInstanceState == null) {
            Bundle args = new Bundle();
            args.putParcelable(AbstractSongsFragment.CONTENT_URI_KEY, mTempPlaylistUri);
            args.putString(PlaylistsFragment.PLAYLIST_NAME_KEY, getIntent().getStringExtra(PlaylistsFragment.PLAYLIST_NAME_KEY));
            EditPlaylistSongsFragment fragment = new EditPlaylistSongsFragment();
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commit();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // isFinishing limits the copy to a real exit, not a rotation or a move to the background.
        // Without both URIs nothing is written.
        if (isFinishing() && mTempPlaylistUri != null && mOriginalPlaylistUri != null) {
            copyTempPlaylistToOriginal(getContentResolver(), mTempPlaylistUri, mOriginalPlaylistUri);
        }
    }

    /**
     * The order of steps matters: all rows are read and the cursor closed before the original is
     * cleared. Then the rows are inserted and the flag set, and the copy is deleted last. A null
     * cursor returns before anything changes, so the temporary playlist stays.
     */
    static void copyTempPlaylistToOriginal(ContentResolver resolver, Uri tempPlaylistUri, Uri originalPlaylistUri) {
        Cursor cursor = resolver.query(tempPlaylistUri.buildUpon().appendQueryParameter("simple_query", "true").build(),
                new String[]{"ref_table", "ref_id", "play_order"}, null, null, "play_order");
        if (cursor == null) {
            return;
        }
        List<ContentValues> rows = new ArrayList<>();
        while (cursor.moveToNext()) {
            ContentValues values = new ContentValues();
            values.put("ref_table", cursor.getString(0));
            values.put("ref_id", cursor.getLong(1));
            values.put("play_order", cursor.getInt(2));
            rows.add(values);
        }
        cursor.close();

        // A null selection removes every song under the original playlist URI before the copied
        // rows go in.
        resolver.delete(originalPlaylistUri, null, null);
        resolver.bulkInsert(originalPlaylistUri, rows.toArray(new ContentValues[0]));
        ContentValues modified = new ContentValues();
        modified.put("isModified", 1);
        // The last path segment is taken as the original playlist's _id. Example: .../Playlists/12
        // gives "12".
        String[] originalId = {originalPlaylistUri.getLastPathSegment()};
        resolver.update(CrossMediaStore.Playlists.CONTENT_URI, modified, "_id = ?", originalId);
        resolver.delete(CrossMediaStore.Playlists.CONTENT_URI, "_id = ?", new String[]{tempPlaylistUri.getLastPathSegment()});
    }
}
