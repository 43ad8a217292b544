/*
 * Shows the contents of a folder container as one recycler list that mixes folder rows and
 * audio-file rows. Each row's view type comes from whether the file entry at that position is a
 * directory. Binding turns the adapter position into a content index and then fills either folder
 * counts or song tags. For a song with no artwork path, and only while tag retrieval is allowed,
 * an async retriever task is started per holder with this adapter as a weak listener. The cover
 * path it finds is written back into the container through onMediaMetaDataRetrieved, and
 * changeData swaps the whole container and redraws the list.
 */
package com.evlevan.crossdj.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.evlevan.common.adapters.RecyclerViewAdapter;
import com.evlevan.common.adapters.holders.ClickableViewHolder;
import com.evlevan.common.media.MediaInfo;
import com.evlevan.common.utils.Utils;
import com.evlevan.crossdj.R;
import com.evlevan.crossdj.adapters.holders.ItemViewHolder;
import com.evlevan.crossdj.adapters.holders.SongViewHolder;
import com.evlevan.crossdj.db.MediaMetadataRetrieverTools;
import com.evlevan.crossdj.objects.FileDesc;
import com.evlevan.crossdj.objects.FolderContainer;
import com.evlevan.crossdj.utils.CollectionUtils;
import com.evlevan.crossdj.utils.CrossUtils;
import com.squareup.picasso.Picasso;

import java.util.List;

public class FileAdapter extends RecyclerViewAdapter<ClickableViewHolder> implements MediaMetadataRetrieverTools.MediaMetaDataRetrievedListener {
    protected LayoutInflater mInflater;
    protected FolderContainer mFolderContainer;
    /**
     * Read once in the constructor from the default shared preferences, so a later change to
     * "cover_from_android" is not seen by an adapter that already exists; it decides how the
     * artwork path becomes a URI.
     */
    protected final boolean shouldDisplayCoverFromAndroid;
    /**
     * Gate for starting metadata retriever tasks when a song has no artwork path; true unless
     * setAllowTagRetrievalTask turns it off.
     */
    protected boolean allowTagRetrieverTask = true;

    public FileAdapter(Context context, FolderContainer folderContainer) {
        // The file and folder ids are the view types handed to the base adapter, which asks
        // getItemCountFor for each of them.
        this(context, folderContainer, new int[]{R.id.media_file, R.id.media_folder});
    }

    public FileAdapter(Context context, FolderContainer folderContainer, int[] viewTypes) {
        super(context, viewTypes);
        mFolderContainer = folderContainer;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // The preference defaults to true when it has never been set.
        shouldDisplayCoverFromAndroid = sp.getBoolean("cover_from_android", true);
    }


    @Override
    public int getItemViewType(int position) {
        // Indexes the container with the position exactly as passed in, with no
        // getPositionForContent conversion.
        if (mFolderContainer.getFileDescAt(position).isDirectory()) {
            return R.id.media_folder;
        } else {
            return R.id.media_file;
        }
    }

    /**
     * Bind all folders item info to corresponding view
     */
    private void bindFolderToViewHolder(ItemViewHolder holder, FileDesc combinedFile) {

        holder.titleTextView.setText(combinedFile.getFileName());

        // num is reused: it holds the folder count first and the file count after that.
        int num;
        holder.artworkImageView.setImageResource(R.drawable.picto_folder);

        num = combinedFile.numFolders;

        String subfolderPart;
        // Zero or negative counts use the fixed "none" string instead of a plural; for example
        // numFolders = 3 calls getQuantityString with quantity 3 and format argument 3.
        if (num <= 0) {
            subfolderPart = mContext.getString(R.string.no_subfolder);
        } else {
            subfolderPart = mContext.getResources().getQuantityString(R.plurals.subfolder_quantity, num, num);
        }

        String fileNumberText;
        num = combinedFile.numFiles;

        if (num <= 0) {
            fileNumberText = mContext.getString(R.string.no_audio_file);
        } else {
            fileNumberText = mContext.getResources().getQuantityString(R.plurals.audio_file_quantity, num, num);
        }

        // The two parts are joined with no separator added here, so any spacing has to come from
        // the string resources.
        holder.subtitleTextView.setText(subfolderPart + fileNumberText);
    }

    private void bindMediaInfoToViewHolder(SongViewHolder holder, MediaInfo mediaInfo) {
        // A null media info returns before anything is set, so the views keep whatever the
        // recycled holder showed before.
        if (mediaInfo == null) {
            return;
        }

        holder.songTitleTextView.setText(mediaInfo.title);
        holder.songArtistAlbumTextView.setText(mediaInfo.artist + " - " + mediaInfo.album);

        // A BPM of zero or less shows an empty text, and a key is shown only when non-empty, with
        // a music-note symbol in front.
        holder.songBpmTextView.setText((mediaInfo.Bpm > 0) ? String.valueOf(mediaInfo.Bpm) : "");
        holder.songKeyTextView.setText(TextUtils.isEmpty(mediaInfo.Key) ? "" : ("\u266a" + mediaInfo.Key));
        holder.songDurationTextView.setText(CollectionUtils.convertTimeToPresentableString((long) mediaInfo.durationMs, true));

        // A recycled holder may still carry a retriever task from its previous song; cancelling it
        // stops a stale result from reaching the image view that now shows another row.
        if (holder.mediaMetaDataAsyncTask != null) {
            holder.mediaMetaDataAsyncTask.cancel(true);
        }
        if (mediaInfo.artworkPath != null) {
            // The stored artwork path is turned into a loadable URI, with the cover preference
            // deciding how.
            String uri = CrossUtils.computeArtworkUriFromCoverArt(mediaInfo.artworkPath, shouldDisplayCoverFromAndroid);
            Picasso.get()
                    .load(uri)
                    .resizeDimen(R.dimen.cover_size, R.dimen.cover_size)
                    .centerCrop()
                    .placeholder(R.drawable.artwork_default)
                    .into(holder.songArtworkImageView);
        }
        // only retrieve the cover from the file when allowed
        else {
            // When retrieval is off, the row keeps only the default artwork.
            if (allowTagRetrieverTask) {
                MediaMetadataRetrieverTools.MediaMetaDataRetrieverTask task = new MediaMetadataRetrieverTools.MediaMetaDataRetrieverTask(
                        mediaInfo.Id, mediaInfo.albumId, mediaInfo.filePath, holder.itemView.getContext(), holder.songArtworkImageView);
                holder.mediaMetaDataAsyncTask = task;
                // The adapter is attached as a weak reference, so the running task does not keep
                // the adapter alive; its result reaches onMediaMetaDataRetrieved.
                task.attachWeakMediaMetadataListenerRef(this);
                holder.mediaMetaDataAsyncTask.execute();
            }
            // Set right after the task starts, so the default image shows until the task fills the
            // image view it was given.
            Picasso.get().cancelRequest(holder.songArtworkImageView);
            holder.songArtworkImageView.setImageResource(R.drawable.artwork_default);
        }

        CrossUtils.computeTextColor(holder, mediaInfo.mvUniqueId);

    }

    /**
     * Returns null when no container is set; otherwise converts the adapter position to a content
     * index before the lookup.
     */
    public FileDesc getFileDescAtAdapterPosition(int adapterPosition) {
        if (mFolderContainer == null) {
            return null;
        }
        int index = getPositionForContent(adapterPosition);
        return mFolderContainer.getFileDescAt(index);
    }

    public void changeData(FolderContainer folderContainer) {
        mFolderContainer = folderContainer;
        // Every row is redrawn, because the new container may differ in both size and content.
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewTypeToViewHolder(ClickableViewHolder holder, int position, int viewType, List<Object> payloads) {
        // Converts the adapter position into an index within the container's content before the
        // entry is looked up.
        final int index = getPositionForContent(position);
        switch (viewType) {
            case R.id.media_file:
                bindMediaInfoToViewHolder((SongViewHolder) holder, mFolderContainer.getFileDescAt(index).mediaInfo);
                break;
            case R.id.media_folder:
                bindFolderToViewHolder((ItemViewHolder) holder, mFolderContainer.getFileDescAt(index));
                break;
        }
    }

    @Override
    public ClickableViewHolder onCreateViewHolder(ViewGroup parent, int viewType, RecyclerView.LayoutManager layoutManager) {
        // Stays null for any view type other than file or folder.
        ClickableViewHolder holder = null;
        ViewGroup view = null;

        switch (viewType) {
            case R.id.media_file:
                view = (ViewGroup) mInflater.inflate(R.layout.row_song_item, parent, false);
                holder = new SongViewHolder(view, this);
                break;
            case R.id.media_folder:
                view = (ViewGroup) mInflater.inflate(R.layout.row_folder_item, parent, false);
                holder = new ItemViewHolder(view, this);
                break;
        }
        return holder;
    }

    @Override
    public int getItemCountFor(int which) {
        // With no container, both file and folder counts are zero, so the list is empty.
        if (mFolderContainer == null) {
            return 0;
        }
        int size = 0;
        switch (which) {
            case R.id.media_file:
                size = mFolderContainer.getNumFiles();
                break;
            case R.id.media_folder:
                size = mFolderContainer.getNumFolders();
                break;
        }
        return size;
    }

    @Override
    public long getItemIdForViewType(int pos, int which) {
        // Every item reports the same id, -1.
        return -1;
    }

    @Override
    public void onMediaMetaDataRetrieved(long tid, String coverPath) {
        if (mFolderContainer == null) {
            return;
        }
        mFolderContainer.updateCoverForAudioFile(tid, coverPath);
    }

    public void setAllowTagRetrievalTask(boolean allowTagRetrieverTask) {
        this.allowTagRetrieverTask = allowTagRetrieverTask;
    }
}
