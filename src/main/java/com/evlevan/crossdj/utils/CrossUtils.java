package com.evlevan.crossdj.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.webkit.URLUtil;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.evlevan.common.djmix.DjMixSession;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.utils.MemoryUtils;
import com.evlevan.crossdj.CollectionActivity;
import com.evlevan.crossdj.CrossDJApplication;
import com.evlevan.crossdj.CrossMediaStore;
import com.evlevan.crossdj.R;
import com.evlevan.crossdj.SongsSynchronizer;
import com.evlevan.crossdj.adapters.holders.SongViewHolder;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public final class CrossUtils
{

	/**
	 * Deck selectors. PLAYER_A and PLAYER_B match the indices passed to ThemeUtils.getPlayerColor
	 * in computeTextColor, while BOTH is a separate value outside that range.
	 */
	public static final int PLAYER_A = 0;
	public static final int PLAYER_B = 1;
	public static final int BOTH = 10;

	/**
	 * Opaque ARGB colors (alpha 0xff). CROSS_GREEN is the title color used for the track currently
	 * playing in automix.
	 */
	public static final int CROSS_GREEN = 0xffa4c739;
	public static final int CROSS_DARK_GRAY = 0xff808080;
	public static final int CROSS_LIGHT_GRAY = 0xff999999;
	public static final int CROSS_WHITE = 0xffe5e5e5;

	/**
	 * Hard-wired to true, so every caller takes the full-feature branch.
	 */
	public static boolean isFullApp()
	{
		return true;
	}

	/**
	 * Maps a locator index from 0 to 5 to a fixed opaque color. Any other index, negatives
	 * included, falls back to black.
	 */
	public static int getLocatorColor( int index )
	{
		switch ( index )
		{
			case 0:
				return Color.argb( 255, 0, 204, 204 );

			case 1:
				return Color.argb( 255, 153, 255, 0 );

			case 2:
				return Color.argb( 255, 204, 0, 153 );

			case 3:
				return Color.argb( 255, 0, 0, 204 );

			case 4:
				return Color.argb( 255, 0, 102, 0 );

			case 5:
				return Color.argb( 255, 153, 102, 255 );

			default:
				return Color.BLACK;

		}
	}

	public static String computeArtworkUriFromCoverArt( String coverArt, boolean fromMediaStore )
	{
		String artworkUri;

		if ( TextUtils.isEmpty( coverArt ) )
		{
			artworkUri = coverArt;
		}
		else
		{
			// Both conditions are required. A numeric value that did not come from the media store
			// falls through and is treated as a URL or a file path.
			if ( TextUtils.isDigitsOnly( coverArt ) && fromMediaStore )
			{
				Uri uri = Uri.parse( "content://media/external/audio/albumart" ).buildUpon().appendPath( coverArt ).build();
				artworkUri = uri.toString();
			}
			else
			{
				// if the cover art is already an url (custom cover art from
				// file storage)
				if ( URLUtil.isValidUrl( coverArt ) )
				{
					artworkUri = coverArt;
				}
				else
				{
					File coverArtFile = new File( coverArt );
					artworkUri = Uri.fromFile( coverArtFile ).toString();
				}
			}
		}
		return artworkUri;
	}

	/**
	 * Colors a song row from its deck label. The automix track gets a green title, a track loaded
	 * on deck A or B gets that deck's theme color, and played tracks get a gray title and
	 * subtitle. Everything else is white, since -1 is 0xffffffff. A null label leaves the current
	 * colors untouched.
	 */
	public static void computeTextColor( SongViewHolder holder, String deckLabel )
	{
		if ( deckLabel == null ) return;

		// The checks run in this order, so a label matching the automix or a deck string wins over
		// membership in trackPlayed.
		if ( deckLabel.equals( CollectionActivity.trackAutomixPlayingStr ) )
		{
			holder.songTitleTextView.setTextColor( CROSS_GREEN );
			holder.songArtistAlbumTextView.setTextColor( -1 );
		}
		else if ( deckLabel.equals( CollectionActivity.trackLoadedPlayerAStr ) )
		{
			holder.songTitleTextView.setTextColor( ThemeUtils.getPlayerColor( 0 ) );
			holder.songArtistAlbumTextView.setTextColor( -1 );
		}
		else if ( deckLabel.equals( CollectionActivity.trackLoadedPlayerBStr ) )
		{
			holder.songTitleTextView.setTextColor( ThemeUtils.getPlayerColor( 1 ) );
			holder.songArtistAlbumTextView.setTextColor( -1 );
		}
		else if ( CollectionActivity.trackPlayed.contains( deckLabel ) )
		{
			holder.songTitleTextView.setTextColor( 0xff888888 );
			holder.songArtistAlbumTextView.setTextColor( 0xff888888 );
		}
		else
		{
			holder.songTitleTextView.setTextColor( -1 );
			holder.songArtistAlbumTextView.setTextColor( -1 );
		}
	}

	/**
	 * Creates a full width view that collapses on itself
	 *
	 * @param v The view we want to be collapsed
	 */
	public static void collapse( final View v )
	{
		// Uses the last measured height, so the view must already have been laid out. An
		// unmeasured view reports 0, which gives a zero duration.
		final int initialHeight = v.getMeasuredHeight();

		Animation a = new Animation()
		{
			@Override
			protected void applyTransformation( float interpolatedTime, Transformation t )
			{
				// On the final frame the view is set to GONE so it takes no space. Earlier frames
				// shrink it linearly: at time 0.25 a 200 px view is set to 200 - 50 = 150 px.
				if ( interpolatedTime == 1 )
				{
					v.setVisibility( View.GONE );
				}
				else
				{
					ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
					layoutParams.height = initialHeight - (int)( initialHeight * interpolatedTime );
					v.requestLayout();
				}
			}

			// Reports that the animation changes the view's bounds, since each frame rewrites its
			// layout height.
			@Override
			public boolean willChangeBounds()
			{
				return true;
			}
		};

		// Collapse speed depends on density
		int densityDpi = (int)( initialHeight / v.getContext().getResources().getDisplayMetrics().density );
		// The duration in milliseconds equals the height in dp. A 300 px view at density 2.0
		// therefore collapses in 150 ms, about one dp per millisecond on any screen.
		a.setDuration( densityDpi );
		v.startAnimation( a );
	}

	/**
	 * Creates a full width view that expands (opens)
	 *
	 * @param v The view we want to be expanded
	 */
	public static void expand( final View v )
	{
		// Measures the view's natural height before showing it; the animation grows toward this
		// value.
		v.measure( View.MeasureSpec.makeMeasureSpec( ( (View)v.getParent() ).getWidth(), View.MeasureSpec.EXACTLY ),
				View.MeasureSpec.makeMeasureSpec( 0, View.MeasureSpec.UNSPECIFIED ) );
		final int targtetHeight = v.getMeasuredHeight();

		// The height is set to 0 before the view becomes VISIBLE so it does not show at full size
		// before the first frame.
		v.getLayoutParams().height = 0;
		v.setVisibility( View.VISIBLE );
		Animation a = new Animation()
		{
			@Override
			protected void applyTransformation( float interpolatedTime, Transformation t )
			{
				// Earlier frames grow linearly, so 0.5 of 120 px gives 60 px. On the last frame
				// the height returns to WRAP_CONTENT instead of the measured pixel value, so the
				// view can still follow later content changes.
				v.getLayoutParams().height = interpolatedTime == 1 ? ViewGroup.LayoutParams.WRAP_CONTENT :
						(int)( targtetHeight * interpolatedTime );
				v.requestLayout();
			}

			@Override
			public boolean willChangeBounds()
			{
				return true;
			}
		};

		// Expansion speed depends on density
		int densityDpi = (int)( targtetHeight / v.getContext().getResources().getDisplayMetrics().density );
		// Uses the same one-dp-per-millisecond rule as collapse, based on the target height.
		a.setDuration( densityDpi );
		v.startAnimation( a );
	}

	/**
	 * Displays the copyright restriction dialog
	 */
	public static void displayCopyrightRestrictionDialog( Activity activity )
	{
		// Shows a dialog with a single button, which only dismisses it.
		AlertDialog.Builder builder = new AlertDialog.Builder( activity );

		builder.setTitle( R.string.copyright_restriction );
		builder.setMessage( R.string.sc_copyright_restriction_message );
		builder.setNeutralButton( R.string.ok, new DialogInterface.OnClickListener()
		{
			public void onClick( DialogInterface dialogInterface, int i )
			{
				dialogInterface.dismiss();
			}
		} );
		builder.show();

	}

	/**
	 * Inserts a new image entry in the media store for the cover art of a song
	 *
	 * @param activity The activity used to access the content resolver
	 * @param idSong   The id of the song
	 * @return the uri of the inserted image entry
	 */
	private static Uri createImageUri( Activity activity, long idSong )
	{
		// The timestamp has second resolution, so entries made for the same song in different
		// seconds get different titles. Song 7, for example, gets the app name + "_coverart7" + a
		// 12-digit yyMMddHHmmss string.
		DateFormat formatter = new SimpleDateFormat( "yyMMddHHmmss", Locale.getDefault() );
		String dateStr = formatter.format( Calendar.getInstance().getTime() );

		String path = activity.getString( R.string.app_name ) + "_coverart" + idSong + dateStr;

		ContentResolver contentResolver = activity.getContentResolver();
		ContentValues contentValues = new ContentValues();
		contentValues.put( MediaStore.Images.Media.TITLE, path );

		// Only a title is set. The returned content URI is the one handed to the camera as its
		// output target, and it can be null if the provider does not insert the row.
		return contentResolver.insert( MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues );

	}

	public static boolean hasAndroid10()
	{
		// True from API 29 upward.
		return Build.VERSION.SDK_INT > Build.VERSION_CODES.P;
	}

	public static boolean hasHoneycomb()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	public static boolean hasHoneycombMR1()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1;
	}

	public static boolean hasJellyBean()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
	}

	public static boolean hasKitKat()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	}

	public static boolean hasLollipop()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	}

	/**
	 * Appends a track to the end of the playlist-tracks URI given. On the main thread it
	 * re-dispatches itself to the disk-IO executor and returns at once; on any other thread it
	 * runs synchronously. The new play_order is one more than the highest existing one, so an
	 * empty playlist gets 0 and a playlist whose last entry is 4 gets 5.
	 */
	public static void insertTrackToPlaylist( @NonNull ContentResolver cr, @NonNull Long trackId, @NonNull Uri uri )
	{
		if ( Looper.myLooper() == Looper.getMainLooper() )
		{
			CrossDJApplication.appExecutors.diskIO().execute( () -> insertTrackToPlaylist( cr, trackId, uri ) );
		}
		else
		{
			int base = -1;

			// Sorting ascending by play_order makes moveToLast land on the largest value. A null
			// cursor or an empty result leaves base at -1.
			Cursor cursor = cr.query( uri, new String[]{"play_order"}, null,
					null, "play_order" );
			if ( cursor != null )
			{
				if ( cursor.moveToLast() )
				{
					base = cursor.getInt( 0 );
				}
				cursor.close();
			}

			base = base + 1;

			ContentValues values = new ContentValues();
			// ref_table and ref_id point the new playlist row at a track in the collection table.
			values.put( "ref_table", "collection" );
			values.put( "ref_id", trackId );
			values.put( "play_order", base );

			cr.insert( uri, values );
		}
	}

	public static boolean isRemoteTrack( String pathToCheck )
	{
		if ( pathToCheck == null )
		{
			return false;
		}
		return pathToCheck.startsWith( "https://" ) || pathToCheck.startsWith( "remote-track://" ) ||
				pathToCheck.startsWith( "http://" );
	}

	/**
	 * Lets the user pick an image from the gallery or take a picture with the camera
	 */
	public static Uri launchImagePickIntent( final Activity activity, long idSong, final Fragment f )
	{
		Intent pickImage = new Intent( Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI );
		File imageFile = new File( Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_PICTURES ),
				"mix_cover_" + idSong + ".png" );

		// The media-store entry is created before the user chooses, and its URI is returned
		// whether the user picks, shoots a photo or cancels. The caller keeps it to read the photo
		// when request code 1 comes back.
		final Uri imageLink = createImageUri( activity, idSong );

		final Intent pick = new Intent( Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI );
		final Intent chooser = new Intent( MediaStore.ACTION_IMAGE_CAPTURE );
		// EXTRA_OUTPUT tells the camera app to write the full image into that entry.
		chooser.putExtra( MediaStore.EXTRA_OUTPUT, imageLink );

		AlertDialog.Builder chooserAlertDialog = new AlertDialog.Builder( activity );
		chooserAlertDialog.setTitle( R.string.select_the_action );
		chooserAlertDialog.setItems( R.array.imageChooserActions, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick( DialogInterface dialog, int which )
			{
				Intent result = null;
				int requestCode = 0;
				// Item 0 opens the gallery with request code 0, and item 1 opens the camera with
				// request code 1. Any other index returns without starting anything.
				switch ( which )
				{
					case 0:
						result = pick;
						requestCode = 0;
						break;
					case 1:
						result = chooser;
						requestCode = 1;
						break;
					default:
						return;
				}

				// Starting from the fragment routes the result to the fragment's onActivityResult;
				// without a fragment the activity receives it.
				if ( f != null )
				{
					f.startActivityForResult( result, requestCode );
				}
				else
				{
					activity.startActivityForResult( result, requestCode );
				}
			}
		} );

		chooserAlertDialog.show();

		return imageLink;
	}

	/**
	 * Removes a playlist on the disk-IO executor and reports through the returned LiveData. The
	 * value is null while pending, true if a row was updated or deleted, and false if the query
	 * failed, the id was not found or no row changed. It must be called on the main thread,
	 * because setValue is used for the initial null.
	 */
	public static LiveData<Boolean> removePlaylist( @NonNull ContentResolver cr, long playlistId )
	{
		final MutableLiveData<Boolean> liveData = new MutableLiveData<>();
		liveData.setValue( null );
		CrossDJApplication.appExecutors.diskIO().execute( new ResolverLiveDataRunnable( playlistId, cr, liveData ) );
		return liveData;
	}

	/**
	 * The disk-IO part of removePlaylist (run by ResolverLiveDataRunnable).
	 */
	static void removePlaylistInBackground( long playlistId, ContentResolver cr, MutableLiveData<Boolean> liveData )
	{
		String[] selectionArgs = new String[]{String.valueOf( playlistId )};
		Uri playlistsUri = CrossMediaStore.Playlists.CONTENT_URI;
		Cursor cursor = cr.query( playlistsUri, new String[]{"isModified", "android_playlist_id"}, "_id = ?",
				selectionArgs, null );
		if ( cursor == null )
		{
			liveData.postValue( false );
			return;
		}
		if ( cursor.moveToFirst() )
		{
			// Column 1 is android_playlist_id, and any value of 0 or more takes the hide
			// branch while negative values are deleted. The cursor is closed before the write,
			// so it is not held open during the update or delete.
			long androidPlaylistId = cursor.getLong( 1 );
			cursor.close();
			if ( androidPlaylistId >= 0 )
			{
				// Playlists with an Android playlist id are hidden rather than deleted
				ContentValues values = new ContentValues();
				values.put( "isVisible", 0 );
				values.put( "isModified", 0 );
				// isModified is reset to 0 together with the visibility flag. The result is
				// true when at least one row was updated.
				liveData.postValue( cr.update( playlistsUri, values, "_id = ?", selectionArgs ) > 0 );
			}
			else
			{
				liveData.postValue( cr.delete( playlistsUri, "_id = ?", selectionArgs ) > 0 );
			}
		}
		else
		{
			cursor.close();
			liveData.postValue( false );
		}
	}

	/**
	 * Generate a non-existing filename using original filename and appending an index at the end.
	 * Exemple :
	 * file.txt
	 * file(1).txt
	 * file(2).txt
	 * file(3).txt...
	 *
	 * @param originalFile       directory in which the file is to be created
	 * @param newSuggestedName   file desired name without extension (ex : "myfile")
	 * @param preferredExtension extension to provide
	 * @return available filename string that can be used, or null if the iteration limit is reached
	 */
	public static String generateNonExistentFilename( File originalFile, String newSuggestedName, String preferredExtension, int iterationLimitBeforeGiveUp )
	{
		// The first candidate uses the name exactly as given, before any suffix is stripped, so a
		// free "mix(2).wav" is returned unchanged.
		File result = new File( originalFile, newSuggestedName + ( preferredExtension != null ? preferredExtension : "" ) );
		int iteration = 1;

		//if is a copy about modify -> remove last copy suffix
		int lastParenthesisIndex = newSuggestedName.lastIndexOf( ")" );
		// Strips a trailing numeric copy suffix so numbering restarts from the base name: "mix(2)"
		// becomes "mix". "mix(a)", "mix()" and "(3)" are kept, because the text in parentheses
		// must be digits, must not be empty, and must come after at least one character.
		if ( lastParenthesisIndex == newSuggestedName.length() - 1 )
		{
			int lastParenthesisStartIndex = newSuggestedName.lastIndexOf( "(" );
			if ( lastParenthesisStartIndex > 0 && lastParenthesisStartIndex + 1 < lastParenthesisIndex )
			{
				String numberInParenthesis = newSuggestedName.substring( lastParenthesisStartIndex + 1, lastParenthesisIndex );
				if ( numberInParenthesis.matches( "\\d*" ) )
				{
					newSuggestedName = newSuggestedName.substring( 0, lastParenthesisStartIndex );
				}
			}
		}

		// Tries name(1), name(2) and so on. With a limit of 4 and mix.wav, mix(1).wav and
		// mix(2).wav all taken, building mix(3) raises iteration to 4, and null is returned if
		// mix(3).wav is also taken. A limit of 0 or less never gives up.
		while ( result.exists() )
		{
			String newTrackName = newSuggestedName + "(" + iteration + ")" + ( preferredExtension != null ?
					preferredExtension : "" );
			iteration++;
			result = new File( originalFile, newTrackName );
			if ( iterationLimitBeforeGiveUp > 0 && iteration >= iterationLimitBeforeGiveUp && result.exists() )
			{
				return null;
			}
		}
		// Only the file name is returned, not its path inside the directory.
		return result.getName();
	}

	/**
	 * Opens an email chooser prefilled with the user's text followed by a diagnostics block. The
	 * block lists app version, track count, locale, device build fields, RAM and storage figures,
	 * engine cache use and audio settings. If no app can handle the intent, a toast is shown
	 * instead.
	 */
	public static void sendEmail( Context context, String emailBody )
	{
		Resources res = context.getResources();
		String appName = res.getString( R.string.app_name );
		String appVersion = "";

		try
		{
			// If the lookup fails, the version stays an empty string and the email is still built.
			PackageInfo pi = context.getPackageManager().getPackageInfo( context.getPackageName(), 0 );

			appVersion = pi.versionName;
		}
		catch ( PackageManager.NameNotFoundException nnfe )
		{

			nnfe.printStackTrace();
		}

		String lineSeparator = System.getProperty( "line.separator" );
		Locale currentLocale = Locale.getDefault();

		StringBuilder fullEmailBodySB = new StringBuilder();

		fullEmailBodySB.append( emailBody + lineSeparator ).append( lineSeparator ).append( lineSeparator ).append( lineSeparator ).append( "-----------" + lineSeparator ).append( "System information :" + lineSeparator ).append( appName + " : " + appVersion + lineSeparator ).append( "Tracks : " + SongsSynchronizer.numberOfTracks + lineSeparator ).append( "Locale : " + currentLocale.getDisplayName() + lineSeparator ).append( "Country : " + currentLocale.getISO3Country() + " (" + currentLocale.getCountry() + ")" + lineSeparator ).append( "Language : " + currentLocale.getISO3Language() + " (" + currentLocale.getLanguage() + ")" + lineSeparator ).append( "API Level : " + Build.VERSION.SDK_INT + lineSeparator ).append( "Model : " + Build.MODEL + lineSeparator ).append( "Brand : " + Build.BRAND + lineSeparator ).append( "Manufacturer : " + Build.MANUFACTURER + lineSeparator ).append( "Product : " + Build.PRODUCT + lineSeparator ).append( "Device : " + Build.DEVICE + lineSeparator ).append( "Cpu abi : " + Build.CPU_ABI + " , " + Build.CPU_ABI2 + lineSeparator ).append( "Serial : " + Build.SERIAL + lineSeparator ).append( "RAM : " + MemoryUtils.GetRAMSizeString( context ) + lineSeparator ).append( "External ROM : " + MemoryUtils.getAvailableExternalMemorySizeString() + "/" + MemoryUtils.getTotalExternalMemorySizeString() + lineSeparator ).append( "Internal ROM : " + MemoryUtils.getAvailableInternalMemorySizeString() + "/" + MemoryUtils.getTotalInternalMemorySizeString() + lineSeparator ).append( "Cache Memory Used : " + MixSession.getDjMixInstance().engine().getTotalMemoryUsedForCaching() + lineSeparator );

		// Index 0 is reported as the sampling rate, 1 as the buffer size and 2 under the Neon
		// label, so the array needs at least three entries.
		int[] infoEmailTable = DjMixSession.instance.getInfoForEmail();

		fullEmailBodySB.append( "Neon : " + infoEmailTable[2] + lineSeparator ).append( "SamplingRate : " + infoEmailTable[0] + "   BufferSize : " + infoEmailTable[1] + lineSeparator );

		Intent emailIntent = new Intent( Intent.ACTION_SEND );
		emailIntent.setType( "text/plain" );
		emailIntent.putExtra( Intent.EXTRA_EMAIL, new String[]{"support@feedback.example"} );
		emailIntent.putExtra( Intent.EXTRA_SUBJECT, "[Android] Cross DJ feedback" );
		emailIntent.putExtra( Intent.EXTRA_TEXT, fullEmailBodySB.toString() );

		try
		{
			context.startActivity( Intent.createChooser( emailIntent, context.getString( R.string.send_mail ) ) );
		}
		catch ( android.content.ActivityNotFoundException ex )
		{
			Toast.makeText( context, context.getResources().getString( R.string.there_are_no_email_clients_installed ),
					Toast.LENGTH_SHORT ).show();
		}
	}

	/**
	 * Only Wi-Fi and mobile networks are checked, and each must be connected, not merely
	 * available. Any other network type counts as no connection.
	 */
	public static boolean doWeHaveInternet( Context context )
	{
		ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService( Context.CONNECTIVITY_SERVICE );
		NetworkInfo wifiNetwork = connectivityManager.getNetworkInfo( ConnectivityManager.TYPE_WIFI );
		NetworkInfo mobileNetwork = connectivityManager.getNetworkInfo( ConnectivityManager.TYPE_MOBILE );

		boolean isWifiAvailable = wifiNetwork != null && wifiNetwork.isConnected();
		boolean isMobileAvailable = mobileNetwork != null && mobileNetwork.isConnected();

		return isWifiAvailable || isMobileAvailable;

	}

	/**
	 * Shows a name prompt. On OK, the disk-IO executor checks for an existing playlist with that
	 * name, creates the playlist flagged as modified, and adds the given track as its first entry
	 * if an id was passed. Toasts and dismissal go back through the main-thread executor.
	 */
	public static void createNewPlaylistDialog( @NonNull Activity activity, @Nullable Long trackIdForPlaylist )
	{
		AlertDialog.Builder playlistCreationDialog = new AlertDialog.Builder( activity );

		EditText inputEditText = new EditText( activity );
		inputEditText.setHint( R.string.playlist_name );

		playlistCreationDialog.setTitle( R.string.create_new_playlist );
		playlistCreationDialog.setView( inputEditText );

		//same parameter for the positive and negative buttons
		DialogInterface.OnClickListener listener = new EditTextClickListener( inputEditText, activity, trackIdForPlaylist );

		playlistCreationDialog.setPositiveButton( R.string.ok, listener );
		playlistCreationDialog.setNegativeButton( R.string.cancel, listener );

		playlistCreationDialog.show();
	}


	/**
	 * The buttons of createNewPlaylistDialog (EditTextClickListener). The text is read here on the
	 * main thread, before the work moves to the disk-IO worker.
	 */
	static void onPlaylistNameChosen( EditText inputEditText, Activity activity, Long trackIdForPlaylist, DialogInterface dialog, int which )
	{
		if ( which == DialogInterface.BUTTON_NEGATIVE )
		{
			dialog.cancel();
		}
		else if ( which == DialogInterface.BUTTON_POSITIVE )
		{
			String playlistName = inputEditText.getText().toString();
			ContentResolver contentResolver = activity.getContentResolver();
			CrossDJApplication.appExecutors.diskIO().execute(
					new ResolverDialogRunnable( contentResolver, playlistName, activity, dialog, trackIdForPlaylist ) );
		}
	}

	/**
	 * The disk-IO part of createNewPlaylistDialog (ResolverDialogRunnable): checks for an existing
	 * playlist with that name, creates the playlist flagged as modified, and adds the given track as
	 * its first entry if an id was passed.
	 */
	static void createPlaylist( ContentResolver contentResolver, String playlistName, Activity activity, DialogInterface dialog, Long trackIdForPlaylist )
	{
		String[] selectionArgs = new String[]{playlistName};
		Uri playlistsUri = CrossMediaStore.Playlists.CONTENT_URI;
		// Playlist names are compared with an exact match on the name column.
		Cursor cursor = contentResolver.query( playlistsUri, null, "name = ?", selectionArgs, null );
		if ( cursor == null )
		{
			CrossDJApplication.appExecutors.mainThread().execute( new ActivityDialogRunnable( activity, dialog ) );
			return;
		}

		// Any matching row blocks creation, and the user only gets a toast.
		boolean alreadyExists = cursor.getCount() > 0;
		cursor.close();
		if ( alreadyExists )
		{
			CrossDJApplication.appExecutors.mainThread().execute( new ActivityRunnable( activity ) );
			return;
		}

		ContentValues values = new ContentValues();
		values.put( "name", playlistName );
		values.put( "isModified", 1 );
		Uri newPlaylistUri = contentResolver.insert( playlistsUri, values );
		// The new id is parsed only when the inserted URI ends in digits; otherwise
		// the playlist is created with no tracks.
		if ( trackIdForPlaylist != null && newPlaylistUri != null &&
				TextUtils.isDigitsOnly( newPlaylistUri.getLastPathSegment() ) )
		{
			long newPlaylistId = Long.parseLong( newPlaylistUri.getLastPathSegment() );
			// This already runs on a worker thread, so insertTrackToPlaylist executes
			// synchronously and the dialog is dismissed only after the track row is
			// written.
			insertTrackToPlaylist( contentResolver, trackIdForPlaylist,
					ContentUris.withAppendedId( CrossMediaStore.PlaylistTracks.CONTENT_URI, newPlaylistId ) );
		}
		CrossDJApplication.appExecutors.mainThread().execute( dialog::dismiss );
	}

	/** ActivityDialogRunnable: the playlist could not be created. */
	static void showPlaylistCreationError( Activity activity, DialogInterface dialog )
	{
		Toast.makeText( activity, R.string.an_error_occured_this_playlist_cannot_be_created,
				Toast.LENGTH_SHORT ).show();
		dialog.dismiss();
	}

	/** ActivityRunnable: a playlist with that name already exists. */
	static void showPlaylistAlreadyExists( Activity activity )
	{
		Toast.makeText( activity, R.string.this_playlist_already_exists, Toast.LENGTH_SHORT ).show();
	}

}
