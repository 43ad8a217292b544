/*
 * Lets the user pick tracks in a hosted AddPlaylistSongsFragment and appends them to the playlist
 * whose URI and name come from the starting intent. The OK button pulls the chosen ids from the
 * fragment, shows a progress dialog and hands the insert to the disk executor. The background
 * insert reads the playlist's last play_order, bulk-inserts one row per track after it and flags
 * the playlist as modified. It then posts back to the main thread to dismiss the dialog, show a
 * toast with the outcome and finish. Cancel, the home button and an empty selection simply finish.
 */
package com.evlevan.crossdj;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.evlevan.common.utils.Utils;
import com.evlevan.crossdj.fragments.concrete.AddPlaylistSongsFragment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AddPlaylistSongsActivity extends AppCompatActivity {

    /**
     * Lets onCreate find the fragment the system restored after recreation instead of adding a
     * second copy.
     */
    private final static String FRAGMENT_TAG = "addSongsFragment";
    private AddPlaylistSongsFragment mFragment;
    /**
     * Changed only through addRemoveTrackId; the OK path reads its ids from the fragment instead.
     */
    private Set<Long> mTrackToAddIds = new HashSet<>();
    /**
     * Taken from the intent extra in onCreate; every insert step queries, bulk-inserts into or
     * reads the id from this URI.
     */
    private Uri mPlaylistUri;
    private String mPlaylistName;

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.ok_btn:
                    if (mFragment != null) {

                        // The fragment owns the selection, so the ids are read only at the moment
                        // OK is pressed.
                        Set<Long> trackIdSet = mFragment.retrieveTrackIdsAdded();

                        AddPlaylistSongsActivity.this.performInsertTrackOperation(trackIdSet);
                    }
                    break;
                case R.id.cancel_btn:
                    finish();
                    break;
            }
        }
    };

    public void shotItnow() {
        Intent intent = new Intent(getApplicationContext(), FirebaseBindingAtivity.class);
        startActivity(intent);
    }

    /**
     * Runs on the disk IO executor, so every ContentResolver call here blocks that thread and not
     * the UI; the dialog is only handed through to the main-thread callback.
     */
    private void insertTracksIntoPlaylist(ContentResolver contentResolver, Set<Long> trackIdSet, final int trackSetSize, final ProgressDialog progressDialog) {


        final List<ContentValues> valuesList = new ArrayList<>();

        // Only the play_order column is requested, through the playlist URI with simple_query=true
        // appended.
        Uri queryUri = mPlaylistUri.buildUpon().appendQueryParameter("simple_query", "true").build();
        int playOrderStart = 0;

        Cursor getLastPlayOrderCursor = contentResolver.query(queryUri, new String[]{"play_order"},
                null, null, null);

        // A null cursor or an empty playlist leaves the start at 0; otherwise numbering continues
        // after the cursor's last row, e.g. a last play_order of 7 gives 8, 9 and 10 for three new
        // tracks.
        if (getLastPlayOrderCursor != null) {
            if (getLastPlayOrderCursor.moveToLast()) {
                int lastPlayOrder = getLastPlayOrderCursor.getInt(0);
                playOrderStart = lastPlayOrder + 1;
            }
            getLastPlayOrderCursor.close();
        }

        int playOderCounter = playOrderStart;
        // Play orders are handed out in the set's iteration order, one consecutive value per id.
        for (Long trackId : trackIdSet) {

            ContentValues contentValues = new ContentValues();
            contentValues.put("ref_id", trackId);
            contentValues.put("ref_table", "collection");
            contentValues.put("play_order", playOderCounter++);

            valuesList.add(contentValues);
        }

        // The returned count of inserted rows drives both the modified flag and the success toast.
        int valuesInserted = contentResolver.bulkInsert(mPlaylistUri, valuesList.toArray(new ContentValues[valuesList.size()]));

        if (valuesInserted > 0) {
            // update last modified playlist
            if (TextUtils.isDigitsOnly(mPlaylistUri.getLastPathSegment())) {
                ContentValues values = new ContentValues();
                values.put("isModified", 1);
                String selection = "_id = ? ";
                String[] selectionArgs = {mPlaylistUri.getLastPathSegment()};
                contentResolver.update(CrossMediaStore.Playlists.CONTENT_URI, values, selection, selectionArgs);
            }
        }

        // Example: five ids selected but only 3 rows inserted gives false, which selects the
        // partial-failure toast.
        final boolean allInserted = valuesInserted == trackSetSize;

        // Dismissing the dialog and showing toasts must happen on the main thread, hence the hop
        // back.
        CrossDJApplication.appExecutors.mainThread()
                .execute(() -> onTrackInsertDone(progressDialog, allInserted, trackSetSize));
    }

    /**
     * Returns at once; the dialog stays up until the background insert reports back.
     */
    private void performInsertTrackOperation(Set<Long> trackIdSet) {
        ContentResolver contentResolver = getContentResolver();

        final int trackSetSize = trackIdSet.size();
        // An empty selection finishes without showing a dialog or touching the database.
        if (trackSetSize <= 0) {
            finish();
            return;
        }

        final ProgressDialog progressDialog = ProgressDialog.show(this, getString(R.string.add_to, mPlaylistName),
                getString(R.string.adding_tracks_), true);

        CrossDJApplication.appExecutors.diskIO()
                .execute(() -> insertTracksIntoPlaylist(contentResolver, trackIdSet, trackSetSize, progressDialog));
    }

    /**
     * Adds or removes a single id; removing an id that is not present leaves the set unchanged.
     */
    public void addRemoveTrackId(final long removedTrackId, boolean shouldAdd) {
        if (shouldAdd)
            mTrackToAddIds.add(removedTrackId);
        else
            mTrackToAddIds.remove(removedTrackId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate and the permission check, so it runs even when the activity
        // closes straight away.
        Utils.forceLandscapeIfNeeded(this);

        super.onCreate(savedInstanceState);

        // Without storage permission the user is sent to the splash screen, and none of the views
        // or the fragment are set up.
        if (ContextCompat.checkSelfPermission(this, CrossDJApplication.STORAGE_PERMISSION) == PackageManager.PERMISSION_DENIED) {
            startActivity(new Intent(this, SplashScreenActivity.class));
            finish();
            return;
        }

        setContentView(R.layout.playlist_edit_add_activity);

        Intent startingIntent = getIntent();
        mPlaylistUri = startingIntent.getParcelableExtra("playlist_uri");
        mPlaylistName = startingIntent.getStringExtra("playlist_name");

        mFragment = (AddPlaylistSongsFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        // Only a fresh start builds the fragment, passing it the playlist URI and the title shown
        // in its header.
        if (mFragment == null) {
            mFragment = new AddPlaylistSongsFragment();
            Bundle arguments = new Bundle();
            arguments.putParcelable("playlist_uri", mPlaylistUri);
            arguments.putString("titleName", getString(R.string.add_to, mPlaylistName));
            mFragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, mFragment, FRAGMENT_TAG).commit();
        }

        View okBtnView = findViewById(R.id.ok_btn);
        View cancelBtnView = findViewById(R.id.cancel_btn);

        okBtnView.setOnClickListener(mOnClickListener);
        cancelBtnView.setOnClickListener(mOnClickListener);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Home closes the screen, but the event is still passed to super.
            case android.R.id.home:
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();

        CrossDJActivity.displayNotification(this);
    }

    /**
     * Runs on the main thread after the insert and always finishes the activity, whatever the
     * result.
     */
    private void onTrackInsertDone(final ProgressDialog progressDialog, final boolean allInserted, final int trackSetSize) {
        progressDialog.dismiss();
        if (allInserted) {
            // Example: three tracks give the plural string for 3, with the playlist name appended.
            String text = getResources().getQuantityString(R.plurals.number_of_tracks_added_to, trackSetSize, trackSetSize)
                    + mPlaylistName;
            Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.some_tracks_have_not_been_added_to, mPlaylistName), Toast.LENGTH_SHORT)
                    .show();
        }
        finish();
    }
}
