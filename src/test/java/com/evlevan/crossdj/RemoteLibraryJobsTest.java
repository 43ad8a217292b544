/*
 * Drives CollectionActivity opened on the remote library for deck 1 and checks what it shows and
 * what it returns. setUp installs a fresh mix session in MANUAL mode and writes three small files
 * under the SOUNDCLOUD tracks folder, which the library lists as its three rows; tearDown destroys
 * the session so the next test starts without it. The helpers idle the main looper after each step
 * so posted work, such as fragment changes and click handling, runs before any assertion. rows
 * polls because the tracks are listed on another thread. Tests reach private state by reflection:
 * the popup menu a row opened, and the billing controller's set of owned purchases.
 */
package com.evlevan.crossdj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;

import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.evlevan.common.db.SessionManager;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.djmix.api.DjMixRemoteMedia;
import com.evlevan.common.fragments.RecyclerViewFragment;
import com.evlevan.common.media.MediaInfo;
import com.evlevan.common.media.MediaQueue;
import com.evlevan.crossdj.billing.CrossBillingController;
import com.evlevan.crossdj.db.CrossSessionManager;
import com.evlevan.crossdj.fragments.concrete.SoundCloudGoPlusWelcomeFragment;
import com.evlevan.crossdj.fragments.concrete.SoundCloudLibraryFragment;
import com.evlevan.crossdj.services.MusicService;
import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Set;

/**
 * The remote library: browse it, load a track on a deck, meet the free-tier limit, log in
 * and out. The remote service is the engine stand-in's (stubs/djstandin), which keeps it on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteLibraryJobsTest {

    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // With an inline executor, AsyncTask work runs on the calling thread, so it has finished
        // before the looper is idled.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        Robolectric.setupContentProvider(PicassoProvider.class); // started by the device from the manifest
        // The session manager factory is installed before MixSession.create runs two lines below.
        SessionManager.setFactory(new CrossSessionManager.CrossSessionManagerFactory());
        MediaQueue.getInstance(context); // as MixEngineService.onCreate does, before the session
        MixSession.create(context, new MixSession.Mode[]{MixSession.Mode.MANUAL}, null);
        // Row order follows these names: aBrowsedTrackIsLoadedOnADeck expects row 1 to resolve to
        // b-side.wav. The files hold only four bytes each, since the tests check paths and never
        // read audio.
        File tracks = new File(context.getFilesDir(), "remote_media/SOUNDCLOUD/tracks");
        tracks.mkdirs();
        for (String name : new String[]{"a-side.wav", "b-side.wav", "c-side.wav"}) {
            Files.write(new File(tracks, name).toPath(), new byte[]{1, 2, 3, 4});
        }
    }

    @After
    public void tearDown() {
        // MixSession is static, so a session left here would still be present in the next test's
        // setUp.
        MixSession.destroy();
    }

    /**
     * Reads from the static session's DjMix instance, so it is valid only between
     * MixSession.create and MixSession.destroy.
     */
    private static DjMixRemoteMedia remote() {
        return MixSession.getDjMixInstance().remoteMedia();
    }

    private CollectionActivity remoteLibrary() {
        // "drawerItem" selects the remote library page, and "PlayerIdx" 1 is the deck index that
        // the result carries back as "playerIdx".
        Intent intent = new Intent(context, CollectionActivity.class)
                .putExtra("drawerItem", R.id.nav_remoteLibrary).putExtra("PlayerIdx", 1);
        return Robolectric.buildActivity(CollectionActivity.class, intent).setup().get();
    }

    private static Fragment shown(CollectionActivity activity) {
        // Committed fragment transactions are only applied once the main looper runs, so the
        // container is looked up after idling.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.collection_container);
    }

    /** The rows once the loader, on its own thread, has listed the service's tracks. */
    private static RecyclerView rows(CollectionActivity activity) throws InterruptedException {
        RecyclerView list = shown(activity).getView().findViewById(R.id.recycler_view);
        // Polls up to 100 times with 20 ms sleeps (about 2 s) until the adapter has at least 3
        // items, idling after each sleep so the listing's result is delivered on the main thread.
        // If the count is never reached, the loop simply ends and the caller's assertions fail.
        for (int i = 0; i < 100 && (list.getAdapter() == null || list.getAdapter().getItemCount() < 3); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // RecyclerView binds view holders only during layout, so without a measure and a layout of
        // 1000 by 3000 px, findViewHolderForAdapterPosition would return null.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 3000);
        return list;
    }

    private static void tap(RecyclerView list, int position) {
        // Throws a NullPointerException if the row at that position has not been laid out.
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aBrowsedTrackIsLoadedOnADeck() throws Exception {
        // Tapping row 1 must finish the activity with RESULT_OK, the deck index 1 and a MediaInfo
        // whose filePath is the b-side.wav written in setUp.
        CollectionActivity activity = remoteLibrary();
        RecyclerView list = rows(activity);
        assertEquals(3, list.getAdapter().getItemCount());
        tap(list, 1);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(1, result.getIntExtra("playerIdx", -1));
        MediaInfo track = result.getParcelableExtra("mediaInfoKey");
        assertEquals(new File(context.getFilesDir(), "remote_media/SOUNDCLOUD/tracks/b-side.wav").getPath(), track.filePath);
    }

    @Test
    public void theThirdFreeTrackMeetsTheLimit() throws Exception {
        CollectionActivity activity = remoteLibrary();
        RecyclerView list = rows(activity);
        // The first two taps leave the library fragment in place, and the third replaces it with
        // the GoPlus welcome fragment, so the free limit here is two tracks.
        tap(list, 0);
        tap(list, 1);
        assertTrue(shown(activity) instanceof SoundCloudLibraryFragment);
        tap(list, 2);
        assertTrue(shown(activity) instanceof SoundCloudGoPlusWelcomeFragment);
    }

    @Test
    public void logInThroughTheSignInPageAndOut() throws Exception {
        CollectionActivity activity = remoteLibrary();
        // The cloud_login menu item makes the welcome fragment the one shown, and its sign-in
        // button starts an ACTION_VIEW activity.
        shown(activity).onOptionsItemSelected(new RoboMenuItem(R.id.cloud_login));
        Fragment welcome = shown(activity);
        welcome.getView().findViewById(R.id.sc_go_plus_sign_in).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        // The page sends the browser back to the app's redirect address, which ShareActivity takes.
        Robolectric.buildActivity(ShareActivity.class).setup()
                .newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("cdjremote://soundcloud/auth?name=dj&password=pw")));
        // Delivering the redirect address to ShareActivity through newIntent is what stores the
        // SoundCloud auth info checked next.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(remote().hasAuthInfo(DjMixRemoteMedia.RemoteServices.SOUNDCLOUD));
        // Log-out is asserted with no looper idle in between, so the auth info is cleared
        // synchronously within the menu handler.
        welcome.onOptionsItemSelected(new RoboMenuItem(R.id.cloud_logout));
        assertFalse(remote().hasAuthInfo(DjMixRemoteMedia.RemoteServices.SOUNDCLOUD));
    }

    @Test
    public void searchIsNotOfferedToTheFreeAccount() throws Exception {
        // Search is only in the options menu, for a premium account; nothing else sets the search query.
        remote().anotherInstanceStarted("cdjremote://soundcloud/auth?name=dj&password=pw");
        // The account is logged in before the activity opens, so the toolbar menu is built for a
        // logged-in account.
        CollectionActivity activity = remoteLibrary();
        rows(activity);
        // The menu is read only after rows has finished, once the fragment has set up its toolbar
        // items.
        Menu menu = ((Toolbar) activity.findViewById(R.id.collection_toolbar)).getMenu();
        assertTrue(menu.findItem(R.id.cloud_logout).isVisible());
        assertNull(menu.findItem(R.id.action_search));
    }

    /** Opens a row's menu (its menu button) and picks "add to queue". */
    @SuppressWarnings("unchecked")
    private static void addToQueue(CollectionActivity activity, RecyclerView list, int position) throws Exception {
        // The row's menu button opens a PopupMenu, which RecyclerViewFragment holds only through a
        // private WeakReference field, so the menu is reached by reflection.
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.item_menu_image_button).performClick();
        Field shownMenu = RecyclerViewFragment.class.getDeclaredField("displayedPopupOptionsRef");
        shownMenu.setAccessible(true);
        PopupMenu menu = ((WeakReference<PopupMenu>) shownMenu.get(shown(activity))).get();
        // performIdentifierAction returns true only when the menu found and invoked the
        // add-to-queue item.
        assertTrue(menu.getMenu().performIdentifierAction(R.id.action_add_to_queue, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int queued() {
        // Counts every row of the automix queue table; try-with-resources closes the cursor even
        // when the count fails.
        try (Cursor c = context.getContentResolver().query(CrossMediaStore.AutomixQueue.CONTENT_URI, null, null, null, null)) {
            return c.getCount();
        }
    }

    @SuppressWarnings("unchecked")
    @Test
    public void aRemoteTrackIsQueuedOnceAutomixIsBought() throws Exception {
        // Class.forName initializes the class, running its static initializers without creating a
        // service.
        Class.forName(MusicService.class.getName()); // the decks' music service sets the playlist store as it loads
        CollectionActivity activity = remoteLibrary();
        RecyclerView list = rows(activity);
        // Without the automix purchase, adding to the queue leaves the queue empty.
        addToQueue(activity, list, 0);
        assertEquals(0, queued());
        // Adds "automix" straight into the billing singleton's private set of owned SKUs, with no
        // purchase flow, so the second attempt is treated as bought.
        Field owned = CrossBillingController.class.getDeclaredField("ownedSkus");
        owned.setAccessible(true);
        ((Set<String>) owned.get(CrossBillingController.Companion.getInstance())).add("automix");
        addToQueue(activity, list, 0);
        // Polls for up to 100 times 20 ms before asserting that exactly one row was queued.
        for (int i = 0; i < 100 && queued() == 0; i++)
            Thread.sleep(20);
        assertEquals(1, queued());
    }
}
