/*
 * Robolectric tests that drive the my-mixes screens through their real views, working from a
 * single recorded mix. setUp runs background tasks inline, grants the storage permission, writes a
 * silent WAV into app files and inserts its row through the content resolver, so each test starts
 * with one mix listed at position 0. The tests click the list row's play and edit buttons, the
 * editor's action-bar buttons and cover picker, and the decks' more panel. They then check the
 * outcome through shadows, the mixes provider and the mix engine. tearDown destroys the music
 * service only when the deck test has built one.
 */
package com.evlevan.crossdj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evlevan.common.djmix.MixSession;
import com.evlevan.crossdj.services.MusicService;
import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import djstandin.TestWav;

import java.io.File;
import java.nio.file.Files;

/**
 * My mixes: a recorded mix is listed and plays its preview, its title, comments and cover
 * are edited, and it is loaded on a deck.
 */
@RunWith(RobolectricTestRunner.class)
public class MyMixesJobsTest {

    /**
     * Its path is stored as the row's _data, and the deck test later expects the same path on the
     * loaded media.
     */
    private File mix;

    /**
     * Set only by the deck test and null otherwise, which is why tearDown checks it.
     */
    private ServiceController<MusicService> musicService;

    @After
    public void tearDown() {
        if (musicService != null)
            musicService.destroy();
    }

    @Before
    public void setUp() throws Exception {
        // Runs AsyncTask work on the calling thread, so loads started by the screens are done
        // before assertions without any waiting.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        // Granted before any activity is built, so permission checks made during activity setup
        // see it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CrossDJApplication.STORAGE_PERMISSION);
        mix = new File(RuntimeEnvironment.getApplication().getFilesDir(), "mix1.wav");
        TestWav.silence(mix, 1000);
        // The row CrossSessionManager.finishRecordingSession inserts once the device has scanned the record.
        ContentValues values = new ContentValues();
        values.put("title", "Mix one");
        values.put("duration", "60000");
        values.put("_data", mix.getPath());
        values.put("comments", "Tracklist");
        RuntimeEnvironment.getApplication().getContentResolver().insert(CrossMediaStore.MyMixes.CONTENT_URI, values);
    }

    private static void idle() {
        // Runs every task posted to the main looper, letting adapter updates and click handlers
        // queued by the UI complete.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private MyMixesActivity myMixes() {
        // setup() carries the activity through create, start, resume and visible, and the idle
        // afterwards drains the work those callbacks posted.
        MyMixesActivity activity = Robolectric.buildActivity(MyMixesActivity.class).setup().get();
        idle();
        return activity;
    }

    private static RecyclerView.ViewHolder row(Activity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // No window lays out the list here, so a manual measure and layout over a 1000 by 2000
        // area makes it bind view holders. Without this, findViewHolderForAdapterPosition returns
        // null.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return list.findViewHolderForAdapterPosition(position);
    }

    @Test
    public void aRecordedMixIsListedAndPlaysItsPreview() {
        // Gives the shadow player a 60000 ms duration for the mix's path with no preparation
        // delay, and the seek bar max below is expected to equal that duration.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mix.getPath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
        MyMixesActivity activity = myMixes();
        RecyclerView.ViewHolder row = row(activity, 0);
        assertNotNull(row);
        row.itemView.findViewById(R.id.playMixButton).performClick();
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.myMixBottomLayout).getVisibility());
        assertEquals(60000, ((SeekBar) activity.findViewById(R.id.myMixSeekBar)).getMax());
    }

    /** The device's image store, which the cover pick is read back from. */
    public static class Images extends ContentProvider {
        /**
         * Static so the test can set it before the provider is created. query returns it as the
         * single DATA value.
         */
        static String path;

        @Override public boolean onCreate() { return true; }
        /**
         * Ignores the uri, projection, selection and sort order, so every query yields this one
         * row.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            c.addRow(new Object[]{path});
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void aMixsTitleCommentsAndCoverAreEdited() throws Exception {
        MyMixesActivity list = myMixes();
        row(list, 0).itemView.findViewById(R.id.editMixButton).performClick();
        Intent edit = shadowOf(list).getNextStartedActivity();
        // Uses the exact intent the list started, so whatever extras name the mix reach the
        // editor.
        ActivityController<EditMyMixActivity> c = Robolectric.buildActivity(EditMyMixActivity.class, edit).setup();
        EditMyMixActivity activity = c.get();
        assertEquals("Mix one", ((EditText) activity.findViewById(R.id.mixName)).getText().toString());
        View bar = activity.getActionBar().getCustomView();
        // Switches the editor into edit mode before the fields are typed into.
        bar.findViewById(R.id.mixActionEdit).performClick();
        ((EditText) activity.findViewById(R.id.mixName)).setText("Sunday set");
        ((EditText) activity.findViewById(R.id.mixComments)).setText("Warm-up");
        File cover = new File(activity.getFilesDir(), "cover.png");
        // One byte is enough here, because the file only has to exist at a known path.
        Files.write(cover.toPath(), new byte[]{1});
        Images.path = cover.getPath();
        Robolectric.buildContentProvider(Images.class).create("media");
        activity.findViewById(R.id.mixCover).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0); // gallery
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Answers the gallery pick with image 7. The assertion below expects cover_art to hold the
        // path Images returns for that uri.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        bar.findViewById(R.id.mixActionSave).performClick();
        try (Cursor row = activity.getContentResolver().query(CrossMediaStore.MyMixes.CONTENT_URI,
                new String[]{"title", "comments", "cover_art"}, null, null, null)) {
            // The table holds only the row from setUp, so the first row is the edited mix.
            assertTrue(row.moveToFirst());
            assertEquals("Sunday set", row.getString(0));
            assertEquals("Warm-up", row.getString(1));
            assertEquals(cover.getPath(), row.getString(2));
        }
    }

    @Test
    @Config(qualifiers = "w800dp-h480dp-land")
    public void aMixIsLoadedOnADeckFromTheDecksMoreButton() throws Exception {
        Robolectric.setupContentProvider(PicassoProvider.class); // started by the device from the manifest
        ActivityController<CrossDJActivity> controller = Robolectric.buildActivity(CrossDJActivity.class).create().start();
        // Drains each service start queued by create and start. Only MusicService is built and
        // started, with flags 0 and start id 1; any other queued starts are simply dequeued.
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (started.getComponent().getClassName().equals(MusicService.class.getName()))
                musicService = Robolectric.buildService(MusicService.class, started).create().startCommand(0, 1);
        }
        // The rest of the lifecycle runs only once the service is up.
        CrossDJActivity decks = controller.postCreate(null).resume().visible().get();
        decks.findViewById(R.id.toggle_more_view_btn).performClick();
        idle();
        decks.findViewById(R.id.myMixesButton).performClick();
        // The list is opened for a result, so the chosen deck has to come back through that
        // result.
        Intent open = shadowOf(decks).getNextStartedActivityForResult().intent;
        MyMixesActivity activity = Robolectric.buildActivity(MyMixesActivity.class, open).setup().get();
        idle();
        row(activity, 0).itemView.performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1); // deck B
        assertTrue(activity.isFinishing());
        // The list and the decks are built separately, so the list's result code and intent are
        // handed to the decks by hand, keyed by the original request intent.
        shadowOf(decks).receiveResult(open, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        MixSession engine = MixSession.getDjMixInstance();
        // Loading finishes off the test thread. The loop polls at most 500 times, sleeping 10 ms
        // and draining the main looper each pass (about 5 s in all), until deck index 1 has media.
        for (int i = 0; i < 500 && engine.mediaLoader().getMedia(1) == null; i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals(mix.getPath(), engine.mediaLoader().getMedia(1).filePath);
        // The deck's title view shows the mix title from the provider row rather than the file
        // name.
        assertEquals("Mix one", ((TextView) decks.getPlayerFragment(1).getView().findViewById(R.id.songTitle)).getText().toString());
    }
}
