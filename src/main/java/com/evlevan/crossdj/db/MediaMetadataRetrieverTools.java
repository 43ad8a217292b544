/*
 * Resolves a track's cover art in the background and caches the result in the track's cover_art
 * column of the CrossMediaStore collection. The task first returns any cover_art value already
 * stored for the track. Otherwise it extracts the picture embedded in the media file, writes it as
 * a PNG into a covers folder under the app data directory, and stores that absolute path; if that
 * fails, it stores the parent album id instead. Back on the main thread, the result goes to an
 * optional, weakly held listener and an optional, weakly held ImageView. retrieveSongCoverPath
 * runs the same task and exposes the result as LiveData.
 */
package com.evlevan.crossdj.db;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.ImageView;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.evlevan.common.controllers.MobileServices;
import com.evlevan.common.image.AsyncTask;
import com.evlevan.crossdj.CrossDJApplication;
import com.evlevan.crossdj.CrossMediaStore;
import com.evlevan.crossdj.R;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class MediaMetadataRetrieverTools {

    /**
     * Starts the task with no ImageView and returns a LiveData that holds null until the
     * background work ends, then the cover string. The override replaces the base onPostExecute,
     * so the result is always published, even when it is null. setValue requires this to be called
     * on the main thread.
     */
    public static LiveData<String> retrieveSongCoverPath(long trackId, long parentAlbumId, String mediaPath, Context applicationContext) {
        final MutableLiveData<String> songPathLiveData = new MutableLiveData<>();
        songPathLiveData.setValue(null);
        AsyncTask<Object, Void, String> mediaMetaDataRetrieverTask;
        mediaMetaDataRetrieverTask = new MediaMetaDataRetrieverTask(trackId, parentAlbumId, mediaPath, applicationContext, null) {
            @Override
            protected void onPostExecute(String s) {
                songPathLiveData.setValue(s);
            }
        };
        mediaMetaDataRetrieverTask.execute();
        return songPathLiveData;
    }


    /**
     * Receives the track id and the resolved cover string, which is either an absolute PNG path or
     * an album id in decimal form.
     */
    public interface MediaMetaDataRetrievedListener {
        void onMediaMetaDataRetrieved(long trackId, String coverUri);
    }

    private static String coverFileName(byte[] data) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(data);
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Each instance serves one track. The constructor captures everything the background step
     * needs, so doInBackground never touches the caller's views.
     */
    public static class MediaMetaDataRetrieverTask extends AsyncTask<Object, Void, String> {

        /**
         * Null until attachWeakMediaMetadataListenerRef is called. It is held weakly so that a
         * pending task does not keep the listener alive.
         */
        private WeakReference<MediaMetaDataRetrievedListener> mediaMetaDataRetrievedListenerWeakReference;
        /**
         * May wrap null when no view is to be updated; onPostExecute checks get() before loading.
         */
        private final WeakReference<ImageView> imageViewWeakReference;
        private final File appDataDir;
        private final String mediaPath;
        private final long trackId;
        private final long albumId;
        private Context applicationContext;

        public MediaMetaDataRetrieverTask(long trackId, long parentAlbumId, String mediaPath, Context applicationContext, ImageView imageView) {
            this.appDataDir = CrossDJApplication.getApplicationDataDir(applicationContext);
            this.mediaPath = mediaPath;
            this.trackId = trackId;
            albumId = parentAlbumId;
            // Only the application context is kept, so a running task never holds on to the
            // caller's context.
            this.applicationContext = applicationContext.getApplicationContext();
            imageViewWeakReference = new WeakReference<>(imageView);
        }

        public void attachWeakMediaMetadataListenerRef(MediaMetaDataRetrievedListener mediaMetaDataRetrievedListener) {
            mediaMetaDataRetrievedListenerWeakReference = new WeakReference<>(mediaMetaDataRetrievedListener);
        }

        @Override
        protected String doInBackground(Object... objects) {
            if (isCancelled()) return null;

            // Without a usable covers folder the task returns null at once, before any query, even
            // if a cover is already stored for the track.
            File coversDirectory = null;
            if (appDataDir != null) {
                coversDirectory = new File(appDataDir, "covers");
                if (!coversDirectory.exists() && !coversDirectory.mkdirs())
                    coversDirectory = null;
            }

            if (coversDirectory == null) return null;

            // A non-null cover_art value already stored for the track skips all extraction. A null
            // value or a missing row falls through to reading the media file.
            Cursor cursor = applicationContext.getContentResolver().query(
                    ContentUris.withAppendedId(CrossMediaStore.Collection.CONTENT_URI, trackId),
                    new String[]{"cover_art"}, null, null, null);
            if (cursor != null) {
                String coverPath = null;
                if (cursor.moveToFirst()) {
                    coverPath = cursor.getString(0);
                }
                cursor.close();
                if (coverPath != null)
                    return coverPath;
            }

            StringBuilder coverNameBuilder = new StringBuilder();
            if (isCancelled()) return null;
            final MediaMetadataRetriever metaDataRetriever = new MediaMetadataRetriever();
            byte[] imageBuffer = null;
            try {
                // Any failure while opening or parsing the file is logged and leaves imageBuffer
                // null, which leads to the album id fallback below.
                metaDataRetriever.setDataSource(mediaPath);
                imageBuffer = metaDataRetriever.getEmbeddedPicture();
            } catch (Exception e) {
                e.printStackTrace();
                MobileServices.Crash.INSTANCE.logException(e);
            } finally {
                try {
                    metaDataRetriever.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            coverNameBuilder.setLength(0);
            ContentValues contentValues = new ContentValues();

            if (imageBuffer != null) {
                // Decoding only confirms that the embedded bytes form an image. The file name is
                // taken from the raw bytes, while the PNG is re-encoded from the decoded bitmap.
                Bitmap bmp = BitmapFactory.decodeByteArray(imageBuffer, 0, imageBuffer.length);
                if (isCancelled()) return null;

                if (bmp != null) {
                    // Cover file name is built from a digest of all bytes of the picture
                    coverNameBuilder.append(coverFileName(imageBuffer));

                    FileOutputStream fos = null;
                    File embeddedImageFile = null;
                    try {
                        embeddedImageFile = new File(coversDirectory, coverNameBuilder.toString());
                        if (isCancelled()) return null;
                        // A file that already has this name is reused without rewriting, and its
                        // path is still stored.
                        if (!embeddedImageFile.exists()) {
                            fos = new FileOutputStream(embeddedImageFile);
                            // For PNG, Bitmap.compress ignores the quality hint.
                            bmp.compress(Bitmap.CompressFormat.PNG, 70, fos);
                        }
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        // Clearing the file on an open failure lets the album id fallback apply.
                        embeddedImageFile = null;
                    } finally {

                        if (fos != null) {
                            try {
                                fos.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                    }

                    if (embeddedImageFile != null) {
                        contentValues.put("cover_art", embeddedImageFile.getAbsolutePath());
                    }
                }
            }
            if (isCancelled()) return null;
            // When no picture path was stored, the album id is written instead, so once extraction
            // has been tried the row always receives a cover_art value.
            if (contentValues.size() == 0)
                contentValues.put("cover_art", albumId);

            // The update targets the whole collection URI, filtered by _id, unlike the per-track
            // URI used for the query.
            applicationContext.getContentResolver().update(CrossMediaStore.Collection.CONTENT_URI, contentValues,
                    "_id = ?", new String[]{String.valueOf(trackId)});
            // getAsString turns a Long album id into its decimal text, which is what the
            // digits-only check in onPostExecute relies on.
            return contentValues.getAsString("cover_art");
        }

        @Override
        protected void onPostExecute(String coverUri) {
            if (isCancelled()) return;
            if (coverUri != null) {
                // The listener is notified before the view is loaded. Either step is skipped
                // silently if its referent has been collected.
                if (mediaMetaDataRetrievedListenerWeakReference != null && mediaMetaDataRetrievedListenerWeakReference.get() != null) {
                    mediaMetaDataRetrievedListenerWeakReference.get().onMediaMetaDataRetrieved(trackId, coverUri);
                }
                if (imageViewWeakReference.get() != null) {
                    if (TextUtils.isDigitsOnly(coverUri)) {
                        Uri uri = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), Long.parseLong(coverUri));
                        Picasso.get().load(uri).resizeDimen(R.dimen.cover_size, R.dimen.cover_size)
                                .centerCrop().placeholder(R.drawable.artwork_default)
                                .into(imageViewWeakReference.get());
                    } else {
                        Picasso.get().load(new File(coverUri))
                                .resizeDimen(R.dimen.cover_size, R.dimen.cover_size)
                                .centerCrop().placeholder(R.drawable.artwork_default)
                                .into(imageViewWeakReference.get());
                    }
                }


            }
        }
    }
}
