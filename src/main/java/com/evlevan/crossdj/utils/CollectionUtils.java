/*
 * Static helpers for the media library: bitmap downsampling and album-art loading, MediaStore
 * selection building for a folder, time formatting, natural-order string sorting, and a few small
 * lookups. Artwork loaders first decode only the image bounds, then pass them through
 * calculateInSampleSize before the real decode, using a 100dp square when no target size is given.
 * generateFilterForDataPath writes its SQL selection and argument array into the given
 * LocalQueryMediaInfo, and the order of the arguments must match the order of the "?"
 * placeholders. ImageUrlRetrieverTask runs getArtworkFromUri off the main thread and puts the
 * result into an ImageView.
 */
package com.evlevan.crossdj.utils;

import android.content.ContentUris;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.evlevan.common.objects.LocalQueryMediaInfo;
import com.evlevan.crossdj.CrossMediaStore;
import com.evlevan.crossdj.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.Normalizer;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

public final class CollectionUtils {
	public static String[] songsColumnsProjection = {
			"_id",
			"track_id",
			"title",
			"album",
			"album_id",
			"artist",
			"album_id",
			"_data",
			"duration",
			"cue_loops",
			"bpm",
			"harmonic_key",
			"cover_art"};

	/**
	 * Mutable static shared by every caller of this class, so a change here is seen app-wide.
	 */
	public static int numberOfFreeTracksAvailable = 20;


	public static final AlphaNumericComparator alphaNumericComparator = new AlphaNumericComparator();

	/**
	 * Returns a power of two for BitmapFactory: the loop finds the first shift at which height or
	 * width would no longer exceed the target, and the result is one halving fewer. Example:
	 * 1000x800 with target 100x100 stops at shift 3 (125, 100) and returns 1 << 2 = 4. An image
	 * that already fits returns 1.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {
			while (height >> inSampleSize > reqHeight
					&& width >> inSampleSize > reqWidth) {
				inSampleSize++;
			}
		}

		// Shift binds looser than subtraction, so this is 1 << (inSampleSize - 1).
		return 1 << inSampleSize - 1;
	}

	/**
	 * Sums the character codes, so the value depends only on which characters occur, not their
	 * order; "ab" gives 97 + 98 = 195.
	 */
	public static long computeFakeTrackId(String path) {
		long returned = 0;
		for (int i = 0; i < path.length(); i++) {
			returned += (long) path.charAt(i);
		}
		return returned;
	}

	public static <T> T[] concat(T[] first, T[] second) {
		// copyOf keeps the runtime component type of first, so the result can also hold second's
		// elements as long as they fit that type.
		T[] result = Arrays.copyOf(first, first.length + second.length);
		System.arraycopy(second, 0, result, first.length, second.length);
		return result;
	}

	/**
	 * Formats as [h:]m:ss. 3725000 ms gives "1:02:05"; 65000 ms gives "1:05", or "01:05" with
	 * padMinutes. Minutes are always zero-padded once hours are shown.
	 */
	public static String convertTimeToPresentableString(long timeMs, boolean padMinutes) {
		// The cast applies to timeMs before the division.
		int totalSeconds = (int) timeMs / 1000;
		int seconds = totalSeconds % 60;
		int minutes = totalSeconds / 60 % 60;
		int hours = totalSeconds / 3600;
		String result = "";
		if (hours > 0) {
			result = hours + ":";
		}
		if (minutes < 10 && (padMinutes || hours > 0)) {
			result += "0";
		}
		result += minutes + ":";
		if (seconds < 10) {
			result += "0";
		}
		return result + seconds;
	}

	/**
	 * Natural ordering: each string is cut into alternating runs of digits and non-digits, and
	 * runs at the same position are compared pairwise. Example: "Track2" vs "track10" compares
	 * "TRACK" equal, then 2 against 10 numerically, so the first sorts before the second.
	 */
	public static class AlphaNumericComparator implements Comparator<String> {

		@Override
		public int compare(String string1, String string2) {
			int comparison = 0;

			// Null on either side is reported as equal rather than ordered.
			if (string1 == null || string2 == null)
				return comparison;

			// Uppercasing with a fixed locale makes the comparison case-insensitive and
			// independent of the device language.
			string1 = string1.toUpperCase(Locale.ENGLISH);
			string2 = string2.toUpperCase(Locale.ENGLISH);

			int string1already = 0;
			int string2already = 0;
			int string1length = string1.length();
			int string2length = string2.length();

			while (string1already < string1length && string2already < string2length) {
				char char1 = string1.charAt(string1already);
				char char2 = string2.charAt(string2already);
				char[] work1 = new char[string1length];
				char[] work2 = new char[string2length];
				int work1already = 0;
				int work2already = 0;

				// Collects the current run: stops at the end of the string or when the
				// digit/non-digit kind differs from the run's first character.
				while (true) {
					work1[work1already++] = char1;
					string1already++;
					if (string1already >= string1length) break;
					char1 = string1.charAt(string1already);
					if (Character.isDigit(char1) == Character.isDigit(work1[0])) {
						// do nothing
					} else {
						break;
					}
				}

				while (true) {
					work2[work2already++] = char2;
					string2already++;
					if (string2already >= string2length) break;
					char2 = string2.charAt(string2already);
					if (Character.isDigit(char2) == Character.isDigit(work2[0])) {
						// do nothing
					} else {
						break;
					}
				}

				String str1 = new String(work1, 0, work1already);
				String str2 = new String(work2, 0, work2already);

				// Digit runs go through BigInteger so runs of any length compare by value without
				// overflow.
				if ((Character.isDigit(work1[0])) && (Character.isDigit(work2[0]))) {
					BigInteger i1 = new BigInteger(str1.trim());
					BigInteger i2 = new BigInteger(str2.trim());
					comparison = i1.compareTo(i2);
				} else {
					comparison = str1.compareTo(str2);
				}

				if (comparison != 0) {
					break;
				}
			}

			// When every compared run is equal (e.g. "A01" vs "A1", since 01 equals 1), the longer
			// string sorts after.
			if ((comparison == 0) && (string1length != string2length)) {
				comparison = string1length - string2length;
			}
			return comparison;
		}
	}

	/**
	 * Without a filter, the selection matches files directly inside dataPath: "path/%.%" requires
	 * a dotted name and "NOT LIKE path/%/%" excludes deeper folders. With a filter, everything
	 * under the path prefix (subfolders included) is matched, narrowed to rows whose title, album
	 * or artist contains either the accent-stripped or the original text.
	 */
	public static void generateFilterForDataPath(LocalQueryMediaInfo queryMediaInfo, File dataPath, String filterString) {
		String path = dataPath.getPath(), selection, sd_path = null;
		try {
			// On failure the uncanonicalised path from getPath() is kept.
			path = dataPath.getCanonicalPath();
		} catch (IOException e) {
			e.printStackTrace();
		}
		selection = MediaStore.Audio.Media.DATA + " LIKE ? AND " + MediaStore.Audio.Media.DATA + " NOT LIKE ?";
		String[] filters = new String[]{path + "/%.%", path + "/%/%"};
		String external;
		try {
			external = Environment.getExternalStorageDirectory().getCanonicalPath();
		} catch (IOException e) {
			e.printStackTrace();
			// This placeholder contains no "/", so no alternate storage path is derived below.
			external = "nothing";
		}
		int sdcard_path_delim_pos = external.lastIndexOf("/");
		// Also match the same folder under its alternate emulated storage path (emulated/<user> vs emulated/legacy)
		if (sdcard_path_delim_pos >= 0) {
			// Example: with external storage at /storage/emulated/0 this is "emulated/0", which is
			// swapped with "emulated/legacy" in either direction.
			String concateString = "emulated" + external.substring(sdcard_path_delim_pos);
			if (path.contains(concateString)) {
				sd_path = path.replace(concateString, "emulated/legacy");
			} else if (path.contains("emulated/legacy")) {
				sd_path = path.replace("emulated/legacy", concateString);
			}
		}
		if (sd_path != null) {
			// AND binds tighter than OR in SQL, so this reads as two separate (LIKE and NOT LIKE)
			// groups, one per path.
			selection = MediaStore.Audio.Media.DATA + " LIKE ? AND " + MediaStore.Audio.Media.DATA + " NOT LIKE ?"
					+ " OR " + MediaStore.Audio.Media.DATA + " LIKE ? AND " + MediaStore.Audio.Media.DATA + " NOT LIKE ?";
			filters = new String[]{path + "/%.%", path + "/%/%", sd_path + "/%.%", sd_path + "/%/%"};
		}

		if (!TextUtils.isEmpty(filterString)) {
			// NFD splits accented letters into base letter plus combining mark, and the marks are
			// then removed: "Café" becomes "Cafe".
			String filterStringNormalized = Normalizer.normalize(filterString, Normalizer.Form.NFD)
					.replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
			String formerSelection = " (" + MediaStore.Audio.Media.DATA + " LIKE ? ";
			String[] formerFilters = new String[]{path + "%"};
			if (sd_path != null) {
				formerSelection = " (" + MediaStore.Audio.Media.DATA + " LIKE ? " + " OR " + MediaStore.Audio.Media.DATA + " LIKE ? ";
				formerFilters = new String[]{path + "%", sd_path + "%"};
			}
			selection = formerSelection + ") AND (" + MediaStore.Audio.Media.TITLE + " LIKE ? OR " + MediaStore.Audio.Media.TITLE
					+ " LIKE ? OR " + MediaStore.Audio.Media.ALBUM + " LIKE ? OR " + MediaStore.Audio.Media.ALBUM + " LIKE ? OR "
					+ MediaStore.Audio.Media.ARTIST + " LIKE ? OR " + MediaStore.Audio.Media.ARTIST + " LIKE ?)";
			// Three pairs, one each for title, album and artist, in the same order as the
			// placeholders above.
			String[] basicFilters = new String[]{"%" + filterStringNormalized + "%", "%" + filterString + "%",
					"%" + filterStringNormalized + "%", "%" + filterString + "%",
					"%" + filterStringNormalized + "%", "%" + filterString + "%"};
			// Path arguments come first because the path clause opens the selection string.
			filters = new String[formerFilters.length + basicFilters.length];
			System.arraycopy(formerFilters, 0, filters, 0, formerFilters.length);
			System.arraycopy(basicFilters, 0, filters, formerFilters.length, basicFilters.length);
		}
		queryMediaInfo.selectionAndFilterStr = selection;
		queryMediaInfo.selectionAndFilterArgs = filters;
	}

	/**
	 * Reads the album art for album_id from the MediaStore album-art content URI. Any exception,
	 * including a missing image, yields null.
	 */
	public static Bitmap getAlbumArt(long album_id, Context context, int width, int height) {

		Bitmap bm = null;
		try {

			Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
			Uri uri = ContentUris.withAppendedId(sArtworkUri, album_id);

			ParcelFileDescriptor pfd = context.getContentResolver()
					.openFileDescriptor(uri, "r");

			if (pfd != null) {
				FileDescriptor fd = pfd.getFileDescriptor();
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;

				BitmapFactory.decodeFileDescriptor(fd, null, options);

				if (width > 0 && height > 0) {
					options.inSampleSize = calculateInSampleSize(options, width, height);
				} else {
					DisplayMetrics dm = context.getResources().getDisplayMetrics();
					// Falls back to 100dp converted to pixels by screen density.
					int value = (int) (100 * dm.density);
					options.inSampleSize = calculateInSampleSize(options, value, value);
				}

				options.inJustDecodeBounds = false;
				bm = BitmapFactory.decodeFileDescriptor(fd, null, options);
				pfd.close();
			}
		} catch (Exception e) {
		}
		return bm;
	}

	/**
	 * Loads an image over HTTP and downsamples it like getAlbumArt. The bounds-only pass consumes
	 * the stream, so the connection is opened a second time for the pixel decode. Errors are
	 * printed and null is returned.
	 */
	public static Bitmap getArtworkFromUri(String uriString, Context context,  int width, int height) {
		Bitmap bm = null;
		HttpURLConnection connection = null;
		BufferedInputStream buffer = null;
		try {
			URL url = new URL(uriString);

			connection = (HttpURLConnection) url.openConnection();
			connection.connect();
			buffer = new BufferedInputStream(connection.getInputStream(), 8192);

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			// With inJustDecodeBounds set this returns null and only fills
			// options.outWidth/outHeight.
			bm = BitmapFactory.decodeStream(buffer, null, options);

			if (width > 0 && height > 0) {
				options.inSampleSize = calculateInSampleSize(options, width, height);
			} else {
				DisplayMetrics dm = context.getResources().getDisplayMetrics();
				int value = (int) (100 * dm.density);
				options.inSampleSize = calculateInSampleSize(options, value, value);
			}

				options.inJustDecodeBounds = false;
				buffer.close();
				connection.disconnect();

				connection = (HttpURLConnection) url.openConnection();
				connection.connect();
				buffer = new BufferedInputStream(connection.getInputStream(), 8192);

			bm = BitmapFactory.decodeStream(buffer, null, options);
		} catch (Exception e) {
			e.printStackTrace();
		}finally {
			// Closes whichever connection and stream are current, i.e. the second pair after a
			// full run.
			if(connection!=null)
				connection.disconnect();
			if(buffer!=null) {
				try {
					buffer.close();
				} catch (IOException e) {
				}
			}
		}
		return bm;
	}

	/**
	 * Menu item ids shared by context menus; each value is distinct.
	 */
	static public class ContextMenuItems {
		public static final int PLAY_SONG_ID = 0;
		public static final int ADD_TO_PLAYLIST_ID = 1;
		public static final int PLAYLIST_SELECTED_ID = 2;
		public static final int CREATE_NEW_PLAYLIST_ID = 3;
		public static final int REMOVE_FROM_PLAYLIST_ID = 4;
		public static final int DELETE_SONG_ID = 5;
		public static final int DELETE_PLAYLIST_ID = 6;
	}

	public static boolean isNumeric(String str) {
		if (str == null) return false;
		// Accepts "-3.14" and "42"; rejects ".5", "1." and "+1".
		return str.matches("-?\\d+(\\.\\d+)?");  //match a number with optional '-' and decimal.
	}


	public static final String getNumberOfTracksString(int numberOfTracks, Resources r) {
		// Zero or negative counts use the dedicated "no tracks" text instead of the plural form.
		if (numberOfTracks <= 0) {
			return r.getString(R.string.no_tracks);
		} else {
			return r.getQuantityString(R.plurals.number_of_tracks, numberOfTracks, numberOfTracks);
		}
	}

	/**
	 * Maps one of three known content URIs to its table name; any other string, or null, gives
	 * null.
	 */
	public static String getTableNameFromUri(String uriString) {
		if (uriString == null) {
			return null;
		}
		if (uriString.equals(CrossMediaStore.Collection.CONTENT_URI.toString()))
			return "collection";
		else if (uriString.equals(CrossMediaStore.CollectionCloud.CONTENT_URI.toString()))
			return "collectionCloud";
		else if (uriString.equals(CrossMediaStore.MyMixes.CONTENT_URI.toString()))
			return "myMixes";

		return null;
	}


	/**
	 * Downloads a cover image in the background and shows it in the given view.
	 */
	public static class ImageUrlRetrieverTask extends AsyncTask<Void, Void, Drawable> {

		ImageView mCoverImageView;
		Context mContext;
		String mCoverUrlStr;

		public ImageUrlRetrieverTask(Context context, ImageView imageView, String urlStr) {
			mContext = context;
			mCoverImageView = imageView;
			mCoverUrlStr = urlStr;
		}

		@Override
		protected Drawable doInBackground(Void... nothings) {
			if (mContext != null && mCoverImageView != null && mCoverUrlStr != null) {
				// A view that is not yet laid out reports 0 here, which makes getArtworkFromUri
				// use its 100dp default size.
				Bitmap coverBm = CollectionUtils.getArtworkFromUri(mCoverUrlStr, mContext, mCoverImageView.getWidth(), mCoverImageView.getHeight());
				if (coverBm == null) {
					return null;
				} else {
					return new BitmapDrawable(mContext.getResources(), coverBm);
				}
			}

			// Marking the task cancelled means onCancelled runs instead of onPostExecute.
			cancel(false);

			return null;
		}

		@Override
		protected void onPostExecute(Drawable coverDrawable) {
			synchronized (this) {
				if (coverDrawable != null
						&& mCoverImageView != null
						&& mCoverUrlStr != null) {
					// When the view already holds a TransitionDrawable, layer id 1 is replaced and
					// a 400 ms cross-fade starts instead of swapping the image abruptly.
					if (mCoverImageView.getDrawable() instanceof TransitionDrawable) {
						TransitionDrawable td = (TransitionDrawable) mCoverImageView.getDrawable();
						td.setDrawableByLayerId(1, coverDrawable);
						td.startTransition(400);
					} else {
						mCoverImageView.setImageDrawable(coverDrawable);
					}
					// Tags the view with the URL it now shows.
					mCoverImageView.setTag(mCoverUrlStr);
				}
			}
		}
	}

}
