/*
 * Exercises the library's folder scan, listening history, folder explorer, audio analysis and
 * cover-art jobs end to end under Robolectric, with the engine's native classes shadowed and
 * embedded pictures supplied by ShadowTags. Each test gets storage permission, the small
 * MediaStore, a Music folder and an engine session from LibraryJobsTest.prepareDevice. It puts WAV
 * files and MediaStore rows in place and starts the app so the collection syncs. It then opens the
 * library activity for a deck on one drawer item and checks the outcome, either by querying the
 * app's content provider or by reading the rows a list shows. The list helpers here wait for an
 * exact row count, and tearDown destroys the engine session after every test.
 */
package com.evlevan.crossdj;

import static com.evlevan.crossdj.LibraryJobsTest.layout;
import static com.evlevan.crossdj.LibraryJobsTest.openLibrary;
import static com.evlevan.crossdj.LibraryJobsTest.startApp;
import static com.evlevan.crossdj.LibraryJobsTest.waitDiskIO;
import static com.evlevan.crossdj.LibraryJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.evlevan.common.djmix.IMixPlayer;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.fragments.RecyclerViewFragment;
import com.evlevan.common.media.MediaInfo;
import com.evlevan.crossdj.adapters.holders.HistorySongViewHolder;
import com.evlevan.crossdj.adapters.holders.SongViewHolder;
import com.evlevan.crossdj.billing.CrossBillingController;
import com.evlevan.crossdj.fragments.concrete.LocalLibraryPagerFragment;
import com.evlevan.crossdj.fragments.concrete.SongsFragment;
import com.evlevan.crossdj.utils.KeyUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import djstandin.TestWav;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The library's folder scan, history, folder explorer, analysis and cover jobs, from the start (device music in
 * LibraryJobsTest's small MediaStore) through their own screens, read back from the screen or the collection.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.evlevan", shadows = {LibraryJobsTest.ShadowScanner.class, LibraryHistoryJobsTest.ShadowTags.class,
        djstandin.ShadowDjMixListening.class, djstandin.ShadowDjMixPlayer.class, djstandin.ShadowDjMixMixer.class,
        djstandin.ShadowDjMixFx.class, djstandin.ShadowDjMixSampler.class, djstandin.ShadowDjMixAnalyser.class,
        djstandin.ShadowDjMixRecorder.class, djstandin.ShadowDjMixEngine.class, djstandin.ShadowDjMixJuce.class,
        djstandin.ShadowDjMixMidi.class, djstandin.ShadowDjMixRemoteMedia.class})
public class LibraryHistoryJobsTest {

    /** A file's embedded picture (its tags), as the test puts it there. */
    @Implements(MediaMetadataRetriever.class)
    public static class ShadowTags extends ShadowMediaMetadataRetriever {
        /**
         * Static and shared by every retriever instance and every test, keyed by the exact path
         * later passed to setDataSource; a path with no entry means the file has no picture.
         */
        static final Map<String, byte[]> pictures = new HashMap<>();
        /**
         * Remembered per retriever, so getEmbeddedPicture answers for the file most recently set
         * on that instance.
         */
        private String path;

        @Implementation
        @Override
        protected void setDataSource(String path) {
            this.path = path;
        }

        @Implementation
        protected byte[] getEmbeddedPicture() {
            // Returns null for any path the test did not register, which the app sees as a file
            // without embedded art.
            return pictures.get(path);
        }
    }

    private static File music;

    @Before
    public void setUp() throws Exception {
        // Kept in a static field so the helpers below can place files in the same Music folder.
        music = LibraryJobsTest.prepareDevice();
    }

    @After
    public void tearDown() {
        MixSession.destroy();
    }

    /** Songs on the device, each a file on storage and a MediaStore row. */
    private static void deviceSongs(String... titles) {
        for (String t : titles) {
            // Every song gets artist Ann, album First, album id 1, artist id 1 and no genre, so
            // all songs share one album; the cover test relies on that id.
            LibraryJobsTest.addAudio(LibraryJobsTest.wav(music, t).getPath(), t, "Ann", "First", 1, 1, null);
        }
    }

    /** An 8 s mono WAV: a click every 500 ms (120 BPM) over an A minor chord. */
    private static File clickTrack(String name) throws IOException {
        // At 120 BPM, 8 seconds hold 16 clicks, enough for the analysis to settle on a tempo.
        return TestWav.clickTrack(new File(music, name + ".wav"), 8);
    }

    // Returns one column of every row, in the provider's default order, as strings; callers
    // compare the whole list or wait on it.
    private static List<String> query(android.net.Uri uri, String column) {
        List<String> values = new ArrayList<>();
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, null, null, null)) {
            while (c.moveToNext()) {
                // A NULL cell is read as null, which the analysis and cover tests wait on until
                // the background job fills it in.
                values.add(c.getString(c.getColumnIndexOrThrow(column)));
            }
        }
        return values;
    }

    private static Fragment shown(FragmentActivity activity) {
        // Idles first so a pending fragment transaction is committed before the container is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.collection_container);
    }

    /** The first text of each row of a list, once it shows the expected number of rows. */
    private static List<String> rows(Fragment fragment, int count) {
        // Waits until the adapter holds exactly count rows, up to waitFor's 10 seconds. For
        // example, rows(history, 2) blocks until the second session appears. Then it lays the list
        // out so a holder exists for each position.
        RecyclerView rv = fragment.getView().findViewById(R.id.recycler_view);
        waitFor(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == count);
        layout(rv);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Positions must fit the 5000-pixel-tall layout; a position not laid out has no holder
            // and the call would fail here.
            texts.add(firstText(rv.findViewHolderForAdapterPosition(i).itemView));
        }
        return texts;
    }

    // Returns the first non-empty text found depth first; a TextView itself returns its text even
    // when empty. For a history track row this is the track number "1", which comes before the
    // title.
    private static String firstText(View v) {
        if (v instanceof TextView) {
            return ((TextView) v).getText().toString();
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            String t = firstText(((ViewGroup) v).getChildAt(i));
            if (t != null && !t.isEmpty()) {
                return t;
            }
        }
        return null;
    }

    private static RecyclerView.ViewHolder row(Fragment fragment, int position) {
        RecyclerView rv = fragment.getView().findViewById(R.id.recycler_view);
        // Measured and laid out again on each call, so positions that appeared since the last
        // layout have holders.
        layout(rv);
        return rv.findViewHolderForAdapterPosition(position);
    }

    private static void tapRow(Fragment fragment, int position) {
        row(fragment, position).itemView.performClick();
        // The click's work is queued on the main looper; idling runs it, along with any fragment
        // change it made.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens a row's menu (its menu button) and picks an item. */
    @SuppressWarnings("unchecked")
    private static void popup(Fragment fragment, int position, int itemId) throws Exception {
        // Clicking the menu button makes the fragment build the popup, which it keeps only in a
        // private weak reference. Reading that field by reflection is the only way to reach the
        // menu.
        row(fragment, position).itemView.findViewById(R.id.item_menu_image_button).performClick();
        Field shownMenu = RecyclerViewFragment.class.getDeclaredField("displayedPopupOptionsRef");
        shownMenu.setAccessible(true);
        PopupMenu menu = ((WeakReference<PopupMenu>) shownMenu.get(fragment)).get();
        // performIdentifierAction returns true only when the id exists and was handled, so an id
        // the row's menu lacks fails the test here.
        assertTrue(menu.getMenu().performIdentifierAction(itemId, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types a name in the session name dialog and presses OK. */
    private static void nameDialog(String name) {
        // The name dialog is found by its own field and button ids rather than an AlertDialog's
        // positive button.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.playlistNameField)).setText(name);
        dialog.findViewById(R.id.buttonOkCreatePlaylist).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    private static void pay(String sku) throws Exception {
        Field owned = CrossBillingController.class.getDeclaredField("ownedSkus");
        owned.setAccessible(true);
        ((Set<String>) owned.get(CrossBillingController.Companion.getInstance())).add(sku);
    }

    // Checks the pick came back the way a deck's library call expects: the activity finishing with
    // deck index 1 under "playerIdx". Every caller opens the library for deck 1. It returns the
    // picked media from "mediaInfoKey".
    private static MediaInfo result(FragmentActivity library) {
        assertTrue(library.isFinishing());
        assertEquals(1, shadowOf(library).getResultIntent().getIntExtra("playerIdx", -1));
        return shadowOf(library).getResultIntent().getParcelableExtra("mediaInfoKey");
    }

    @Test
    public void aFolderScanPutsItsNewFilesInTheCollection() {
        // The file exists on storage without a MediaStore row, so the start's sync leaves the
        // collection empty. Only the folder scan, whose scanner shadow inserts a row per scanned
        // path, can bring Delta in.
        LibraryJobsTest.wav(music, "Delta");
        startApp();
        assertEquals(List.of(), query(CrossMediaStore.Collection.CONTENT_URI, "title"));

        FragmentActivity library = openLibrary(0, R.id.nav_folderExplorer);
        assertTrue(shadowOf(library).clickMenuItem(R.id.action_scan_folder));
        // Waits for the collection to hold exactly one title, so a duplicate insert would also
        // fail.
        waitFor(() -> query(CrossMediaStore.Collection.CONTENT_URI, "title").equals(List.of("Delta")));
        assertEquals(library.getString(R.string.file_scanning_completed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tracksOnADeckAreRecordedAndTheHistoryScreensListStartRenameOpenLoadAndDeleteSessions() throws Exception {
        deviceSongs("Alpha");
        startApp();
        // a deck loads the song (as PlayerFragment does with the library's result), then plays it
        MediaInfo alpha = new MediaInfo();
        // The MediaInfo is filled from the collection's own row (its id, track_id and path), the
        // fields a deck load carries.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(CrossMediaStore.Collection.CONTENT_URI,
                null, null, null, null)) {
            c.moveToFirst();
            alpha.Id = c.getLong(c.getColumnIndexOrThrow("_id"));
            alpha.mvUniqueId = c.getString(c.getColumnIndexOrThrow("track_id"));
            alpha.filePath = c.getString(c.getColumnIndexOrThrow("_data"));
            alpha.title = "Alpha";
        }
        // Loads onto deck 0; the history must record that load as the first track of a new
        // session.
        MixSession.getInstance().mediaLoader().loadMedia(alpha, 0, null, true);
        waitFor(() -> query(CrossMediaStore.History.CONTENT_URI, "name").size() == 1);
        // The session id is needed to build the URI of that session's track list.
        long session = Long.parseLong(query(CrossMediaStore.History.CONTENT_URI, "_id").get(0));
        // the session starts with the track: it starts at 0 (times are from the session's start)
        assertEquals(List.of("0"), query(CrossMediaStore.HistoryTracks.getContentUri(session), "start_time"));
        // The deck is set playing before the library opens, so the history screens are shown with
        // a track live.
        MixSession.getInstance().player().setPlayerState(0, IMixPlayer.PlayerState.PLAY);

        FragmentActivity library = openLibrary(1, R.id.nav_history);
        Fragment history = shown(library);
        // A session made by a deck load gets a default name beginning "DJ Session".
        assertTrue(rows(history, 1).get(0).startsWith("DJ Session"));
        popup(history, 0, 1);
        nameDialog("Warm up");
        assertTrue(shadowOf(library).clickMenuItem(R.id.history_new_session));
        nameDialog("Late set");
        // Compared as sets because the order in which the two sessions are listed is not part of
        // the check.
        assertEquals(Set.of("Warm up", "Late set"), Set.copyOf(rows(history, 2)));

        // The position is looked up again instead of assumed, since the rename may have moved the
        // session in the list.
        int warmUp = rows(history, 2).indexOf("Warm up");
        tapRow(history, warmUp);
        Fragment tracks = shown(library);
        assertEquals(List.of("1"), rows(tracks, 1)); // track number, then the title
        // The title lives in its own view on the history holder, so it is read there rather than
        // through firstText.
        assertEquals("Alpha", ((HistorySongViewHolder) row(tracks, 0)).songTitleTextView.getText().toString());
        tapRow(tracks, 0);
        MediaInfo loaded = result(library);
        // Loading from history must give back the same file and track id that the deck loaded.
        assertEquals(alpha.filePath, loaded.filePath);
        assertEquals(alpha.mvUniqueId, loaded.mvUniqueId);

        // The previous library instance finished when it returned the pick, so a fresh one is
        // opened.
        library = openLibrary(1, R.id.nav_history);
        history = shown(library);
        popup(history, rows(history, 2).indexOf("Late set"), 2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the delete is confirmed, the list must settle at one row, the session left
        // standing.
        assertEquals(List.of("Warm up"), rows(history, 1));
    }

    @Test
    public void theFolderExplorerQueuesAFolderOnlyOncePaidBrowsesDownAndUpQueuesAndLoadsAFile() throws Exception {
        deviceSongs("Alpha", "Bravo");
        startApp();
        FragmentActivity library = openLibrary(1, R.id.nav_folderExplorer);
        Fragment root = shown(library);
        RecyclerView rv = root.getView().findViewById(R.id.recycler_view);
        // The storage root's entry count depends on what else is on it, so it is read rather than
        // fixed, and the Music folder is located by name.
        waitFor(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() > 0);
        int entries = rv.getAdapter().getItemCount();
        int folder = rows(root, entries).indexOf("Music");

        popup(root, folder, R.id.action_add_to_queue);
        // Without the automix purchase, the menu item adds nothing to the queue.
        assertEquals(List.of(), query(CrossMediaStore.AutomixQueue.CONTENT_URI, "title"));
        pay("automix");
        popup(root, folder, R.id.action_add_to_queue);
        // The folder holds Alpha and Bravo, so a paid folder add queues both.
        waitFor(() -> query(CrossMediaStore.AutomixQueue.CONTENT_URI, "title").size() == 2);

        tapRow(root, folder);
        Fragment inMusic = shown(library);
        assertEquals(List.of("Alpha", "Bravo"), rows(inMusic, 2));
        // up to the storage root and down again
        inMusic.getView().findViewById(R.id.FAB_back_btn).performClick();
        // Going back up must show the storage root again with Music at the same position it had
        // before.
        root = shown(library);
        assertEquals("Music", rows(root, entries).get(folder));
        tapRow(root, folder);
        inMusic = shown(library);
        rows(inMusic, 2);
        popup(inMusic, 0, R.id.action_add_to_queue);
        waitFor(() -> query(CrossMediaStore.AutomixQueue.CONTENT_URI, "title").size() == 3);
        // A single-file add is appended after the folder's two songs, so Alpha is third (index 2)
        // in queue order.
        assertEquals("Alpha", query(CrossMediaStore.AutomixQueue.CONTENT_URI, "title").get(2));
        tapRow(inMusic, 1);
        // Tapping a file row loads that file to the deck and finishes the library.
        assertEquals(new File(music, "Bravo.wav").getPath(), result(library).filePath);
    }

    @Test
    public void analysingTheSongListWritesBpmAndKeyToTheCollection() throws Exception {
        File click = clickTrack("Click");
        LibraryJobsTest.addAudio(click.getPath(), "Click", "Ann", "First", 1, 1, null);
        startApp();
        FragmentActivity library = openLibrary(0, R.id.nav_localLibrary);
        LocalLibraryPagerFragment pager = (LocalLibraryPagerFragment) shown(library);
        // Page 1 of the local library is the songs tab, whose tool bar menu offers the analysis
        // action.
        pager.getViewPager().setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(library).clickMenuItem(R.id.action_analysis));
        // Analysis runs in the background; the bpm column stays NULL until the result is written.
        waitFor(() -> query(CrossMediaStore.Collection.CONTENT_URI, "bpm").get(0) != null);
        // Allows 1 BPM either side of the 120 BPM click spacing.
        assertEquals(120.0, Double.parseDouble(query(CrossMediaStore.Collection.CONTENT_URI, "bpm").get(0)), 1.0);
        // The collection stores the key as an index; KeyUtils turns the A minor chord's index into
        // "8A".
        assertEquals("8A", KeyUtils.getKeyFromIndex(Integer.parseInt(query(CrossMediaStore.Collection.CONTENT_URI, "harmonic_key").get(0))));
        // Fragments hosted by a pager adapter are tagged "android:switcher:<pager id>:<position>",
        // so this finds the songs page at position 1.
        Fragment songs = pager.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":1");
        // The list row shows the key after an eighth-note sign and updates once the analysed value
        // reaches it.
        waitFor(() -> ((SongViewHolder) row(songs, 0)).songKeyTextView.getText().toString().equals("\u266A8A"));
    }

    @Test
    public void aSongsCoverIsTakenFromItsFileTagsElseFromItsAlbum() throws Exception {
        deviceSongs("Alpha", "Bravo");
        Bitmap cover = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        // An 8 by 8 picture of opaque red, compressed to PNG and registered as Alpha's embedded
        // picture; Bravo gets none.
        cover.eraseColor(0xffff0000);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        cover.compress(Bitmap.CompressFormat.PNG, 100, png);
        ShadowTags.pictures.put(new File(music, "Alpha.wav").getPath(), png.toByteArray());
        startApp();
        FragmentActivity library = openLibrary(0, R.id.nav_localLibrary);
        LocalLibraryPagerFragment pager = (LocalLibraryPagerFragment) shown(library);
        pager.getViewPager().setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        SongsFragment songs = (SongsFragment) pager.getChildFragmentManager().getFragments().stream()
                .filter(f -> f instanceof SongsFragment).findFirst().get();
        // Waiting for both rows makes the songs list bind them, which starts the cover lookups.
        rows(songs, 2);
        // Waits until no song's cover_art is still NULL, since covers are filled in after the rows
        // appear.
        waitFor(() -> !query(CrossMediaStore.Collection.CONTENT_URI, "cover_art").contains(null));
        List<String> titles = query(CrossMediaStore.Collection.CONTENT_URI, "title");
        List<String> covers = query(CrossMediaStore.Collection.CONTENT_URI, "cover_art");
        File alphaCover = new File(covers.get(titles.indexOf("Alpha")));
        // A picture found in the file's tags is saved to a file inside a directory named covers,
        // and its path is stored.
        assertEquals("covers", alphaCover.getParentFile().getName());
        assertTrue(alphaCover.isFile());
        // The expected value is 1 because deviceSongs gives every song album id 1.
        assertEquals("1", covers.get(titles.indexOf("Bravo"))); // no picture: the album's id, for the album art

    }
}
