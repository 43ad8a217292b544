/*
 * Turns a dialog's click into a call back to FileExplorerFragment, carrying the media and the
 * playlist ids given when the dialog was built.
 */
package com.evlevan.crossdj.fragments.concrete;

import android.content.DialogInterface;

import com.evlevan.common.media.MediaInfo;

import java.util.List;

/** The playlist dialog of the folder explorer: the chosen row goes back to the fragment. */
final class PlaylistChoiceListener implements DialogInterface.OnClickListener {

    private final FileExplorerFragment fragment;
    private final MediaInfo mediaInfo;
    private final List<Long> playlistsId;

    PlaylistChoiceListener(FileExplorerFragment fragment, MediaInfo mediaInfo, List<Long> playlistsId) {
        this.fragment = fragment;
        this.mediaInfo = mediaInfo;
        this.playlistsId = playlistsId;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The dialog and the clicked index are passed along unchanged; mapping which to an id in
        // playlistsId is left to onPlaylistChosen.
        fragment.onPlaylistChosen(mediaInfo, playlistsId, dialog, which);
    }
}
