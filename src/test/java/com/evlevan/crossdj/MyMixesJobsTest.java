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

import androidx.recyclerview.widget.RecyclerView;

import com.evlevan.common.media.MediaInfo;
import com.evlevan.crossdj.fragments.concrete.MyMixesFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;

/**
 * My mixes (issue 8): a recorded mix is listed and plays its preview, its title, comments and cover
 * are edited, and it is loaded on a deck.
 */
@RunWith(RobolectricTestRunner.class)
public class MyMixesJobsTest {

    private File mix;

    @Before
    public void setUp() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CrossDJApplication.STORAGE_PERMISSION);
        mix = new File(RuntimeEnvironment.getApplication().getFilesDir(), "mix1.wav");
        Files.write(mix.toPath(), new byte[]{1, 2, 3, 4});
        // The row CrossSessionManager.finishRecordingSession inserts once the device has scanned the record.
        ContentValues values = new ContentValues();
        values.put("title", "Mix one");
        values.put("duration", "60000");
        values.put("_data", mix.getPath());
        values.put("comments", "Tracklist");
        RuntimeEnvironment.getApplication().getContentResolver().insert(CrossMediaStore.MyMixes.CONTENT_URI, values);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private MyMixesActivity myMixes() {
        MyMixesActivity activity = Robolectric.buildActivity(MyMixesActivity.class).setup().get();
        idle();
        return activity;
    }

    private static RecyclerView.ViewHolder row(Activity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return list.findViewHolderForAdapterPosition(position);
    }

    @Test
    public void aRecordedMixIsListedAndPlaysItsPreview() {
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
        static String path;

        @Override public boolean onCreate() { return true; }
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
        ActivityController<EditMyMixActivity> c = Robolectric.buildActivity(EditMyMixActivity.class, edit).setup();
        EditMyMixActivity activity = c.get();
        assertEquals("Mix one", ((EditText) activity.findViewById(R.id.mixName)).getText().toString());
        View bar = activity.getActionBar().getCustomView();
        bar.findViewById(R.id.mixActionEdit).performClick();
        ((EditText) activity.findViewById(R.id.mixName)).setText("Sunday set");
        ((EditText) activity.findViewById(R.id.mixComments)).setText("Warm-up");
        File cover = new File(activity.getFilesDir(), "cover.png");
        Files.write(cover.toPath(), new byte[]{1});
        Images.path = cover.getPath();
        Robolectric.buildContentProvider(Images.class).create("media");
        activity.findViewById(R.id.mixCover).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0); // gallery
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        bar.findViewById(R.id.mixActionSave).performClick();
        try (Cursor row = activity.getContentResolver().query(CrossMediaStore.MyMixes.CONTENT_URI,
                new String[]{"title", "comments", "cover_art"}, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals("Sunday set", row.getString(0));
            assertEquals("Warm-up", row.getString(1));
            assertEquals(cover.getPath(), row.getString(2));
        }
    }

    @Test
    public void aMixIsLoadedOnADeck() {
        MyMixesActivity activity = myMixes();
        row(activity, 0).itemView.performClick();
        idle();
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        choice.getListView().performItemClick(null, 1, 1);
        idle();
        assertTrue(activity.isFinishing());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(1, result.getIntExtra("playerIdx", -1));
        MediaInfo loaded = result.getParcelableExtra("mediaInfoKey");
        assertEquals(mix.getPath(), loaded.filePath);
        assertEquals("Mix one", loaded.title);
    }
}
