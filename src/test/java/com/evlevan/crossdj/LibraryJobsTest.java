/*
 * Runs the music library's jobs end to end under Robolectric. FakeMediaStore is an in-memory
 * SQLite provider registered under the MediaStore authority, and ShadowScanner turns scanned files
 * into rows of it. The engine's native classes are shadowed. prepareDevice grants storage,
 * registers the providers, creates the Music folder and opens the engine session; startApp runs
 * the splash screen and waits for the disk thread, so the collection has synced the device rows.
 * openLibrary starts the library activity as a deck would. The helpers then drive its tabs, menus,
 * dialogs and lists by laying lists out at a fixed size and idling the main looper, and check
 * results in the app's content provider.
 */
package com.evlevan.crossdj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import djstandin.TestWav;

import java.time.Duration;
import android.view.Menu;
import android.widget.ListView;
import androidx.appcompat.widget.Toolbar;
import androidx.appcompat.widget.SearchView;
import com.evlevan.crossdj.adapters.holders.AddPlaylistSongsViewHolder;
import org.robolectric.android.controller.ActivityController;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import androidx.appcompat.widget.PopupMenu;
import com.evlevan.common.fragments.RecyclerViewFragment;
import java.lang.ref.WeakReference;
import android.widget.TextView;
import android.content.DialogInterface;
import android.view.MotionEvent;
import android.app.AlertDialog;
import org.robolectric.shadows.ShadowDialog;
import java.lang.reflect.Field;
import java.util.Set;
import com.evlevan.common.widgets.DragAndDropRecyclerView;
import com.evlevan.crossdj.app.AutomixQueueActivity;
import com.evlevan.crossdj.fragments.concrete.AlbumsFragment;
import com.evlevan.crossdj.fragments.concrete.ArtistsFragment;
import com.evlevan.crossdj.fragments.concrete.GenresFragment;
import com.evlevan.crossdj.fragments.concrete.PlaylistSongsFragment;
import com.evlevan.crossdj.fragments.concrete.PlaylistsFragment;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.media.MediaInfo;
import com.evlevan.common.media.MediaQueue;
import com.evlevan.crossdj.billing.CrossBillingController;
import com.evlevan.crossdj.fragments.concrete.LocalLibraryPagerFragment;
import com.evlevan.crossdj.fragments.concrete.SongsFragment;
import com.evlevan.crossdj.providers.CrossContentProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The music library's jobs as the program joins them: the device's music (a small MediaStore kept by
 * the test, tiny WAVs on storage) synced into the collection, the library opened by a deck for a
 * result, its lists tapped, the queue, playlists and history written through the app's own screens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.evlevan", shadows = {LibraryJobsTest.ShadowScanner.class,
        djstandin.ShadowDjMixListening.class, djstandin.ShadowDjMixPlayer.class, djstandin.ShadowDjMixMixer.class,
        djstandin.ShadowDjMixFx.class, djstandin.ShadowDjMixSampler.class, djstandin.ShadowDjMixAnalyser.class,
        djstandin.ShadowDjMixRecorder.class, djstandin.ShadowDjMixEngine.class, djstandin.ShadowDjMixJuce.class,
        djstandin.ShadowDjMixMidi.class, djstandin.ShadowDjMixRemoteMedia.class})
public class LibraryJobsTest {

    /** The device's music store as far as the library reads it: audio rows, and albums, artists, genres made from them. */
    public static class FakeMediaStore extends ContentProvider {
        /**
         * Opened fresh in each provider's onCreate, so each test starts from empty tables.
         */
        SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // create(null) makes an in-memory database, lost when the provider goes away.
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT, title TEXT, date_added INTEGER,"
                    + " date_modified INTEGER, duration INTEGER, artist_id INTEGER, artist TEXT, composer TEXT, album_id INTEGER,"
                    + " album TEXT, year INTEGER, track INTEGER, is_music INTEGER DEFAULT 1, genre_id INTEGER, genre TEXT)");
            // Albums, artists and genres are views grouped over audio rows, so they follow inserts
            // and deletes with no upkeep. album_art is always NULL, so no album offers a picture
            // here. For artists, number_of_albums counts distinct album ids.
            db.execSQL("CREATE VIEW albums AS SELECT album_id AS _id, album_id, album, artist, artist_id, COUNT(*) AS numsongs,"
                    + " COUNT(*) AS number_of_songs, NULL AS album_art, MIN(year) AS minyear, MAX(year) AS maxyear FROM audio GROUP BY album_id");
            db.execSQL("CREATE VIEW artists AS SELECT artist_id AS _id, artist, COUNT(DISTINCT album_id) AS number_of_albums,"
                    + " COUNT(*) AS number_of_tracks FROM audio GROUP BY artist_id");
            // Only rows with a genre_id make a genre, so songs added with a null genre appear in
            // no genre list.
            db.execSQL("CREATE VIEW genres AS SELECT genre_id AS _id, genre AS name FROM audio WHERE genre_id IS NOT NULL GROUP BY genre_id");
            db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY, name TEXT, date_added INTEGER, date_modified INTEGER)");
            return true;
        }

        /**
         * Maps a MediaStore URI to a table and an optional extra condition, switching on the third
         * path segment. For example, external/audio/media/7 gives audio with "_id=7", and
         * external/audio/artists/5/albums gives albums with "artist_id=5". A genre's members come
         * from a subquery over audio that adds an audio_id column, filtered by genre_id. Every
         * other path, such as playlists, falls to the playlists table. A media path longer than
         * three segments must end in a number, or parseLong throws.
         */
        private String[] table(Uri uri) {
            List<String> s = uri.getPathSegments();
            String last = s.get(s.size() - 1);
            switch (s.get(2)) {
                case "media":
                    return new String[]{"audio", s.size() > 3 ? "_id=" + Long.parseLong(last) : null};
                case "albums":
                    return new String[]{"albums", null};
                case "artists":
                    return s.size() > 3 ? new String[]{"albums", "artist_id=" + Long.parseLong(s.get(3))} : new String[]{"artists", null};
                case "genres":
                    return s.size() > 3 ? new String[]{"(SELECT *, _id AS audio_id FROM audio)", "genre_id=" + Long.parseLong(s.get(3))}
                            : new String[]{"genres", null};
                default:
                    return new String[]{"playlists", null};
            }
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            String[] t = table(uri);
            // Combines the caller's selection with the URI's condition. For example, "title=?"
            // with "_id=7" becomes "(title=?) AND _id=7". Either part alone is used as it is, and
            // both missing gives null, so every row matches.
            String where = t[1] == null ? selection : selection == null ? t[1] : "(" + selection + ") AND " + t[1];
            return db.query(t[0], projection, where, args, null, null, sortOrder);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Every insert goes to the audio table, whatever the URI.
            long id = db.insert("audio", null, values);
            // The change is announced on the given URI, so observers of the media store hear of
            // each new song.
            getContext().getContentResolver().notifyChange(uri, null);
            // Returns the new row's URI under the external audio media URI with the inserted id,
            // the form table() maps back to "_id=<id>".
            return Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Only the table is taken from the URI; an id in the URI is ignored and the caller's
            // selection alone chooses the rows.
            return db.delete(table(uri)[0], selection, args);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Like delete, only the caller's selection chooses the rows here.
            return db.update(table(uri)[0], values, selection, args);
        }
    }

    /** The device's media scanner: each file scanned becomes a MediaStore row, then the caller hears of it. */
    @Implements(MediaScannerConnection.class)
    public static class ShadowScanner {
        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                       MediaScannerConnection.OnScanCompletedListener callback) {
            for (String path : paths) {
                // Each scanned path becomes an audio row titled by its file name without ".wav",
                // with artist "Scanned", album "Scans", album id 90 and artist id 9.
                Uri uri = addAudio(path, new File(path).getName().replace(".wav", ""), "Scanned", "Scans", 90, 9, null);
                if (callback != null) {
                    // The caller hears once per path, with that path's new row URI, in the order
                    // the paths were given.
                    callback.onScanCompleted(path, uri);
                }
            }
        }
    }

    private static File music;

    @Before
    public void setUp() throws Exception {
        music = prepareDevice();
    }

    /** Storage granted, the device's music store and its Music folder, and the engine's session; returns the folder. */
    static File prepareDevice() throws Exception {
        // the decks' music service sets the queue and playlist store as it loads
        Class.forName(com.evlevan.crossdj.services.MusicService.class.getName());
        // The grant goes on the application, so every activity and service of the test sees
        // storage as allowed.
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((Application) context).grantPermissions(CrossDJApplication.STORAGE_PERMISSION);
        // Registering under MediaStore.AUTHORITY routes every content URI of the device's media
        // store to FakeMediaStore.
        Robolectric.setupContentProvider(FakeMediaStore.class, MediaStore.AUTHORITY);
        // Picasso's provider is set up so image loading in the lists has its context.
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class);
        File music = new File(Environment.getExternalStorageDirectory(), "Music");
        music.mkdirs();
        MediaQueue.getInstance(context);
        MixSession.create(context, new MixSession.Mode[]{MixSession.Mode.MANUAL}, null);
        // Returned so each test class keeps its own static reference to the folder for placing
        // files.
        return music;
    }

    @After
    public void tearDown() {
        // Destroys the session prepareDevice created, so the next test can create its own.
        MixSession.destroy();
    }

    /** A 20 ms mono WAV of silence. */
    static File wav(File dir, String name) {
        try {
            return TestWav.silence(new File(dir, name + ".wav"), 441);
        } catch (IOException e) {
            // Wrapped in an unchecked exception so callers inside loops and lambdas need no throws
            // clause.
            throw new RuntimeException(e);
        }
    }

    // Inserts one song row through the content resolver, so FakeMediaStore also notifies
    // observers. The duration is 10 and the track is 1. The returned URI ends in the new id.
    static Uri addAudio(String path, String title, String artist, String album, long albumId, long artistId, String genre) {
        ContentValues v = new ContentValues();
        v.put("_data", path);
        v.put("_display_name", new File(path).getName());
        v.put("title", title);
        v.put("duration", 10);
        v.put("artist", artist);
        v.put("artist_id", artistId);
        v.put("album", album);
        v.put("album_id", albumId);
        v.put("track", 1);
        if (genre != null) {
            v.put("genre", genre);
            // The genre id is the name's hash masked to 16 bits, always from 0 to 65535. Songs
            // given the same genre name therefore share one genre.
            v.put("genre_id", genre.hashCode() & 0xffff);
        }
        return RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v);
    }

    /** Puts songs on the device: title, artist, album (ids from the artist's and album's names). */
    private static void deviceSongs(String... titleArtistAlbumGenre) {
        // Reads the arguments in groups of four: title, artist, album and genre, where the genre
        // may be null. A count that is not a multiple of four runs past the array's end. Album and
        // artist ids are the names' masked hashes, so songs with the same album name share one
        // album row and songs with the same artist share one artist. For example, Bravo and
        // Charlie by Bob form one artist with two albums.
        for (int i = 0; i < titleArtistAlbumGenre.length; i += 4) {
            String t = titleArtistAlbumGenre[i];
            addAudio(wav(music, t).getPath(), t, titleArtistAlbumGenre[i + 1], titleArtistAlbumGenre[i + 2],
                    titleArtistAlbumGenre[i + 2].hashCode() & 0xffff, titleArtistAlbumGenre[i + 1].hashCode() & 0xffff,
                    titleArtistAlbumGenre[i + 3]);
        }
    }

    static void waitFor(BooleanSupplier condition) {
        // Polls for at most 10 seconds of wall time, idling the main looper before each check. The
        // condition is therefore always tested after the latest posted work has run.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // Past the deadline the test fails with "timed out" instead of looping forever.
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Waits until the app's disk thread has done what was handed to it. */
    static void waitDiskIO() {
        // Queues a countdown on the app's disk executor and waits up to 10 seconds for it to run.
        // It then idles the main looper, so results the disk work posted back are delivered before
        // the test reads the screen.
        CountDownLatch latch = new CountDownLatch(1);
        CrossDJApplication.appExecutors.diskIO().execute(latch::countDown);
        try {
            assertTrue(latch.await(10, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Reads one column of the app's collection, optionally sorted, for example collection("title",
    // "title") to get titles alphabetically.
    private static List<String> collection(String column, String order) {
        List<String> values = new ArrayList<>();
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(CrossMediaStore.Collection.CONTENT_URI,
                new String[]{column}, null, null, order)) {
            while (c.moveToNext()) {
                values.add(c.getString(0));
            }
        }
        return values;
    }

    /** The start: the splash screen, permission held, opens the decks; the collection follows the device's music. */
    static void startApp() {
        // setup runs create, start, postCreate, resume and visible; with storage already granted,
        // the splash screen goes on to the decks and its sync.
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        waitDiskIO();
    }

    /** Opens the library as PlayerFragment.displayCollection does for a deck. */
    static FragmentActivity openLibrary(int deck, int drawerItem) {
        // Starts the library the way a deck does: the deck index and the drawer page to show
        // travel as extras.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CollectionActivity.class);
        intent.putExtra("PlayerIdx", deck);
        intent.putExtra("drawerItem", drawerItem);
        FragmentActivity activity = Robolectric.buildActivity(CollectionActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static Fragment shown(FragmentActivity activity) {
        // Unlike the helper in the history tests, this does not idle first; callers idle before
        // relying on it.
        return activity.getSupportFragmentManager().findFragmentById(R.id.collection_container);
    }

    /** The page of the local library's tab, once its list has loaded. */
    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T tab(FragmentActivity activity, int index, Class<T> type) {
        // Switches the pager to the page, idles so the page's fragment exists, and returns the
        // first child fragment of the requested type. The child manager can hold fragments of
        // other pages too; none of the type fails the test.
        LocalLibraryPagerFragment pager = (LocalLibraryPagerFragment) shown(activity);
        pager.getViewPager().setCurrentItem(index);
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : pager.getChildFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return (T) f;
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static RecyclerView list(Fragment fragment) {
        RecyclerView rv = fragment.getView().findViewById(R.id.recycler_view);
        assertNotNull(rv);
        return rv;
    }

    /** The first text of each row shown by a list, once it has rows. */
    private static List<String> rows(Fragment fragment) {
        // Waits only for a non-empty list, so it returns whatever rows are present then; waitRows
        // repeats it until the expected list appears.
        RecyclerView rv = list(fragment);
        waitFor(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() > 0);
        layout(rv);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder h = rv.findViewHolderForAdapterPosition(i);
            // A position with no holder after layout is recorded as null instead of failing.
            texts.add(h == null ? null : firstText(h.itemView));
        }
        return texts;
    }

    // Measures and lays the view out at exactly 800 by 5000 pixels. Robolectric views have no size
    // until then, and the tall height lets every row of these small lists get a holder.
    static void layout(View v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 800, 5000);
    }

    private static String firstText(View v) {
        // A TextView answers with its own text even when empty; the parent's loop then moves on to
        // the next child.
        if (v instanceof TextView) {
            return ((TextView) v).getText().toString();
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                String t = firstText(((ViewGroup) v).getChildAt(i));
                if (t != null && !t.isEmpty()) {
                    return t;
                }
            }
        }
        return null;
    }

    private static void tapRow(Fragment fragment, int position) {
        RecyclerView rv = list(fragment);
        // Laid out before the lookup, so the holder for the tapped position exists.
        layout(rv);
        rv.findViewHolderForAdapterPosition(position).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }


    /** Opens a row's menu (its menu button) and picks an item. */
    @SuppressWarnings("unchecked")
    private static void popup(Fragment fragment, int position, int itemId) throws Exception {
        RecyclerView rv = list(fragment);
        layout(rv);
        rv.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.item_menu_image_button).performClick();
        Field shownMenu = RecyclerViewFragment.class.getDeclaredField("displayedPopupOptionsRef");
        shownMenu.setAccessible(true);
        PopupMenu menu = ((WeakReference<PopupMenu>) shownMenu.get(fragment)).get();
        // Only checks that the item is on the menu. Whether the action was taken is left to what
        // the test reads afterwards, such as an empty queue before paying.
        assertNotNull(menu.getMenu().findItem(itemId));
        menu.getMenu().performIdentifierAction(itemId, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog latestDialog() {
        // Idles first so a dialog posted by the last click is showing before it is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Types a name in the name dialog and presses OK. */
    private static void nameDialog(String name) {
        AlertDialog dialog = latestDialog();
        ((EditText) shadowOf(dialog).getView()).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Unlike the name dialog in the history tests, this one is a plain AlertDialog confirmed
        // by its positive button.
        shadowOf(Looper.getMainLooper()).idle(); // the dialog's handler runs the click, which queues the disk work
        waitDiskIO();
    }

    private static void pay(String sku) throws Exception {
        // Adds the SKU into the billing singleton's private owned set, so gated actions such as
        // queueing proceed with no purchase flow.
        CrossBillingController bc = CrossBillingController.Companion.getInstance();
        Field owned = CrossBillingController.class.getDeclaredField("ownedSkus");
        owned.setAccessible(true);
        ((Set<String>) owned.get(bc)).add(sku);
    }

    private static List<String> queueTitles() {
        List<String> titles = new ArrayList<>();
        // Reads the queue through the app's provider with its standard song columns, in the
        // provider's default order, which the tests treat as queue order.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(CrossMediaStore.AutomixQueue.CONTENT_URI,
                CrossContentProvider.defaultSongColumns, null, null, null)) {
            while (c.moveToNext()) {
                titles.add(c.getString(c.getColumnIndexOrThrow("title")));
            }
        }
        return titles;
    }

    private static void waitRows(Fragment fragment, List<String> expected) {
        // Rereads the rows for up to 5 seconds, idling in between, until they equal the expected
        // list. The assertion afterwards reports the difference when they never do. Each rows()
        // call can itself wait up to 10 seconds for a first row.
        long end = System.currentTimeMillis() + 5000;
        while (!rows(fragment).equals(expected) && System.currentTimeMillis() < end) {
            // A condition that is always true makes waitFor idle the main looper once and return
            // at once.
            waitFor(() -> true);
        }
        assertEquals(expected, rows(fragment));
    }

    /** The fragment the local library's current page shows (a tab or what a row opened in it). */
    private static Fragment page(FragmentActivity activity) {
        // Returns the adapter's fragment for the current page; a row opened inside a tab, such as
        // an album's songs, shows up here in place of the tab.
        LocalLibraryPagerFragment pager = (LocalLibraryPagerFragment) shown(activity);
        shadowOf(Looper.getMainLooper()).idle();
        return pager.getPagerAdapter().getItem(pager.getViewPager().getCurrentItem());
    }

    /** The library's tool bar menu, as the current page filled it. */
    private static Menu toolbarMenu(FragmentActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        // The tool bar menu is filled by the page currently shown, so it is read after idling.
        return ((Toolbar) activity.findViewById(R.id.collection_toolbar)).getMenu();
    }

    private static void search(FragmentActivity activity, String text) {
        ((SearchView) toolbarMenu(activity).findItem(R.id.action_search).getActionView()).setQuery(text, false);
        // The query is set without submitting, so the list filters as typed; "ann" matches the
        // album whose artist is Ann.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the sort popup from the tool bar and picks a column (the same one again turns the order). */
    private static void sortBy(FragmentActivity activity, int column) {
        // The sort item's action view opens a dialog holding a list of columns; the chosen
        // position is clicked on that list.
        toolbarMenu(activity).findItem(R.id.sort_item).getActionView().performClick();
        ListView choices = ShadowDialog.getLatestDialog().findViewById(R.id.sortChoice);
        shadowOf(choices).performItemClick(column);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static MediaInfo picked(FragmentActivity library, int deck) {
        // A pick finishes the library and returns the deck index under "playerIdx", which must
        // match the deck that opened it.
        assertTrue(library.isFinishing());
        Intent result = shadowOf(library).getResultIntent();
        assertEquals(deck, result.getIntExtra("playerIdx", -1));
        return result.getParcelableExtra("mediaInfoKey");
    }

    // Albums first come in title order. Picking sort column 0 again reverses them to Third,
    // Second, First, and search "ann" narrows them to First. Bob's albums keep the reversed order,
    // and Bob's Third holds Charlie. A second library for deck 0 lists the Jazz and Rock genres,
    // filters to Jazz with "ja", and picks Bravo from it.
    @Test
    public void albumsArtistsAndGenresAreSortedSearchedAndOpenedDownToASongForTheDeck() throws Exception {
        deviceSongs("Alpha", "Ann", "First", "Rock", "Bravo", "Bob", "Second", "Jazz", "Charlie", "Bob", "Third", "Jazz");
        startApp();
        FragmentActivity library = openLibrary(1, R.id.nav_localLibrary);
        tab(library, 2, AlbumsFragment.class);
        // The album ids come from name hashes, so the expected first order relies on the app
        // sorting by album name, not by id.
        waitRows(page(library), List.of("First", "Second", "Third"));
        sortBy(library, 0);
        waitRows(page(library), List.of("Third", "Second", "First"));
        search(library, "ann");
        waitRows(page(library), List.of("First"));

        // an artist's albums, an album's songs, a song to the deck
        tab(library, 3, ArtistsFragment.class);
        waitRows(page(library), List.of("Ann", "Bob"));
        tapRow(page(library), 1);
        // the albums keep the order chosen above
        waitRows(page(library), List.of("Third", "Second"));
        tapRow(page(library), 0);
        waitRows(page(library), List.of("Charlie"));
        tapRow(page(library), 0);
        assertEquals("Charlie", picked(library, 1).title);

        library = openLibrary(0, R.id.nav_localLibrary);
        tab(library, 4, GenresFragment.class);
        waitRows(page(library), List.of("Jazz", "Rock"));
        search(library, "ja");
        waitRows(page(library), List.of("Jazz"));
        tapRow(page(library), 0);
        waitRows(page(library), List.of("Bravo", "Charlie"));
        tapRow(page(library), 0);
        assertEquals(new File(music, "Bravo.wav").getPath(), picked(library, 0).filePath);
    }

    private static long songId(String title) {
        // Returns the collection's id for the first row with that title; a missing title fails the
        // test.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(CrossMediaStore.Collection.CONTENT_URI,
                new String[]{"_id"}, "title=?", new String[]{title}, null)) {
            assertTrue(c.moveToFirst());
            return c.getLong(0);
        }
    }

    /** A swipe of the row across the list, as a finger does it. */
    private static void swipe(RecyclerView rv, int position) {
        // Presses 5 pixels below the row's top at x=10 and moves right in 19 steps of 40 pixels,
        // from 40 to 760, each event timed x milliseconds after the press. It lifts at 760 after
        // 800 milliseconds, then lets 2 seconds of main-looper time pass so the swipe's animation
        // and removal finish.
        layout(rv);
        View row = rv.findViewHolderForAdapterPosition(position).itemView;
        float y = row.getTop() + 5;
        long t = SystemClock.uptimeMillis();
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        for (int x = 40; x <= 760; x += 40) {
            rv.dispatchTouchEvent(MotionEvent.obtain(t, t + x, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 800, MotionEvent.ACTION_UP, 760, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void artistGenrePlaylistAndFolderGoToTheQueueAndASwipeOnTheQueueScreenRemovesOne() throws Exception {
        // Bob has Bravo and Charlie, Rock holds only Alpha, and the playlist below will hold
        // Delta. Echo sits alone in a second storage folder named Live.
        deviceSongs("Alpha", "Ann", "First", "Rock", "Bravo", "Bob", "Second", "Jazz", "Charlie", "Bob", "Third", null,
                "Delta", "Dan", "Fourth", null);
        File live = new File(Environment.getExternalStorageDirectory(), "Live");
        live.mkdirs();
        addAudio(wav(live, "Echo").getPath(), "Echo", "Eve", "Fifth", 5, 5, null);
        startApp();
        ContentValues set = new ContentValues();
        set.put("name", "Live set");
        Uri playlist = RuntimeEnvironment.getApplication().getContentResolver().insert(CrossMediaStore.Playlists.CONTENT_URI, set);
        ContentValues song = new ContentValues();
        song.put("ref_table", "collection");
        // A playlist track refers to a collection row by table name and id, which is why Delta's
        // id is looked up after the sync.
        song.put("ref_id", songId("Delta"));
        song.put("play_order", 0);
        RuntimeEnvironment.getApplication().getContentResolver().insert(Uri.withAppendedPath(CrossMediaStore.PlaylistTracks.CONTENT_URI,
                playlist.getLastPathSegment()), song);
        pay("automix");

        FragmentActivity library = openLibrary(0, R.id.nav_localLibrary);
        ArtistsFragment artists = tab(library, 3, ArtistsFragment.class);
        // Each add lands in a different tab or screen: artist Bob adds Bravo and Charlie for 2
        // songs, genre Rock adds Alpha for 3, playlist Live set adds Delta for 4, and folder Live
        // adds Echo for 5.
        popup(artists, rows(artists).indexOf("Bob"), R.id.action_add_to_queue);
        waitFor(() -> queueTitles().size() == 2);
        GenresFragment genres = tab(library, 4, GenresFragment.class);
        popup(genres, rows(genres).indexOf("Rock"), R.id.action_add_to_queue);
        waitFor(() -> queueTitles().size() == 3);
        PlaylistsFragment playlists = tab(library, 0, PlaylistsFragment.class);
        popup(playlists, rows(playlists).indexOf("Live set"), R.id.action_add_to_queue);
        waitFor(() -> queueTitles().size() == 4);
        library = openLibrary(0, R.id.nav_folderExplorer);
        popup(shown(library), rows(shown(library)).indexOf("Live"), R.id.action_add_to_queue);
        waitFor(() -> queueTitles().size() == 5);
        // Songs keep the order in which they were added, so queue order is insertion order across
        // all four sources.
        assertEquals(List.of("Bravo", "Charlie", "Alpha", "Delta", "Echo"), queueTitles());

        FragmentActivity queue = Robolectric.buildActivity(AutomixQueueActivity.class).setup().get();
        Fragment screen = queue.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        waitRows(screen, queueTitles());
        // Swiping position 1 removes Charlie; the others must close up in order.
        swipe(list(screen), 1);
        waitFor(() -> queueTitles().size() == 4);
        assertEquals(List.of("Bravo", "Alpha", "Delta", "Echo"), queueTitles());
        waitRows(screen, queueTitles());
    }

    /** The screen an activity started, running. */
    private static ActivityController<? extends Activity> started(FragmentActivity from, Class<?> type) {
        // The activity must have asked for exactly this screen next; the recorded intent is then
        // built and brought all the way up.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller =
                Robolectric.buildActivity(type.asSubclass(Activity.class), intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    @Test
    public void songsAreAddedToAPlaylistAtOnceAndItsOrderIsEditedByDragging() throws Exception {
        // a recording first: the device's ids and the collection's then differ
        deviceSongs("Mix", "Me", "CrossDJRecords", null, "Alpha", "Ann", "First", null, "Bravo", "Bob", "Second", null,
                "Charlie", "Bob", "Third", null);
        startApp();
        FragmentActivity library = openLibrary(0, R.id.nav_localLibrary);
        PlaylistsFragment playlists = tab(library, 0, PlaylistsFragment.class);
        // The create button opens the name dialog, and nameDialog waits for the disk work that
        // stores the playlist.
        playlists.getView().findViewById(R.id.create_playlist_btn).performClick();
        nameDialog("Night");
        waitRows(playlists, List.of("Night"));
        tapRow(playlists, 0);
        Fragment playlist = page(library);
        assertTrue(playlist instanceof PlaylistSongsFragment);

        // the add-songs screen: tick all three, still ticked when the rows are drawn again, OK
        assertTrue(toolbarMenu(library).performIdentifierAction(R.id.action_add_to_playlist, 0));
        FragmentActivity add = (FragmentActivity) started(library, AddPlaylistSongsActivity.class).get();
        Fragment choices = add.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // The first device song, filed in its own album, is not offered; only the three ordinary
        // songs are listed.
        assertEquals(List.of("Alpha", "Bravo", "Charlie"), rows(choices));
        for (int i = 0; i < 3; i++) {
            tapRow(choices, i);
        }
        // Rebinding every row makes each checkbox take its state from the adapter again, so the
        // ticks must survive a redraw.
        list(choices).getAdapter().notifyDataSetChanged();
        layout(list(choices));
        for (int i = 0; i < 3; i++) {
            assertTrue(((AddPlaylistSongsViewHolder) list(choices).findViewHolderForAdapterPosition(i)).songToAddCheckBox.isChecked());
        }
        add.findViewById(R.id.ok_btn).performClick();
        // OK writes the three songs on the disk thread; waiting for it comes before checking that
        // the screen finished and the playlist filled.
        waitDiskIO();
        assertTrue(add.isFinishing());
        List<String> before = rows(playlist);
        assertEquals(3, before.size());

        // edit: drag the last song to the top by its handle, leave the editor
        assertTrue(toolbarMenu(library).performIdentifierAction(R.id.action_edit_playlist, 0));
        // The editor opens only after disk work queued by the menu action, so that work is waited
        // for first.
        waitDiskIO();
        ActivityController<?> editing = started(library, EditPlaylistSongsActivity.class);
        FragmentActivity edit = (FragmentActivity) editing.get();
        Fragment editor = edit.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        waitRows(editor, before);
        DragAndDropRecyclerView rv = (DragAndDropRecyclerView) list(editor);
        layout(rv);
        View handle = rv.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.move_item_image_button);
        // Pressing the handle of the last row starts the drag; the row is then moved to just below
        // the top row's top edge and released there.
        handle.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        layout(rv);
        View top = rv.findViewHolderForAdapterPosition(0).itemView;
        rv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, top.getTop() + 1, 0));
        rv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, top.getTop() + 1, 0));
        // Dropping the last of three rows at the top gives the order third, first, second.
        List<String> moved = List.of(before.get(2), before.get(0), before.get(1));
        waitRows(editor, moved);
        edit.onBackPressed();
        // The editor is closed and torn down completely before the playlist page is checked for
        // the new order.
        editing.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        waitRows(playlist, moved);
    }

    @Test
    public void startSyncsTheDeviceMusicAndASongTappedInTheListGoesToTheDeckThatAsked() {
        // Bravo is added to the device before Alpha, so the sorted read below proves the sync
        // brought both over independent of insertion order.
        deviceSongs("Bravo", "Ann", "First", null, "Alpha", "Bob", "Second", null);
        startApp();
        assertEquals(List.of("Alpha", "Bravo"), collection("title", "title"));

        FragmentActivity library = openLibrary(1, R.id.nav_localLibrary);
        SongsFragment songs = tab(library, 1, SongsFragment.class);
        List<String> shown = rows(songs);
        assertEquals(2, shown.size());
        // The songs list's own order is not asserted, so Bravo's position is looked up.
        int bravo = shown.indexOf("Bravo");
        tapRow(songs, bravo);

        assertTrue(library.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(library).getResultCode());
        Intent result = shadowOf(library).getResultIntent();
        assertEquals(1, result.getIntExtra("playerIdx", -1));
        MediaInfo media = result.getParcelableExtra("mediaInfoKey");
        assertEquals("Bravo", media.title);
        assertEquals(new File(music, "Bravo.wav").getPath(), media.filePath);
    }

    @Test
    public void aSongRemovedFromTheDeviceLeavesTheCollectionAtTheNextStartBeforeTheDecksOpen() {
        deviceSongs("Alpha", "Ann", "First", null, "Bravo", "Bob", "Second", null);
        startApp();
        // The row is removed from FakeMediaStore only; Bravo's file stays on storage.
        RuntimeEnvironment.getApplication().getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                "title=?", new String[]{"Bravo"});
        MixSession.destroy(); // the splash screen's full sync runs before the decks start the engine's session
        startApp();
        assertEquals(List.of("Alpha"), collection("title", "title"));
        // A session is created again so the test ends in the state tearDown expects to destroy.
        MixSession.create(RuntimeEnvironment.getApplication(), new MixSession.Mode[]{MixSession.Mode.MANUAL}, null);
    }

    @Test
    public void playlistIsCreatedWithASongGetsAnotherOpensLosesASongAndIsDeleted() throws Exception {
        deviceSongs("Alpha", "Ann", "First", null, "Bravo", "Bob", "Second", null);
        startApp();
        FragmentActivity library = openLibrary(0, R.id.nav_localLibrary);
        SongsFragment songs = tab(library, 1, SongsFragment.class);
        List<String> shown = rows(songs);

        // a song's menu: add to a new playlist
        popup(songs, shown.indexOf("Alpha"), R.id.action_add_to_playlist);
        // The first item of the add-to-playlist list leads to naming a new playlist.
        shadowOf(latestDialog()).clickOnItem(0);
        nameDialog("Warm up");
        // another song into the playlist now listed
        popup(songs, shown.indexOf("Bravo"), R.id.action_add_to_playlist);
        // Once Warm up exists, the second item of the same list picks it, adding Bravo to it.
        shadowOf(latestDialog()).clickOnItem(1);
        waitDiskIO();

        PlaylistsFragment playlists = tab(library, 0, PlaylistsFragment.class);
        waitRows(playlists, List.of("Warm up"));
        tapRow(playlists, 0);
        // The opened playlist is found among the pager's child fragments by type.
        PlaylistSongsFragment playlist = (PlaylistSongsFragment) ((LocalLibraryPagerFragment) shown(library)).getChildFragmentManager()
                .getFragments().stream().filter(f -> f instanceof PlaylistSongsFragment).findFirst().get();
        waitRows(playlist, List.of("Alpha", "Bravo"));

        popup(playlist, 0, R.id.action_remove_from_playlist);
        waitDiskIO();
        waitRows(playlist, List.of("Bravo"));

        // Back from a playlist returns to the library's tab instead of closing the library.
        library.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!library.isFinishing());
        playlists = tab(library, 0, PlaylistsFragment.class);
        rows(playlists);
        popup(playlists, 0, R.id.action_remove_playlist);
        waitDiskIO();
        // Counts only playlists with isVisible=1, so the check holds whether the removed
        // playlist's row is gone or only hidden.
        try (Cursor c = library.getContentResolver().query(CrossMediaStore.Playlists.CONTENT_URI, null, "isVisible=1", null, null)) {
            assertEquals(0, c.getCount());
        }
    }

    @Test
    public void songAndAlbumGoToTheQueueOnlyOncePaidAndTheQueueScreenReordersAndClears() throws Exception {
        // Alpha and Bravo share the album First, so queueing that album adds two songs.
        deviceSongs("Alpha", "Ann", "First", null, "Bravo", "Ann", "First", null, "Charlie", "Bob", "Second", null);
        startApp();
        FragmentActivity library = openLibrary(0, R.id.nav_localLibrary);
        SongsFragment songs = tab(library, 1, SongsFragment.class);
        List<String> shown = rows(songs);

        popup(songs, shown.indexOf("Charlie"), R.id.action_add_to_queue);
        // Before the automix purchase the add is refused, leaving the queue empty.
        assertEquals(List.of(), queueTitles());
        pay("automix");
        popup(songs, shown.indexOf("Charlie"), R.id.action_add_to_queue);
        waitFor(() -> queueTitles().size() == 1);
        AlbumsFragment albums = tab(library, 2, AlbumsFragment.class);
        List<String> albumRows = rows(albums);
        popup(albums, albumRows.indexOf("First"), R.id.action_add_to_queue);
        waitFor(() -> queueTitles().size() == 3);
        // Charlie, added first, stays at the head of the queue ahead of the album's songs.
        assertEquals("Charlie", queueTitles().get(0));

        FragmentActivity queue = Robolectric.buildActivity(AutomixQueueActivity.class).setup().get();
        Fragment screen = queue.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        List<String> before = queueTitles();
        waitRows(screen, before);
        // drag the last row to the top
        DragAndDropRecyclerView rv = (DragAndDropRecyclerView) list(screen);
        layout(rv);
        // Starts dragging the third row directly through the list's own move handler, with no
        // touch on a handle.
        rv.manageMoveFromTouch(null, rv.findViewHolderForAdapterPosition(2).itemView, 0);
        View top = rv.findViewHolderForAdapterPosition(0).itemView;
        rv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, top.getTop() + 1, 0));
        rv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, top.getTop() + 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
        List<String> moved = List.of(before.get(2), before.get(0), before.get(1));
        // The new order must already be in the queue provider right after idling, before the
        // screen is reread.
        assertEquals(moved, queueTitles());
        waitRows(screen, moved);

        // The clear button empties the queue at once, with no confirmation to answer.
        screen.getView().findViewById(R.id.automix_clear).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(), queueTitles());
    }

    @Test
    public void anOpenGenreListsASongOfItsGenreThatJoinsTheCollection() throws Exception {
        // Both songs carry Jazz, so the genre list holds a single row.
        deviceSongs("Bravo", "Bob", "Second", "Jazz", "Charlie", "Bob", "Third", "Jazz");
        startApp();
        FragmentActivity library = openLibrary(0, R.id.nav_localLibrary);
        tab(library, 4, GenresFragment.class);
        waitRows(page(library), List.of("Jazz"));
        tapRow(page(library), 0);
        waitRows(page(library), List.of("Bravo", "Charlie"));

        deviceSongs("Delta", "Dan", "Fourth", "Jazz");
        // Starting the app again syncs the newly added Delta into the collection. The genre page
        // left open must then list it without being reopened.
        startApp();
        waitRows(page(library), List.of("Bravo", "Charlie", "Delta"));
    }
}
