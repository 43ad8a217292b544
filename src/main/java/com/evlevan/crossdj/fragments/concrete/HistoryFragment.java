/*
 * Shows recorded sessions from the app's history table, newest first, and lets the user manage
 * them. The loader queries all columns of the history URI with an optional name filter.
 * onLoadFinished feeds the cursor to the HistoryAdapter, toggles the empty view and sets a
 * session-count subtitle. A row tap opens a HistorySongsFragment for that session's tracks. The
 * row popup offers open, rename and delete, and the options menu offers a new session. Rename,
 * delete and new session each go through a dialog and then write through the ContentResolver or
 * SessionManager.
 */
package com.evlevan.crossdj.fragments.concrete;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;

import com.evlevan.common.adapters.RecyclerViewAdapter;
import com.evlevan.common.adapters.RecyclerViewCursorAdapter;
import com.evlevan.common.db.SessionManager;
import com.evlevan.crossdj.CrossMediaStore;
import com.evlevan.crossdj.R;
import com.evlevan.crossdj.adapters.HistoryAdapter;
import com.evlevan.crossdj.fragments.generic.AbstractSongsFragment;

import java.text.Normalizer;

public final class HistoryFragment extends AbstractSongsFragment<Cursor> {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This fragment adds its own options menu, while sort, analysis and automix options are
        // turned off. With sorting off, the sort preference and sort column hooks below return
        // null.
        setHasOptionsMenu(true);
        setHasSortOrderOptions(false);
        setHasAnalysisOptions(false);
        setHasAutomixOptions(false);

        mTitle = getString(R.string.history);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.history_action_menu, menu);

    }

    /**
     * Only the new-session item is handled here, and it returns true. Any other item returns false
     * without calling the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean skippedCrazy = false;
        final int itemId = item.getItemId();
        switch (itemId) {
            case R.id.history_new_session:
                displayNewSession();
                skippedCrazy = true;
                break;
        }
        return skippedCrazy;
    }

    @Override
    protected boolean isIntendedToDisplayAds() {
        return false;
    }

    @Override
    protected View createMainView(LayoutInflater inflater, ViewGroup parent) {
        return inflater.inflate(R.layout.songs_fragment, parent, false);
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        // The base setup runs first. The empty view is then cast to TextView and given the
        // sessions message.
        super.onViewCreated(rootView, savedInstanceState);

        ((TextView) mEmptyView).setText(R.string.no_previous_sessions_found);
    }

    @Override
    protected Uri getDefaultContentUri() {
        return CrossMediaStore.History.CONTENT_URI;
    }

    @Override
    protected String getSortOrientationPrefName() {
        return null;
    }

    @Override
    protected String getSortColumnIndexPrefName() {
        return null;
    }

    @Override
    protected SortColumnItem[] getSortColumns() {
        return null;
    }

    @Override
    protected int getDefaultSearchHintRes() {
        return R.string.search_for_sessions;
    }

    @Override
    protected RecyclerViewAdapter<?> onCreateRecyclerViewAdapter() {
        return new HistoryAdapter(getActivity(), null);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        String selection = null;
        String[] selectionArgs = null;
        // The name is matched both as typed and with accents stripped. NFD turns "Café" into
        // "Cafe" plus a combining mark, which the regex drops, so the args become "%Cafe%" and
        // "%Café%".
        if (!TextUtils.isEmpty(mFilterText)) {
            selection = "(name LIKE ? OR name LIKE ?)";

            final String normalizedFilterText = Normalizer.normalize(mFilterText, Normalizer.Form.NFD)
                    .replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
            selectionArgs = new String[]{'%' + normalizedFilterText + '%', '%' + mFilterText + '%'};
        }

        // A null projection returns every column, and the click and popup handlers read _ID and
        // name from it. "creation_time DESC" puts the newest session first.
        return new CursorLoader(getActivity(), mContentUri, null, selection, selectionArgs, "creation_time DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        super.onLoadFinished(loader, data);
        ((RecyclerViewCursorAdapter) mAdapter).changeCursor(data);

        // A null or zero-row cursor shows the empty view and clears the subtitle. Otherwise the
        // subtitle is the session-count plural. onActionBarTitleChanged is invoked after either
        // change.
        boolean isEmpty = data == null || data.getCount() <= 0;
        manageEmptyView(isEmpty);

        if (!isEmpty) {
            mSubtitle = getResources().getQuantityString(R.plurals.number_of_sessions, data.getCount(), data.getCount());
            onActionBarTitleChanged();
        } else {
            mSubtitle = "";
            onActionBarTitleChanged();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // A null adapter holds no cursor, so there is nothing to clear. Otherwise the adapter
        // switches to a null cursor.
        if (mAdapter == null) {
            return;
        }
        ((RecyclerViewCursorAdapter) mAdapter).changeCursor(null);
    }

    @Override
    protected void onPopulatePopupMenu(MenuInflater inflater, Menu menu, RecyclerView.ViewHolder vh, int adapterPosition) {
        super.onPopulatePopupMenu(inflater, menu, vh, adapterPosition);

        // Item ids 0, 1 and 2 are local to this popup and must match the cases in
        // onPopupMenuItemSelected.
        menu.add(0, 0, 0, R.string.open_this_session);
        menu.add(0, 1, 0, R.string.rename_this_session);
        menu.add(0, 2, 0, R.string.delete_this_session);
    }

    @Override
    protected boolean onPopupMenuItemSelected(MenuItem item, RecyclerView.ViewHolder vh, int adapterPosition) {

        RecyclerViewCursorAdapter adapter = (RecyclerViewCursorAdapter) mAdapter;
        Cursor cursor = adapter.getCursorAtAdapterPosition(adapterPosition);

        // The session id and name are read from the row up front, whichever action is chosen.
        long sessionId = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
        String sessionName = cursor.getString(cursor.getColumnIndex("name"));

        int id = item.getItemId();
        switch (id) {
            case 0:
                //open
                onRecyclerItemClick(vh, adapterPosition, vh.itemView);
                return true;
            case 1:
                // rename
                displayRenameSession(sessionId, sessionName);
                return true;
            case 2:
                //delete
                displayRemoveSession(sessionId, sessionName);
                return true;
        }
        // Ids not added by this fragment fall through to false.
        return false;
    }

    @Override
    protected void onRecyclerItemClick(RecyclerView.ViewHolder vh, int adapterPosition, View view) {
        // Here the superclass tap handler runs first. The session's tracks are addressed by the
        // HistoryTracks URI for the row id. The arguments follow the same parent keys, including
        // this fragment's saved state, and nothing is shown without a change-fragment listener.
        super.onRecyclerItemClick(vh, adapterPosition, view);

        RecyclerViewCursorAdapter adapter = (RecyclerViewCursorAdapter) getRecyclerViewAdapter();
        Cursor cursor = adapter.getCursorAtAdapterPosition(adapterPosition);

        String name = cursor.getString(cursor.getColumnIndex("name"));
        Uri uri = CrossMediaStore.HistoryTracks.getContentUri(cursor.getLong(cursor.getColumnIndex(BaseColumns._ID)));

        Bundle args = new Bundle();
        args.putString("titleName", name);
        args.putParcelable("content_uri", uri);
        args.putParcelable("parent_content_uri", mContentUri);
        args.putParcelable("parent_saved_state", getFragmentManager().saveFragmentInstanceState(this));
        args.putString("parent_class_name", HistoryFragment.class.getName());

        Fragment fragment = new HistorySongsFragment();
        fragment.setArguments(args);
        if (mChangeFragmentListener != null) {
            mChangeFragmentListener.onNeedToChangeFragment(this, fragment, null);
        }
    }

    /**
     * Writes the new name to the row whose _ID equals sessionId and reports whether at least one
     * row changed. For example, an id that no longer exists updates 0 rows and gives false.
     */
    private boolean internalRenameSession(long sessionId, String newName) {
        // Actually rename session to new name.
        ContentValues values = new ContentValues();
        values.put("name", newName);

        // Update metadata in DB.
        final int numUpdated = getActivity()
                .getContentResolver()
                .update(CrossMediaStore.History.CONTENT_URI, values, BaseColumns._ID + "=?", new String[]{String.valueOf(sessionId)});
        // Return success if one or more metadata have really been updated.
        return numUpdated > 0;
    }

    /**
     * Deletes the history row with this id. A missing id deletes nothing, and the returned count
     * is not checked.
     */
    private void internalRemoveSession(long sessionId) {
        getActivity().getContentResolver().delete(
                CrossMediaStore.History.CONTENT_URI,
                BaseColumns._ID + "=?",
                new String[]{String.valueOf(sessionId)});
    }

    /**
     * Asks for a name and starts a new recording session through SessionManager. An empty name
     * leaves the dialog open. Past that check, an exact name match shows the already-exists toast
     * and a null query cursor shows the creation-failed toast. In every case past the empty check,
     * the dialog is dismissed.
     */
    protected void displayNewSession() {

        final Dialog dialog = new Dialog(getActivity(), R.style.CrossDJDialogSpecial);
        dialog.setContentView(R.layout.dialog_with_edit_text);
        dialog.setTitle(R.string.create_new_session);

        final TextView playlistNameField = (TextView) dialog.findViewById(R.id.playlistNameField);
        Button buttonokCreatePlaylist = (Button) dialog.findViewById(R.id.buttonOkCreatePlaylist);

        buttonokCreatePlaylist.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                String userSetName = playlistNameField.getText().toString();
                if (userSetName == null || userSetName.isEmpty()) {
                    return;
                }

                Cursor cursor = getActivity().getContentResolver().query(
                        CrossMediaStore.History.CONTENT_URI,
                        new String[]{BaseColumns._ID},
                        "name = ?",
                        new String[]{userSetName},
                        null
                );
                // Check error.
                if (cursor == null) {
                    Toast.makeText(getActivity(), R.string.session_cannot_be_created, Toast.LENGTH_SHORT).show();
                    dialog.dismiss();
                    return;
                }

                if (cursor.getCount() <= 0) {
                    // No history set with this name, then allow its creation.
                    SessionManager sessionManager = SessionManager.getInstance(getActivity());

                    // New start for history recording.
                    boolean success = sessionManager.startNewSession(false, userSetName);
                    // startNewSession is called with false and the chosen name. Only a false
                    // result is reported, using the same creation-failed toast.
                    if (!success) {
                        Toast.makeText(getActivity(), R.string.session_cannot_be_created, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getActivity(), R.string.session_already_exist, Toast.LENGTH_SHORT).show();
                }

                // Don't forget to release the cursor.
                cursor.close();
                // Whatever result, dismiss the dialog window.
                dialog.dismiss();
            }
        });

        Button buttonCancelCreatePlaylist = (Button) dialog.findViewById(R.id.buttonCancelCreatePlaylist);
        buttonCancelCreatePlaylist.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Confirms before deleting. One listener serves both buttons: the positive button deletes and
     * dismisses, and every other button only dismisses. Touches outside the dialog do not cancel
     * it.
     */
    protected void displayRemoveSession(final long sessionId, String sessionName) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        internalRemoveSession(sessionId);
                        dialogInterface.dismiss();
                        break;
                    }
                    default:
                        dialogInterface.dismiss();
                }
            }
        };
        builder.setPositiveButton(R.string.ok, clickListener);
        builder.setNegativeButton(R.string.cancel, clickListener);
        builder.setMessage(getString(R.string.are_you_sure_you_want_to_delete_this_session, sessionName));
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Renames a session in a dialog prefilled with its current name. The warning builder is
     * prepared before the name checks, and an empty name keeps the dialog open without any
     * message.
     */
    protected void displayRenameSession(final long playlistId, String playlistName) {

        final Dialog dialog = new Dialog(getActivity(), R.style.CrossDJDialogSpecial);
        dialog.setContentView(R.layout.dialog_with_edit_text);
        dialog.setTitle(R.string.rename_session);

        final TextView playlistNameField = (TextView) dialog.findViewById(R.id.playlistNameField);
        playlistNameField.setText(playlistName);
        Button buttonokCreatePlaylist = (Button) dialog.findViewById(R.id.buttonOkCreatePlaylist);
        buttonokCreatePlaylist.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });

                String userSetName = playlistNameField.getText().toString();
                if (TextUtils.isEmpty(userSetName)) {
                    return;
                }

                // Check for session existence by name.
                Cursor cursor = getActivity()
                        .getContentResolver()
                        .query(CrossMediaStore.History.CONTENT_URI,
                                new String[]{BaseColumns._ID},
                                "name=?",
                                new String[]{userSetName},
                                null);
                // Check error.
                if (cursor != null) {
                    // Any row with that exact name counts, including this session itself. So
                    // submitting the unchanged name also shows the warning and leaves the rename
                    // dialog open for another try.
                    if (cursor.getCount() > 0) {
                        // A session already has the same name, then we must ask for new name.
                        cursor.close();
                        builder.setMessage(R.string.session_already_exist);
                        builder.show();
                        return;
                    }
                    cursor.close();
                }

                // If the query returned null, the duplicate check is skipped and the rename still
                // runs. The dialog closes after the update regardless of how many rows changed.
                internalRenameSession(playlistId, userSetName);
                dialog.dismiss();
            }
        });

        Button buttonCancelCreatePlaylist = (Button) dialog.findViewById(R.id.buttonCancelCreatePlaylist);
        buttonCancelCreatePlaylist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
