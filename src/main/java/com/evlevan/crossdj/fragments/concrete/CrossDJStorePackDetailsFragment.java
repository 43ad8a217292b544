/*
 * Shows one sample pack's store page: artwork, description, tags, an audio preview, and either a
 * buy button, a download button or an owned check. The PackStoreDesc comes from saved state or the
 * arguments, and every view built in onCreateView reads from it. checkCurrentPackState then picks
 * the control by looking at price and ownership, the sample-packs content provider and the sample
 * bank directory on disk. Downloads go through the system DownloadManager and are recorded by the
 * sample-packs manager under the product ID. updateDownloadRunnable polls their progress on the
 * main handler, and onDownloadDone settles the final state. onStart and onStop register and clear
 * the download and purchase listeners, and the preview player is released in onStop and recreated
 * in onStart.
 */
package com.evlevan.crossdj.fragments.concrete;

import android.app.DownloadManager;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.evlevan.common.billing.SkuType;
import com.evlevan.common.djmix.DjMixSession;
import com.evlevan.common.utils.GenreUtils;
import com.evlevan.crossdj.CrossMediaStore;
import com.evlevan.crossdj.R;
import com.evlevan.crossdj.billing.CrossBillingController;
import com.evlevan.crossdj.objects.PackStoreDesc;
import com.evlevan.crossdj.samplepacks.CrossDJSamplePacksManager;
import com.squareup.picasso.Picasso;

import java.io.IOException;

public final class CrossDJStorePackDetailsFragment extends Fragment
        implements CrossDJSamplePacksManager.DownloadListener,
        CrossBillingController.BillingPurchasesListener {

    /**
     * Bundle key for the Parcelable PackStoreDesc; onCreateView dereferences the description, so
     * the arguments or the saved state must carry it.
     */
    public static final String PACK_DESC_KEY = "pack_desc_key";

    private PackStoreDesc packStoreDesc;
    /**
     * Null between onStop, which releases it, and the next onStart, which recreates it; that is
     * why the methods below check it for null.
     */
    private MediaPlayer previewPlayer = new MediaPlayer();

    private View packPreviewPlayBtn;
    private ProgressBar packPreviewProgressBar;
    private ImageButton packDownloadBtn;
    private ImageView packCancelDownloadBtn;
    private ProgressBar packDownloadProgress;
    private ImageView packOwnedCheck;

    private ProgressBar packPreviewLoading;
    private Button packBuyBtn;
    private TextView packsNumSamples;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the fragment, and both
     * runnables posted on it touch views.
     */
    private Handler mainHandler = new Handler();
    /**
     * Set true once prepared playback starts, and false on completion or when a tap toggles the
     * preview off.
     */
    private boolean isPlaying;
    /**
     * ID of the download the progress UI is tracking, -1 until updateDownloadRunnable finds one;
     * onDownloadDone ignores callbacks for any other ID.
     */
    private long downloadIDShown = -1;


    /**
     * Reposts itself every 200 ms only while the player is playing, so the updates end on
     * completion, pause or release.
     */
    private Runnable updateTimeRunnable = new Runnable() {
        @Override
        public void run() {
            updateProgressBar();
            if (previewPlayer != null && previewPlayer.isPlaying())
                mainHandler.postDelayed(this, 200);
        }
    };

    private Runnable updateDownloadRunnable = new Runnable() {
        @Override
        public void run() {
            // Polling ends when the fragment is detached, has no pack, or the manager no longer
            // holds a download for this SKU, for example after a cancel or after
            // checkDownloadStatus removed it.
            if (packStoreDesc == null || getActivity() == null)
                return;
            CrossDJSamplePacksManager manager = CrossDJSamplePacksManager.getInstance();
            long downloadID = manager.getDownloadIDFromSku(packStoreDesc.productID);
            if (downloadID < 0)
                return;
            // Recording the ID lets onDownloadDone match its callback to this screen.
            downloadIDShown = downloadID;
            packDownloadBtn.setVisibility(View.GONE);
            packBuyBtn.setVisibility(View.INVISIBLE);
            packDownloadProgress.setVisibility(View.VISIBLE);
            packCancelDownloadBtn.setVisibility(View.VISIBLE);
            checkDownloadStatus(downloadID);
            // Polls every 400 ms until one of the exits above, or until onStop removes the
            // callback.
            mainHandler.postDelayed(this, 400);
        }
    };

    /**
     * Picks which control shows: a discount under 100 without ownership shows the buy button.
     * Otherwise packType 1 shows the owned check, and any other type shows the download button,
     * which becomes the owned check if the pack is found on disk.
     */
    private void checkCurrentPackState() {
        String productID = packStoreDesc.productID;

        ContentResolver cr = getActivity().getContentResolver();
        String[] projection = new String[]{
                "local_path"
        };
        // Asks the provider only for the local path of this product's row; only the first row is
        // read.
        Cursor packCursor = cr.query(
                CrossMediaStore.SamplePacks.CONTENT_URI,
                projection,
                "product_id=?",
                new String[]{productID},
                null);

        boolean ownedByUser = packStoreDesc.ownedByUser;
        boolean isPackAvailable = false;

        // For example, priceDiscount 50 and not owned shows Buy, while priceDiscount 100, or any
        // pack the user owns, goes to the else branch.
        if (packStoreDesc.priceDiscount < 100 && !ownedByUser) {
            packBuyBtn.setVisibility(View.VISIBLE);
            packOwnedCheck.setVisibility(View.GONE);
            packDownloadBtn.setVisibility(View.GONE);
            packDownloadProgress.setVisibility(View.GONE);
        } else {
            // packType 1 goes straight to the owned check with no disk lookup, so the cursor is
            // closed here before the early return.
            if (packStoreDesc.packType == 1) {
                packBuyBtn.setVisibility(View.INVISIBLE);
                packOwnedCheck.setVisibility(View.VISIBLE);
                packDownloadBtn.setVisibility(View.GONE);
                packDownloadProgress.setVisibility(View.GONE);
                if (packCursor != null)
                    packCursor.close();
                return;
            } else {
                packBuyBtn.setVisibility(View.INVISIBLE);
                packOwnedCheck.setVisibility(View.GONE);
                packDownloadBtn.setVisibility(View.VISIBLE);
                packDownloadProgress.setVisibility(View.GONE);
            }
        }

        if (packCursor != null) {
            if (packCursor.moveToFirst()) {
                String packLocalPath = packCursor.getString(0);

                // A provider row counts only if the sample bank directory built from its stored
                // path exists; otherwise the row is deleted so the pack is offered for download
                // again.
                if (DjMixSession.instance.samplesManager(0).getSampleBankDir(packLocalPath).exists())
                    isPackAvailable = true;
                else {
                    getContext().getContentResolver().delete(CrossMediaStore.SamplePacks.CONTENT_URI,
                            "product_id=?",
                            new String[]{productID});
                }
            }
            packCursor.close();
        }

        // Replaces the download-button state set above.
        if (isPackAvailable) {
            packBuyBtn.setVisibility(View.INVISIBLE);
            packOwnedCheck.setVisibility(View.VISIBLE);
            packDownloadBtn.setVisibility(View.GONE);
            packDownloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Removes the download from both the system DownloadManager and the manager's map, and does
     * nothing when no download is recorded for the SKU; the next run of updateDownloadRunnable
     * then finds no ID and stops.
     */
    private void cancelPackDownload() {
        CrossDJSamplePacksManager manager = CrossDJSamplePacksManager.getInstance();
        long downloadID = manager.getDownloadIDFromSku(packStoreDesc.productID);
        if (downloadID < 0)
            return;

        DownloadManager service = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
        service.remove(downloadID);
        manager.removeDownload(downloadID);
        packDownloadBtn.setVisibility(View.VISIBLE);
        packOwnedCheck.setVisibility(View.GONE);
    }

    /**
     * Updates the progress bar from the system's byte counters for one download.
     */
    private void checkDownloadStatus(long downloadId) {
        DownloadManager.Query myDownloadQuery = new DownloadManager.Query();
        //set the query filter to our previously Enqueued download
        myDownloadQuery.setFilterById(downloadId);

        //Query the download manager about downloads that have been requested.
        DownloadManager systemService = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
        Cursor cursor = systemService.query(myDownloadQuery);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int downloadTotal = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                int total = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                // A total of zero or less means the size is not known yet, and the bar keeps its
                // last value.
                if (total <= 0) {
                    cursor.close();
                    return;
                }
                // Percent is bytes so far over total: 3,000,000 of 12,000,000 bytes gives 0.25 ×
                // 100 = 25.
                int percent = (int) (((float) downloadTotal / (float) total) * 100f);
                packDownloadProgress.setProgress(percent);
            } else {
                // The system has no row for this ID, for example after it was removed, so the
                // manager's entry is dropped and the download button comes back.
                CrossDJSamplePacksManager.getInstance().removeDownload(downloadId);
                packDownloadBtn.setVisibility(View.VISIBLE);
                packOwnedCheck.setVisibility(View.GONE);
            }
            cursor.close();
        }
    }

    /**
     * Works as a toggle: the player is always stopped and reset first. If the preview was on, only
     * the button is deselected; otherwise a loading spinner replaces the play button while the
     * preview URL is prepared asynchronously.
     */
    private void previewPack() {
        if (getActivity() == null || getActivity().isDestroyed())
            return;

        if (previewPlayer == null)
            return;


        // reset returns the player to the idle state, which setDataSource below requires.
        stopAndResetPreviewPlayer();
        if (isPlaying || packPreviewPlayBtn.isSelected()) {
            isPlaying = false;
            packPreviewPlayBtn.setSelected(false);
        } else {
            packPreviewPlayBtn.setSelected(true);
            packPreviewLoading.setVisibility(View.VISIBLE);
            packPreviewPlayBtn.setVisibility(View.INVISIBLE);
            previewPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // Preparation can finish after the activity is gone, and then the views are
                    // left alone.
                    if (getActivity() == null || getActivity().isDestroyed())
                        return;
                    packPreviewLoading.setVisibility(View.GONE);
                    packPreviewPlayBtn.setVisibility(View.VISIBLE);
                    mp.start();
                    isPlaying = true;
                    // The bar's max is the duration in milliseconds, matching the positions that
                    // updateProgressBar writes.
                    packPreviewProgressBar.setMax(mp.getDuration());
                    packPreviewProgressBar.setProgress(previewPlayer.getCurrentPosition());

                    mainHandler.postDelayed(updateTimeRunnable, 200);
                }
            });

            previewPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Returns the player to idle after playback ends and puts the progress bar
                    // back to 0.
                    previewPlayer.reset();
                    isPlaying = false;
                    packPreviewProgressBar.setProgress(0);
                }
            });
            // setDataSource can throw IOException, in which case the play button is restored and
            // deselected.
            try {
                previewPlayer.setDataSource(packStoreDesc.previewURL);
                previewPlayer.prepareAsync();
            } catch (IOException e) {
                e.printStackTrace();
                packPreviewLoading.setVisibility(View.GONE);
                packPreviewPlayBtn.setVisibility(View.VISIBLE);
                packPreviewPlayBtn.setSelected(false);
            }
        }
    }

    private void retrieveInfosFromBundle(@NonNull Bundle savedInstanceState) {
        packStoreDesc = savedInstanceState.getParcelable(PACK_DESC_KEY);
    }

    /**
     * Pause, stop and reset leave the player idle; the progress bar is cleared even when the
     * player is null.
     */
    private void stopAndResetPreviewPlayer() {
        if (previewPlayer != null) {
            previewPlayer.pause();
            previewPlayer.stop();
            previewPlayer.reset();
        }
        packPreviewProgressBar.setProgress(0);
    }

    private void updateProgressBar() {
        if (previewPlayer == null)
            return;
        packPreviewProgressBar.setProgress(previewPlayer.getCurrentPosition());
    }

    /**
     * Enqueues the pack into the app's external files directory under the private import
     * subdirectory, named after the URL's last path segment. A missing directory or unmounted
     * storage shows an error and restores the download button. After enqueueing, the ID is
     * recorded under the product ID and polling starts at once.
     */
    public void downloadPack() {
        DownloadManager service = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);

        Uri uri = Uri.parse(packStoreDesc.downloadURL);
        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setTitle(packStoreDesc.packTitle);

        String privateImportDir = CrossDJSamplePacksManager.getInstance().getPrivateImportDir(getContext());
        if (TextUtils.isEmpty(privateImportDir)) {
            Toast.makeText(getContext(), R.string.error_download_dir, Toast.LENGTH_LONG).show();
            packDownloadBtn.setVisibility(View.VISIBLE);
            packDownloadProgress.setVisibility(View.GONE);
            packCancelDownloadBtn.setVisibility(View.GONE);
            return;
        }

        // setDestinationInExternalFilesDir writes to external storage, so it must be mounted.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(getContext(), R.string.error_download_dir, Toast.LENGTH_LONG).show();
            packDownloadBtn.setVisibility(View.VISIBLE);
            packDownloadProgress.setVisibility(View.GONE);
            packCancelDownloadBtn.setVisibility(View.GONE);
            return;
        }

        //noinspection ConstantConditions
        request.setDestinationInExternalFilesDir(getContext(),
                privateImportDir,
                uri.getLastPathSegment());
        request.setTitle(packStoreDesc.packTitle);


        long downloadId = service.enqueue(request);
        // The mapping lets onStart find the running download through getDownloadIDFromSku and
        // resume polling when the screen returns.
        CrossDJSamplePacksManager.getInstance().putNewDownload(downloadId, packStoreDesc.productID);
        mainHandler.post(updateDownloadRunnable);

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state is checked first; on a fresh creation the description comes from the
        // arguments.
        if (savedInstanceState != null) {
            retrieveInfosFromBundle(savedInstanceState);
        } else if (getArguments() != null) {
            retrieveInfosFromBundle(getArguments());
        }
    }

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View parentView = inflater.inflate(R.layout.fragment_store_pack_details, container, false);
        packBuyBtn = (Button) parentView.findViewById(R.id.pack_buy);
        // The buy button's label is the pack's price string.
        packBuyBtn.setText(packStoreDesc.priceStr);
        packBuyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CrossBillingController instance = CrossBillingController.Companion.getInstance();
                // The purchase outcome reaches this screen through onPurchasesUpdated, not here.
                instance.buySkuItem(packStoreDesc.productID, getActivity(), SkuType.Inapp);
            }
        });

        TextView packDesc = (TextView) parentView.findViewById(R.id.pack_desc);
        packDesc.setText(packStoreDesc.packDescription);

        TextView packTitle = (TextView) parentView.findViewById(R.id.pack_title);
        packTitle.setText(packStoreDesc.packTitle);

        ImageView packArtwork = (ImageView) parentView.findViewById(R.id.pack_artwork);
        packPreviewProgressBar = (ProgressBar) parentView.findViewById(R.id.pack_preview_progress);
        packPreviewPlayBtn = parentView.findViewById(R.id.pack_preview);
        packPreviewLoading = (ProgressBar) parentView.findViewById(R.id.pack_preview_loading);
        packsNumSamples = (TextView) parentView.findViewById(R.id.num_samples_tv);
        packsNumSamples.setText(getString(R.string.num_samples, packStoreDesc.packNumSamples));

        packPreviewPlayBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                previewPack();
            }
        });

        Picasso.get().load(packStoreDesc.artworkHighURL).into(packArtwork);

        int genreStrId = GenreUtils.getGenreResFromID(packStoreDesc.genreCategoryID);
        String mainGenre = getContext().getString(genreStrId);

        // The custom draw puts the tag icon at the bottom of the line, raised by half the font
        // descent: translate y = bottom − drawable bottom − descent / 2.
        ImageSpan imageSpan = new ImageSpan(getActivity(), R.drawable.picto_tag, DynamicDrawableSpan.ALIGN_BOTTOM) {
            @Override
            public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
                Drawable drawable = getDrawable();
                canvas.save();
                canvas.translate(x, bottom - drawable.getBounds().bottom - paint.getFontMetricsInt().descent / 2);
                drawable.draw(canvas);
                canvas.restore();
            }
        };

        // Example: subCategory "house" with tags ["deep","vocal"] gives "   #house #deep #vocal";
        // with no subCategory the same tags give "  #deep #vocal", because the trailing space is
        // removed.
        StringBuilder stringBuilder = null;
        if (!TextUtils.isEmpty(packStoreDesc.subCategory)) {
            stringBuilder = new StringBuilder();
            stringBuilder.append("   #");
            stringBuilder.append(packStoreDesc.subCategory);
        }
        if (packStoreDesc.tags != null) {
            if (stringBuilder == null) {
                stringBuilder = new StringBuilder(" ");
            }
            stringBuilder.append(" ");
            for (String tag : packStoreDesc.tags) {
                stringBuilder.append("#");
                stringBuilder.append(tag);
                stringBuilder.append(" ");
            }
            stringBuilder.deleteCharAt(stringBuilder.length() - 1);
        }

        if (stringBuilder != null) {
            TextView tags = (TextView) parentView.findViewById(R.id.pack_tags);
            Spannable tagSpannBuilder = Spannable.Factory.getInstance().newSpannable(stringBuilder.toString());
            // The image span covers the first character, which is a space in both forms of the
            // text.
            tagSpannBuilder.setSpan(imageSpan, 0, 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            tags.setText(tagSpannBuilder);
        }

        packDownloadBtn = (ImageButton) parentView.findViewById(R.id.pack_download_btn);
        packDownloadProgress = (ProgressBar) parentView.findViewById(R.id.pack_download_progress);
        packOwnedCheck = (ImageView) parentView.findViewById(R.id.pack_owned_check);
        packCancelDownloadBtn = (ImageView) parentView.findViewById(R.id.pack_download_cancel);
        // The download controls are reset first, then cancelPackDownload removes the download.
        packCancelDownloadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                packDownloadBtn.setVisibility(View.VISIBLE);
                packDownloadProgress.setVisibility(View.GONE);
                packCancelDownloadBtn.setVisibility(View.GONE);
                cancelPackDownload();
            }
        });

        packDownloadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The progress UI is shown before downloadPack runs, and downloadPack reverts it
                // on error.
                packDownloadBtn.setVisibility(View.GONE);
                packDownloadProgress.setVisibility(View.VISIBLE);
                packDownloadProgress.setProgress(0);
                packCancelDownloadBtn.setVisibility(View.VISIBLE);
                downloadPack();
            }
        });

        // Runs after every control has been bound, because it changes their visibility.
        checkCurrentPackState();

        return parentView;
    }

    @Override
    public void onDownloadDone(long downloadID, String localPath, boolean success) {
        // Ignores downloads other than the one this screen tracks, and callbacks that arrive after
        // the activity is destroyed.
        if (getActivity() == null || getActivity().isDestroyed() || downloadID != downloadIDShown)
            return;
        packDownloadProgress.setProgress(0);
        packDownloadProgress.setVisibility(View.GONE);
        packCancelDownloadBtn.setVisibility(View.GONE);
        packOwnedCheck.setVisibility(View.VISIBLE);
        // A failure puts back the download button in place of the owned check and shows a toast.
        if (!success) {
            packDownloadBtn.setVisibility(View.VISIBLE);
            packOwnedCheck.setVisibility(View.GONE);
            Toast.makeText(getActivity(), getString(R.string.issue_download_pack), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onPause() {
        if (previewPlayer != null) {
            // Stops only a playing player, but always resets it, so the preview has to be started
            // again after a pause.
            if (previewPlayer.isPlaying()) {
                previewPlayer.pause();
                previewPlayer.stop();
            }
            previewPlayer.reset();
        }
        super.onPause();
    }

    @Override
    public void onPurchasesUpdated() {
        // Once the billing controller reports this product bought, it is marked owned and the
        // state check replaces the buy button.
        if (packStoreDesc != null && packStoreDesc.productID != null) {
            boolean inappPurchased = CrossBillingController.Companion.getInstance()
                    .isInappPurchased(packStoreDesc.productID);
            if (inappPurchased) {
                packStoreDesc.ownedByUser = true;
                checkCurrentPackState();
            }
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the description, including any ownedByUser change, so a restored screen keeps it.
        outState.putParcelable(PACK_DESC_KEY, packStoreDesc);
    }

    @Override
    public void onStart() {
        super.onStart();

        if (previewPlayer == null)
            previewPlayer = new MediaPlayer();

        // Only one download listener is held at a time; registering here routes onDownloadDone to
        // this screen.
        CrossDJSamplePacksManager.getInstance().setDownloadListener(this);
        long downloadID = CrossDJSamplePacksManager.getInstance().getDownloadIDFromSku(packStoreDesc.productID);
        // A download already running, for example one started before a configuration change,
        // resumes polling.
        if (downloadID >= 0) {
            mainHandler.post(updateDownloadRunnable);
        }

        CrossBillingController.Companion.getInstance().registerPurchasesUpdatedListener(this);
    }

    @Override
    public void onStop() {
        // Clears what onStart registered, so no download or purchase callbacks arrive while
        // stopped, and download polling stops.
        CrossBillingController.Companion.getInstance().unregisterPurchaseUpdatedListener(this);
        if (previewPlayer != null) {
            previewPlayer.release();
            previewPlayer = null;
        }

        CrossDJSamplePacksManager.getInstance().setDownloadListener(null);
        mainHandler.removeCallbacks(updateDownloadRunnable);

        super.onStop();
    }
}
