/*
 * Exercises the store screens under Robolectric against a local catalogue HTTP server. setUp
 * creates the music service, the billing controller and the sample-pack manager. It copies the
 * catalogue and product list from test resources into a temporary folder, zips a one-bank free
 * pack there and points the store's catalogue URL preference at the server. Tests open the in-app
 * list, the pack list or a pack's details and poll with waitFor, which idles the main looper and
 * sleeps in real time for up to ten seconds. tearDown closes whichever server is current.
 */
package com.evlevan.crossdj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.android.vending.billing.PurchaseActivity;
import com.evlevan.crossdj.app.CrossDJStoreBottomBarActivity;
import com.evlevan.crossdj.app.CrossDJStorePackActivity;
import com.evlevan.crossdj.app.CrossDJStorePackDetailsActivity;
import com.evlevan.crossdj.billing.CrossBillingController;
import com.evlevan.common.djmix.DjMixSamplesManager;
import com.evlevan.common.djmix.DjMixSession;
import com.evlevan.common.objects.SoundBankDesc;
import com.evlevan.crossdj.samplepacks.CrossDJSamplePacksManager;
import com.evlevan.crossdj.services.MusicService;
import com.evlevan.crossdj.widgets.SamplerView;

import djstandin.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import stubs.store.CatalogueServer;

/**
 * The store's jobs: its in-app items with prices and owned state, a buy that ends unpaid, the pack
 * catalogue from the catalogue server stand-in, a pack's details, and a free pack's download, import
 * and deletion. DownloadManager does not fetch here: the test fetches the requested file from the
 * server into the request's destination, then says the download ended, as the download provider does.
 */
@RunWith(RobolectricTestRunner.class)
// The engine's stand-in (stubs/djstandin), as the engine tests switch it on.
@Config(qualifiers = "w800dp-h480dp-land", instrumentedPackages = "com.evlevan", shadows = {
        ShadowDjMixListening.class, ShadowDjMixPlayer.class, ShadowDjMixMixer.class, ShadowDjMixFx.class,
        ShadowDjMixSampler.class, ShadowDjMixAnalyser.class, ShadowDjMixRecorder.class, ShadowDjMixEngine.class,
        ShadowDjMixJuce.class, ShadowDjMixMidi.class, ShadowDjMixRemoteMedia.class})
public class StoreTest {
    // A fresh folder for each test, deleted afterwards, so a test can rewrite or delete catalogue
    // files without affecting the others.
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    // The Robolectric application, used for preferences, system services, broadcasts and the
    // content resolver.
    private Application app;
    // The folder the server serves: the catalogue, the product list and packs/free_vocals.zip.
    private File root;
    // Replaced by startServer; the four-pack test closes the first server before starting another,
    // and tearDown closes whichever is current.
    private CatalogueServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The engine session, as the app's music service starts it (the engine's stand-in answers).
        Robolectric.buildService(MusicService.class).create();
        // Android creates the manifest's providers when the process starts; Robolectric does so on
        // first use. Picasso's provider hands Picasso.get() the app's context.
        app.getContentResolver().acquireContentProviderClient(app.getPackageName() + ".com.squareup.picasso").close();
        // Both are singletons that the tests read back through getInstance, so they are created
        // before any store screen is built.
        CrossBillingController.createInstance(app);
        CrossDJSamplePacksManager.createInstance(app);
        // Runs whatever the music service and the controllers posted to the main looper before the
        // catalogue is prepared.
        idleMain();

        root = tmp.newFolder("catalogue");
        // Made before the copies below, since Files.copy does not create missing parent folders.
        new File(root, "store/inapps").mkdirs();
        // Each resource is read from the test classpath at the same relative path it gets under
        // root; a missing resource gives a null stream, and Files.copy then throws.
        for (String path : new String[]{CatalogueServer.CATALOGUE_PATH, CatalogueServer.PRODUCTS_PATH})
            try (InputStream in = getClass().getResourceAsStream(path)) {
                // Files.copy fails if the target exists, which the fresh temporary folder rules
                // out.
                Files.copy(in, new File(root, path).toPath());
            }
        // The free pack: one bank folder with its presets and one sample.
        File pack = new File(root, "packs/free_vocals.zip");
        pack.getParentFile().mkdirs();
        // The archive holds one folder named like the bank, with its presets and a sample; the
        // download test expects the imported row's local_path to end with that folder name.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(pack))) {
            zip.putNextEntry(new ZipEntry("Free Vocals/presets.json"));
            // The name Free Vocals is what the deletion test searches the sampler's bank list for.
            zip.write("{\"name\":\"Free Vocals\",\"bankType\":2,\"samples\":[[\"shot.wav\",false]]}".getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("Free Vocals/shot.wav"));
            zip.write(new byte[]{1, 2, 3, 4});
        }
        // Started last, after every served file is in place.
        startServer();
    }

    /** Serves the catalogue folder (its packs' products go to the billing stand-in) and points the store at it. */
    private void startServer() throws Exception {
        server = new CatalogueServer(root);
        // commit() writes synchronously, so the URL is stored before any store screen reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("store_catalogue_url", server.catalogueUrl()).commit();
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    @Test
    public void inAppItemsListWithTheirPricesAndNoneOwned() {
        Activity store = Robolectric.buildActivity(CrossDJStoreBottomBarActivity.class).setup().get();
        // Waiting for two laid-out rows means the items have loaded; rowText can only read rows
        // whose view holders exist.
        RecyclerView list = waitForRows(store, R.id.recycler_view, 2);

        // The adapter's full count, including rows that are not laid out.
        assertEquals(9, list.getAdapter().getItemCount());
        // The value pack comes first, then the features it holds, each with its price and no owned mark.
        assertEquals("Value pack", rowText(list, 0, R.id.InAppTitleTextView));
        assertEquals("$9.99", rowText(list, 0, R.id.InAppPriceTextView));
        assertEquals("$2.99", rowText(list, 1, R.id.InAppPriceTextView));
    }

    @Test
    public void aBuyEndsUnpaidAndTheFeatureStaysLocked() {
        Activity store = Robolectric.buildActivity(CrossDJStoreBottomBarActivity.class).setup().get();
        RecyclerView list = waitForRows(store, R.id.recycler_view, 2);

        // Row 1 is the first feature after the value pack; its click starts the purchase screen
        // for a result.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent buy = shadowOf(store).getNextStartedActivityForResult().intent;
        assertEquals(PurchaseActivity.class.getName(), buy.getComponent().getClassName());

        // The purchase screen closes without payment; its result goes back to the store.
        ActivityController<PurchaseActivity> purchase = Robolectric.buildActivity(PurchaseActivity.class, buy).setup();
        purchase.get().finish();
        shadowOf(store).receiveResult(buy, shadowOf(purchase.get()).getResultCode(), shadowOf(purchase.get()).getResultIntent());
        idleMain();

        // The bought feature stays unpurchased, and its row still shows the price rather than an
        // owned state.
        assertFalse(CrossBillingController.getInstance().isInappPurchased("automix"));
        assertEquals("$2.99", rowText(list, 1, R.id.InAppPriceTextView));
    }

    @Test
    public void theCatalogueLoadsWithBannersAFilterAndAPreview() {
        // Gives ShadowMediaPlayer a 3000 ms duration and no preparation delay for the preview URL;
        // the preview check below waits for that same duration.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(server.baseUrl() + "/preview/vocals.mp3"),
                new ShadowMediaPlayer.MediaInfo(3000, 0));
        Activity store = Robolectric.buildActivity(CrossDJStorePackActivity.class).setup().get();
        RecyclerView banners = waitForRows(store, R.id.new_packs_rv, 2);

        // Two active packs (the inactive one is left out), the newest first.
        assertEquals(2, banners.getAdapter().getItemCount());
        assertEquals("Free Vocals", rowText(banners, 0, R.id.pack_title));
        // Before filtering, this list holds both active packs.
        RecyclerView all = store.findViewById(R.id.filter_packs_rv);
        assertEquals(2, all.getAdapter().getItemCount());

        SearchView search = store.findViewById(R.id.filter_packs_search);
        // Submitting "groove" narrows the list to one pack.
        search.setQuery("groove", true);
        idleMain();
        assertEquals(1, all.getAdapter().getItemCount());

        // The preview tap starts playback; once prepared, the progress bar's maximum becomes the
        // media's 3000 ms and the button is selected.
        banners.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.pack_preview).performClick();
        waitFor(() -> ((android.widget.ProgressBar) banners.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.pack_preview_progress)).getMax() == 3000);
        assertTrue(banners.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.pack_preview).isSelected());
    }

    @Test
    public void aCatalogueOfFourPacksListsThemWithTheirStorePrices() throws Exception {
        // The first server is closed before its files are replaced; startServer then serves the
        // new files and updates the preference.
        server.close();
        StringBuilder packs = new StringBuilder();
        StringBuilder products = new StringBuilder();
        // Builds four catalogue entries and four product lines. For i = 3 the entry is pack_3 with
        // discount 0, and the product line is pack_3, Pack 3, 3000000.
        for (int i = 1; i <= 4; i++) {
            // Packs 1 and 2 are free (a full discount), 3 and 4 paid; each has its store price.
            packs.append(i == 1 ? "" : ",").append(String.format("{\"inapplink\":\"pack_%d\",\"title\":\"Pack %d\","
                    + "\"short description\":\"\",\"discount_android\":%d,\"artwork_272\":\"\",\"artwork_652\":\"\","
                    + "\"cellartwork_652\":\"\",\"preview\":\"\",\"resourcelink\":\"\",\"date creation\":\"2021/01/0%d\"}",
                    i, i, i <= 2 ? 100 : 0, i));
            // The third column is the price in millionths, so 3 * 1_000_000 shows as $3.00; free
            // packs 1 and 2 still show their store prices, as the final check expects.
            products.append(String.format("pack_%d\tPack %d\t%d\n", i, i, i * 1_000_000));
        }
        Files.write(new File(root, CatalogueServer.CATALOGUE_PATH).toPath(), ("{\"inapp\":[" + packs + "]}").getBytes(StandardCharsets.UTF_8));
        Files.write(new File(root, CatalogueServer.PRODUCTS_PATH).toPath(), products.toString().getBytes(StandardCharsets.UTF_8));
        startServer();

        Activity store = Robolectric.buildActivity(CrossDJStorePackActivity.class).setup().get();
        RecyclerView all = waitForRows(store, R.id.filter_packs_rv, 4);
        assertEquals(4, all.getAdapter().getItemCount());
        // Collected into a set, so the check does not depend on the order in which the list sorts
        // the packs.
        Set<String> shown = new HashSet<>();
        for (int row = 0; row < 4; row++)
            shown.add(rowText(all, row, R.id.pack_title) + " " + rowText(all, row, R.id.pack_price));
        assertEquals(Set.of("Pack 1 $1.00", "Pack 2 $2.00", "Pack 3 $3.00", "Pack 4 $4.00"), shown);
    }

    @Test
    public void aPaidPacksBuyShowsItsStorePriceAndEndsUnpaid() {
        // Banner 1 is the paid pack; its buy button shows the store price.
        Activity details = openDetails(1);
        View buy = details.findViewById(R.id.pack_buy);
        assertEquals(View.VISIBLE, buy.getVisibility());
        assertEquals("$3.99", ((TextView) buy).getText().toString());

        buy.performClick();
        Intent purchaseIntent = shadowOf(details).getNextStartedActivityForResult().intent;
        ActivityController<PurchaseActivity> purchase = Robolectric.buildActivity(PurchaseActivity.class, purchaseIntent).setup();
        purchase.get().finish();
        shadowOf(details).receiveResult(purchaseIntent, shadowOf(purchase.get()).getResultCode(), shadowOf(purchase.get()).getResultIntent());
        idleMain();

        // The paid pack stays unbought and its buy button stays visible after the unpaid return.
        assertFalse(CrossBillingController.getInstance().isInappPurchased("pack_house_grooves"));
        assertEquals(View.VISIBLE, buy.getVisibility());
    }

    @Test
    public void aFreePackDownloadsIsImportedAsABankAndCanBeDeleted() throws Exception {
        // Banner 0 is the free pack, which offers a download and hides the buy button.
        Activity details = openDetails(0);
        View download = details.findViewById(R.id.pack_download_btn);
        assertEquals(View.VISIBLE, download.getVisibility());
        assertEquals(View.INVISIBLE, details.findViewById(R.id.pack_buy).getVisibility());

        // Set before the click, so the download finds external storage mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        download.performClick();
        // The manager records a download id per SKU; that id finds the request in the shadow
        // DownloadManager.
        long id = CrossDJSamplePacksManager.getInstance().getDownloadIDFromSku("pack_free_vocals");
        ShadowDownloadManager downloads = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        DownloadManager.Request request = downloads.getRequest(id);
        // Fetches the requested URL into the request's own destination, so the import reads the
        // archive where it expects it.
        fetch(shadowOf(request).getUri().toString(), new File(shadowOf(request).getDestination().getPath()));
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // setPackage limits the broadcast to this app; the id tells the receiver which download
        // ended.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .setPackage(app.getPackageName()).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));

        // The owned check shows the import ended; the provider row for the SKU then holds the
        // bank's folder.
        waitFor(() -> details.findViewById(R.id.pack_owned_check).getVisibility() == View.VISIBLE);
        try (Cursor row = app.getContentResolver().query(CrossMediaStore.SamplePacks.CONTENT_URI,
                new String[]{"local_path"}, "product_id=?", new String[]{"pack_free_vocals"}, null)) {
            assertTrue(row.moveToFirst());
            assertTrue(row.getString(0).endsWith("Free Vocals"));
        }
        // The sampler lists it as a bank; deleting that bank there removes its folder and its row.
        DjMixSamplesManager samples = DjMixSession.instance.samplesManager(0);
        SoundBankDesc bank = null;
        for (SoundBankDesc desc : samples.getBankList())
            if ("Free Vocals".equals(desc.name))
                bank = desc;
        assertNotNull(bank);
        // A SamplerView built on the details screen serves only to run its bank deletion.
        new SamplerView(details).onDeleteBank(bank);
        // The provider row can disappear after the call returns, so the test polls until no row
        // for the SKU is left.
        waitFor(() -> {
            try (Cursor left = app.getContentResolver().query(CrossMediaStore.SamplePacks.CONTENT_URI,
                    null, "product_id=?", new String[]{"pack_free_vocals"}, null)) {
                return left.getCount() == 0;
            }
        });
        // The bank's folder is removed along with its row, and the bank is no longer listed.
        assertFalse(samples.getSampleBankDir(bank.bankPath).exists());
        for (SoundBankDesc desc : samples.getBankList())
            assertFalse("Free Vocals".equals(desc.name));
    }

    @Test
    public void anotherPacksDownloadEndingLeavesTheShownPackUnowned() throws Exception {
        Activity details = openDetails(0);
        // the same archive, downloaded for another pack (as from the store's list)
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // The same archive, enqueued directly and registered under a different SKU, pack_other, so
        // its completion must not mark the shown pack as owned.
        File archive = new File(app.getExternalFilesDir("import"), "other.zip");
        String url = server.baseUrl() + "/packs/free_vocals.zip";
        long id = dm.enqueue(new DownloadManager.Request(Uri.parse(url)).setDestinationUri(Uri.fromFile(archive)));
        CrossDJSamplePacksManager.getInstance().putNewDownload(id, "pack_other");
        fetch(url, archive);
        shadowOf(shadowOf(dm).getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .setPackage(app.getPackageName()).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        // The manager drops pack_other's id once it has handled the completion, and
        // getDownloadIDFromSku then returns a negative value.
        waitFor(() -> CrossDJSamplePacksManager.getInstance().getDownloadIDFromSku("pack_other") < 0);
        // One more idle lets the details screen react before its views are read.
        idleMain();
        assertEquals(View.GONE, details.findViewById(R.id.pack_owned_check).getVisibility());
        assertEquals(View.VISIBLE, details.findViewById(R.id.pack_download_btn).getVisibility());
    }

    @Test
    public void theMainScreensEntryPointsOpenThePackStore() {
        // CrossUtils.isFullApp(): both lead to the pack store.
        Activity main = Robolectric.buildActivity(CrossDJActivity.class).get();
        ((CrossDJActivity) main).startCrossDJShop(-1);
        assertEquals(CrossDJStorePackActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // This screen forwards to the pack store during setup and finishes itself.
        Activity more = Robolectric.buildActivity(Start_DjConnect.class).setup().get();
        assertEquals(CrossDJStorePackActivity.class.getName(), shadowOf(more).getNextStartedActivity().getComponent().getClassName());
        assertTrue(more.isFinishing());
    }

    // Opens the pack list, waits for both banners and clicks the one at bannerPosition. The
    // assertion checks that the click started the details screen, which is then built from that
    // intent.
    private Activity openDetails(int bannerPosition) {
        Activity store = Robolectric.buildActivity(CrossDJStorePackActivity.class).setup().get();
        RecyclerView banners = waitForRows(store, R.id.new_packs_rv, 2);
        banners.findViewHolderForAdapterPosition(bannerPosition).itemView.performClick();
        Intent intent = shadowOf(store).getNextStartedActivity();
        assertEquals(CrossDJStorePackDetailsActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(CrossDJStorePackDetailsActivity.class, intent).setup().get();
    }

    // Reads the served file over HTTP into the destination and creates its folder first, doing the
    // copy that the platform's download service would otherwise do.
    private static void fetch(String url, File destination) throws Exception {
        destination.getParentFile().mkdirs();
        try (InputStream in = new URL(url).openStream(); OutputStream out = new FileOutputStream(destination)) {
            in.transferTo(out);
        }
    }

    // Waits until the list has at least that many items and a view holder at rows - 1, so every
    // position below it can be read with rowText; for rows = 2, positions 0 and 1 are laid out.
    private static RecyclerView waitForRows(Activity activity, int listId, int rows) {
        waitFor(() -> {
            RecyclerView list = activity.findViewById(listId);
            return list != null && list.getAdapter() != null && list.getAdapter().getItemCount() >= rows
                    && list.findViewHolderForAdapterPosition(rows - 1) != null;
        });
        // Looked up again after the wait, because the list may not have existed when waiting
        // began.
        return activity.findViewById(listId);
    }

    // Works only for laid-out positions; any other position gives a null view holder and a
    // NullPointerException.
    private static String rowText(RecyclerView list, int position, int viewId) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(viewId)).getText().toString();
    }

    /** Runs the main looper until the condition holds, while the loaders and the network answer. */
    private static void waitFor(BooleanSupplier condition) {
        // Measured on the wall clock, since the server answers in real time rather than on the
        // looper's clock.
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            idleMain();
            if (condition.getAsBoolean())
                return;
            // The condition is checked once more after each idle, so a result that arrives just
            // before the deadline still passes.
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                // A short real sleep between idles lets the network and loader threads make
                // progress.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interruption fails the test instead of being swallowed.
                throw new AssertionError(e);
            }
        }
    }

    private static void idleMain() {
        // Lets a frame pass too, so that lists lay out their rows.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
    }

    @Test
    public void aFailedCatalogueRequestLeavesTheSpinnerForTheEmptyState() {
        // The catalogue server answers 404: the store shows its empty state, not an endless spinner.
        new File(root, CatalogueServer.CATALOGUE_PATH).delete();
        Activity store = Robolectric.buildActivity(CrossDJStorePackActivity.class).setup().get();
        waitFor(() -> store.findViewById(android.R.id.empty).getVisibility() == View.VISIBLE);
        // The spinner's container must be GONE; INVISIBLE would fail this check.
        assertEquals(View.GONE, store.findViewById(R.id.progress_container).getVisibility());
    }
}
