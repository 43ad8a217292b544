/*
 * Runs the sample-pack store screen. parseInAppJSON fetches a catalogue JSON over the network and
 * passes it to handleInAppJson, which waits for the billing controller's first in-app query.
 * restartPacksLoader then turns the JSON into pack descriptions and hands them to a loader.
 * onLoadFinished groups the packs by genre, takes the newest ones for a banner list and applies
 * the current genre/date filter and search text to a second list. One MediaPlayer plays pack
 * previews and follows the fragment lifecycle, and a billing listener keeps the essential-pack
 * banner and its struck-through price in step with purchases.
 */
package com.evlevan.crossdj.fragments.concrete;

import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.style.StrikethroughSpan;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.evlevan.common.billing.SkuType;
import com.evlevan.common.djmix.DjMixSession;
import com.evlevan.common.utils.GenreUtils;
import com.evlevan.crossdj.R;
import com.evlevan.crossdj.adapters.PackStoreAdapter;
import com.evlevan.crossdj.adapters.PackStoreBannerAdapter;
import com.evlevan.crossdj.app.CrossDJStorePackDetailsActivity;
import com.evlevan.crossdj.billing.CrossBillingController;
import com.evlevan.crossdj.loaders.StorePackLoader;
import com.evlevan.crossdj.objects.InAppDesc;
import com.evlevan.crossdj.objects.PackStoreDesc;
import com.evlevan.crossdj.samplepacks.CrossDJSamplePacksManager;
import com.evlevan.crossdj.utils.CrossUtils;
import com.mopub.volley.Request;
import com.mopub.volley.RequestQueue;
import com.mopub.volley.Response;
import com.mopub.volley.toolbox.JsonObjectRequest;
import com.mopub.volley.toolbox.Volley;

import java.io.IOException;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Currency;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as its own loader callback and billing purchases listener. The purchases listener is
 * registered in onStart and removed in onStop, so purchase updates only reach a started fragment.
 */
public final class CrossDJStorePackFragment extends Fragment implements LoaderManager.LoaderCallbacks<Map<String, PackStoreDesc>>, CrossBillingController.BillingPurchasesListener {

    //region static fields and static methods
    private static final String LOADER_PACKS_MAP_KEY = "packsMap";
    /**
     * Saved-state key for the search text. onCreate restores it before onCreateView builds the
     * search view from it.
     */
    private static final String FILTER_SEARCH_KEY = "filterSearch";

    /**
     * Negative sentinels for currentFilter. Any other value is used directly as a genre category
     * key into packsByCategory.
     */
    private static int FILTER_ALL = -1;
    private static  int FILTER_DATE = -2;
    /**
     * Caps the banner list. With 14 loaded packs the 10 newest are shown; with 3 packs all 3 are.
     */
    private static int LIMIT_LATEST = 10;
    //endregion

    private RecyclerView recentRecyclerView;
    private RecyclerView filterRecyclerView;

    private PackStoreBannerAdapter recentPackStoreAdapter;
    private PackStoreAdapter filterPackStoreAdapter;

    private View essentialPackBanner;
    private TextView essentialPackPrice;
    private View packsContainer;
    private TextView filterPack;
    private TextView emptyView;
    private View progressContainer;

    private SearchView filterSearchView;
    /**
     * Null or empty means no text filter. Both count as the same state in manageTextChange.
     */
    protected String filterSearchText = null;
    /**
     * Both callbacks route through manageTextChange, so typing and submitting refilter the same
     * way.
     */
    protected SearchView.OnQueryTextListener mOnQueryTextListener = new SearchView.OnQueryTextListener() {

        @Override
        public boolean onQueryTextChange(String query) {
            return manageTextChange(query);
        }

        @Override
        public boolean onQueryTextSubmit(String query) {
            manageTextChange(query);

            // After a submit, moves focus off the search field so editing ends.
            getView().requestFocus();
            filterSearchView.clearFocus();

            return true;
        }
    };

    /**
     * Selects the source list in getPacksByCategory: everything, everything newest-first, or one
     * genre.
     */
    private int currentFilter = FILTER_ALL;
    /**
     * Every loaded pack in the loader's map order. Cleared and refilled on each load.
     */
    private List<PackStoreDesc> allPackStoreDescList = new ArrayList<>();
    /**
     * Packs grouped by genreCategoryID. Rebuilt on each load and used both for the genre popup
     * entries and for genre filtering.
     */
    private SparseArray<List<PackStoreDesc>> packsByCategory = new SparseArray<>();
    /**
     * Working list that the filter adapter is given. retrievePacksFiltered refills this same
     * instance in place, and the adapter is then told about the new contents.
     */
    private List<PackStoreDesc> currentPacksFiltered = new ArrayList<>();

    /**
     * Single preview player. onStop releases it and sets it to null, and onCreateView or onStart
     * create a new one, so every use checks for null.
     */
    private MediaPlayer previewPlayer =  new MediaPlayer();
    /**
     * Banner-list adapter position of the preview that is playing, or -1 when none is.
     */
    private int currentAdapterPositionPlaying  = -1;
    private Handler mainHandler = new Handler();
    /**
     * Polls the playback position while a preview plays.
     */
    private Runnable updateTimeRunnable = new Runnable() {
        @Override
        public void run() {
            // Reschedules itself every 200 ms only while the player is playing, so the loop stops
            // once playback ends or the player is released.
            updateProgressBar();
            //delay current runnable
            if (previewPlayer != null && previewPlayer.isPlaying())
                mainHandler.postDelayed(this, 200);
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores the search text so onCreateView can reapply it to the search view.
        if (savedInstanceState != null)
            filterSearchText = savedInstanceState.getString(FILTER_SEARCH_KEY);
    }

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View fragView = inflater.inflate(R.layout.fragment_store_packs, container, false);

        // Needed when the view is rebuilt after onStop has released the player.
        if (previewPlayer == null)
            previewPlayer = new MediaPlayer();

        previewPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        packsContainer = fragView.findViewById(R.id.packs_container);
        emptyView = fragView.findViewById(android.R.id.empty);
        progressContainer = fragView.findViewById(R.id.progress_container);

        // Shows the progress state until a network failure or the loader result switches the
        // views.
        emptyView.setVisibility(View.GONE);
        progressContainer.setVisibility(View.VISIBLE);
        packsContainer.setVisibility(View.GONE);

        filterSearchView = fragView.findViewById(R.id.filter_packs_search);
        filterSearchView.setOnQueryTextListener(mOnQueryTextListener);
        // Starts expanded when a restored query exists, so the active text filter stays visible.
        filterSearchView.setIconifiedByDefault(TextUtils.isEmpty(filterSearchText));
        filterSearchView.setQuery(filterSearchText, false);
        filterSearchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // When the search field loses focus, the window's immersive full-screen flags are
                // set again.
                if (!hasFocus && (getActivity() != null)) {
                    getActivity().getWindow().getDecorView().setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                }
            }
        });

        recentRecyclerView = packsContainer.findViewById(R.id.new_packs_rv);
        recentRecyclerView.setNestedScrollingEnabled(false);
        // Adapters outlive the view, so a recreated view reattaches the existing ones. When none
        // exist yet, onLoadFinished creates and attaches them.
        if (recentPackStoreAdapter != null) {
            recentRecyclerView.setAdapter(recentPackStoreAdapter);
        }

        filterRecyclerView = packsContainer.findViewById(R.id.filter_packs_rv);
        filterRecyclerView.setNestedScrollingEnabled(false);
        if (filterRecyclerView != null) {
            filterRecyclerView.setAdapter(filterPackStoreAdapter);
        }


        filterPack = packsContainer.findViewById(R.id.filter_packs_btn);
        filterPack.setText(R.string.all);
        filterPack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                final PopupMenu popup = new PopupMenu(getActivity(), v, Gravity.CENTER);
                MenuInflater inflater = popup.getMenuInflater();
                inflater.inflate(R.menu.pack_store_filter_menu, popup.getMenu());

                Menu menu = popup.getMenu();

                // Adds one popup entry per genre present in the loaded packs, in group Menu.FIRST
                // with the genre category ID as the item ID.
                for (int i = 0; i < packsByCategory.size(); i++) {
                    int key = packsByCategory.keyAt(i);
                    int packSize = packsByCategory.valueAt(i).size();
                    menu.add(Menu.FIRST, key, 100,
                            //genre name followed by its pack count, e.g. "House (5)"
                            getString(GenreUtils.getGenreResFromID(key)) + " (" + packSize + ")");

                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {

                            filterPack.setText(GenreUtils.getGenreResFromID(item.getItemId()));
                            if (filterPackStoreAdapter != null) {
                                filterPackStoreAdapter.setPackStoreDescList(packsByCategory.get(item.getItemId()));
                            }
                            return true;
                        }
                    });
                }
                // XML menu items have no group (Menu.NONE) and map to the two sentinel filters.
                // Items in any other group are genres added above, and their item ID becomes
                // currentFilter.
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {

                        if (item.getGroupId() == Menu.NONE) {
                            switch (item.getItemId()) {

                                case R.id.sort_all:
                                    currentFilter = FILTER_ALL;
                                    filterPack.setText(R.string.all);
                                    break;
                                case R.id.sort_date:
                                    currentFilter = FILTER_DATE;
                                    filterPack.setText(R.string.recent);
                                    break;
                                default:
                                    return false;
                            }

                        } else {
                            //we use item id that corresponds to same category id of store pack
                            //as genre name resource are following this ID + name
                            currentFilter = item.getItemId();
                            filterPack.setText(GenreUtils.getGenreResFromID(item.getItemId()));
                        }

                        // Recomputes the list from the new filter combined with the current search
                        // text.
                        retrievePacksFiltered();
                        if (filterPackStoreAdapter != null) {
                            filterPackStoreAdapter.setPackStoreDescList(currentPacksFiltered);
                        }

                        return true;
                    }
                });

                popup.show();
            }
        });

        essentialPackBanner = fragView.findViewById(R.id.promo_content);
        essentialPackPrice = fragView.findViewById(R.id.inapp_price);
        // The full app hides the essential-pack promotion entirely.
        if (CrossUtils.isFullApp()) {
            essentialPackBanner.setVisibility(View.GONE);
        }

        final CrossBillingController billingController = CrossBillingController.Companion.getInstance();

        // When the pack is already owned, the price is replaced by a check mark and no purchase
        // click is wired.
        if (billingController.isInappPurchased("sampler_essential_pack")) {
            essentialPackBanner.findViewById(R.id.inapp_price).setVisibility(View.GONE);
            essentialPackBanner.findViewById(R.id.inapp_check).setVisibility(View.VISIBLE);
        } else {
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getActivity() == null)
                        return;

                    billingController.buySkuItem("sampler_essential_pack", getActivity(), SkuType.Inapp);
                }
            };
            essentialPackBanner.setOnClickListener(listener);
            essentialPackPrice.setOnClickListener(listener);

            // Fills in the price text, which may wait for the billing query to finish.
            manageEssentialPackPrice();
        }

        // Starts the catalogue fetch. The pack lists are filled later and asynchronously through
        // the loader.
        parseInAppJSON();

        return fragView;
    }

    /**
     * Hides the price when billing has no description for the essential pack. Otherwise
     * updateEssentialPackPrice runs once the billing controller's first in-app query is available,
     * either now or on completion.
     */
    private void manageEssentialPackPrice() {
        CrossBillingController billingController = CrossBillingController.Companion.getInstance();

        final InAppDesc essentialPackDesc = billingController.getInappDesc("sampler_essential_pack");

        if (essentialPackDesc == null) {
            essentialPackPrice.setVisibility(View.GONE);
        } else {
            billingController.registerOrCallFirstQueryInAppListener(
                    firstQuery -> updateEssentialPackPrice(billingController, essentialPackDesc, firstQuery));
        }
    }

    @NonNull
    @Override
    public Loader<Map<String, PackStoreDesc>> onCreateLoader(final int id, @Nullable final Bundle args) {

        // Without arguments, the loader is built with a null map.
        if (args == null) {
            return new StorePackLoader(getActivity(), null);
        } else {

            // restartPacksLoader stores a LinkedHashMap under this key, which keeps the catalogue
            // order.
            LinkedHashMap<String, PackStoreDesc> packsMap = (LinkedHashMap<String, PackStoreDesc>)
                    args.getSerializable(LOADER_PACKS_MAP_KEY);
            return new StorePackLoader(getActivity(), packsMap);
        }
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Map<String, PackStoreDesc>> loader, Map<String, PackStoreDesc> data) {

        // An empty or null result shows the empty view instead of the lists.
        if (data == null || data.size() == 0) {

            emptyView.setVisibility(View.VISIBLE);
            progressContainer.setVisibility(View.GONE);
            packsContainer.setVisibility(View.GONE);

        } else {

            emptyView.setVisibility(View.GONE);
            progressContainer.setVisibility(View.GONE);
            packsContainer.setVisibility(View.VISIBLE);

            allPackStoreDescList.clear();
            allPackStoreDescList.addAll(data.values());

            // Groups packs by genre. A genre's list is created the first time one of its packs is
            // seen, so every key has at least one pack.
            packsByCategory.clear();
            for (PackStoreDesc desc : allPackStoreDescList) {

                List<PackStoreDesc> packsList = packsByCategory.get(desc.genreCategoryID);
                if (packsList == null) {
                    packsList = new ArrayList<>();
                    // SparseArray.append also accepts keys that arrive out of ascending order, so
                    // unsorted genre IDs still land correctly.
                    packsByCategory.append(desc.genreCategoryID, packsList);
                }

                packsList.add(desc);
            }

            //region Now we retrieve n first items for the latest recent packs

            List<PackStoreDesc> descs = new ArrayList<>(allPackStoreDescList);

            List<PackStoreDesc> recentPackDescList = new ArrayList<>();
            // Sorts a copy, newest first, by creationTimeInMs, leaving allPackStoreDescList in map
            // order.
            Collections.sort(descs, new Comparator<PackStoreDesc>() {
                @Override
                public int compare(PackStoreDesc packStoreDesc1, PackStoreDesc packStoreDesc2) {

                    return Long.compare(packStoreDesc2.creationTimeInMs, packStoreDesc1.creationTimeInMs);
                }
            });

            // Keeps the first LIMIT_LATEST entries of the sorted copy, or all of them if there are
            // fewer.
            int cpt = 0;
            for (PackStoreDesc desc : descs) {
                recentPackDescList.add(desc);

                cpt++;
                if (cpt >= LIMIT_LATEST) {
                    break;
                }
            }
            //endregion

            retrievePacksFiltered();

            //region setup Recycler for recent packs
            if (recentPackStoreAdapter == null) {

                // The banner adapter gets its own list, separate from currentPacksFiltered.
                recentPackStoreAdapter = new PackStoreBannerAdapter(recentPackDescList, onPackClickListener);
                recentRecyclerView.setAdapter(recentPackStoreAdapter);
            } else {
                recentPackStoreAdapter.setPackStoreDescList(recentPackDescList);
            }
            //endregion

            //region setup Recycler for filter packs
            if (filterPackStoreAdapter == null) {
                // The adapter receives currentPacksFiltered itself. Later filter changes refill
                // that list and then call setPackStoreDescList.
                filterPackStoreAdapter = new PackStoreAdapter(currentPacksFiltered,
                        onPackClickListener, R.layout.card_pack_large);
                filterRecyclerView.setAdapter(filterPackStoreAdapter);
            } else {
                filterPackStoreAdapter.setPackStoreDescList(currentPacksFiltered);
            }
            //endregion


            manageEssentialPackPrice();
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Map<String, PackStoreDesc>> loader) {

        //nothing to reset
    }

    /**
     * Stops a preview that is still playing when the fragment goes to the background.
     */
    @Override
    public void onPause() {
        //in case we had started playing one pack preview but not yet stopped
        if (previewPlayer != null && previewPlayer.isPlaying()) {
            // The reset returns the player to its idle state, so the next preview can set a new
            // data source.
            previewPlayer.pause();
            previewPlayer.stop();
            previewPlayer.reset();
        }
        super.onPause();
    }

    /**
     * After a purchase change, swaps the essential-pack price for the check mark if the pack is
     * now owned.
     */
    @Override
    public void onPurchasesUpdated() {
        CrossBillingController billingController = CrossBillingController.Companion.getInstance();
        if (billingController.isInappPurchased("sampler_essential_pack")) {
            essentialPackBanner.findViewById(R.id.inapp_price).setVisibility(View.GONE);
            essentialPackBanner.findViewById(R.id.inapp_check).setVisibility(View.VISIBLE);

            // Reloads the sample bank list of samples manager 0 so the newly owned content
            // appears.
            DjMixSession.instance.samplesManager(0).refreshBankList( );
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the search text across recreation. onCreate reads it back.
        outState.putString(FILTER_SEARCH_KEY, filterSearchText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Replaces a player that an earlier onStop released.
        if (previewPlayer == null) {
            previewPlayer=new MediaPlayer();
            previewPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }

        CrossBillingController.Companion.getInstance().registerPurchasesUpdatedListener(this);
    }

    @Override
    public void onStop() {
        // Releases the native player. The null assignment makes the other paths skip it or rebuild
        // it.
        if (previewPlayer != null) {
            previewPlayer.release();
            previewPlayer = null;
        }

        // Collapses the search view if it still has focus.
        if (filterSearchView.hasFocus()) {
            filterSearchView.clearFocus();
            filterSearchView.setIconified(true);
        }

        CrossBillingController.Companion.getInstance().unregisterPurchaseUpdatedListener(this);
        super.onStop();
    }

    /**
     * Without an active or connecting network, shows the empty view and returns without making any
     * request.
     */
    public void parseInAppJSON() {

        ConnectivityManager cm =
                (ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null &&
                activeNetwork.isConnectedOrConnecting();

        if (!isConnected) {
            emptyView.setVisibility(View.VISIBLE);
            progressContainer.setVisibility(View.GONE);
            packsContainer.setVisibility(View.GONE);
            return;
        }

        // Each call creates its own request queue, which both the success and error callbacks stop
        // after the single response.
        RequestQueue queue = Volley.newRequestQueue(getActivity(), null);

        JsonObjectRequest jsObjRequest;
        // The catalogue URL can be set through the default shared preferences under
        // "store_catalogue_url". Otherwise the string resource is used.
        jsObjRequest = new JsonObjectRequest
                (Request.Method.GET, PreferenceManager.getDefaultSharedPreferences(getActivity())
                        .getString("store_catalogue_url", getString(R.string.store_catalogue_url)), null, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        queue.stop();
                        handleInAppJson(response);
                    }
                }, error -> {
                    // Any request failure follows the same path as a null catalogue and ends in
                    // the empty view.
                    error.printStackTrace();
                    queue.stop();
                    handleInAppJson(null);
                });

        queue.add(jsObjRequest);
    }

    /**
     * Builds pack descriptions from the "inapp" array, keyed by in-app link. Any missing required
     * field throws JSONException, and the caller then shows the empty view instead of a partial
     * list.
     */
    public LinkedHashMap<String, PackStoreDesc> retrievePacksMap(JSONObject response) throws JSONException {
        JSONArray jsonArray = response.getJSONArray("inapp");

        int numInapps = jsonArray.length();

        LinkedHashMap<String, PackStoreDesc> packsMap = new LinkedHashMap<>();

        for (int i = 0; i < numInapps; i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            // Entries flagged inactive for Android are skipped. An absent flag counts as active.
            boolean inactiveAndroid = jsonObject.optBoolean("inactive_android", false);
            if (!inactiveAndroid) {

                String packLink = jsonObject.getString("inapplink");
                PackStoreDesc packDesc = new PackStoreDesc(packLink);

                packDesc.priceStr = "3.99 $";

                packDesc.packTitle = jsonObject.getString("title");
                packDesc.packDescription = jsonObject.getString("short description");
                // getInt throws when "discount_android" is missing or not numeric, which ends the
                // whole parse.
                packDesc.priceDiscount = jsonObject.getInt("discount_android");

                // Entries without a category are filed under category ID 26.
                packDesc.genreCategoryID = jsonObject.optInt("category", 26);
                packDesc.subCategory = jsonObject.optString("subcategoryDescription");

                // Spaces in URLs are percent-encoded so they can be used as request and media
                // URIs.
                packDesc.artworkURL = jsonObject.getString("artwork_272").replace(" ", "%20");
                packDesc.artworkHighURL = jsonObject.getString("artwork_652").replace(" ", "%20");
                packDesc.cellArtworkURL = jsonObject.getString("cellartwork_652").replace(" ", "%20");
                packDesc.previewURL = jsonObject.getString("preview").replace(" ", "%20");
                packDesc.downloadURL = jsonObject.getString("resourcelink").replace(" ", "%20");

                // "pack_crossdj" entries get 6 samples and the one-line download type. Every other
                // type, including an absent one, gets 24 samples and the other download type.
                String packType = jsonObject.optString("type", "pack");
                if ("pack_crossdj".equals(packType)) {
                    packDesc.packNumSamples = 6;
                    // Preloaded crossdj packs (preload "yes") are left out of the store list.
                    String installOnBoot = jsonObject.optString("preload", "no");
                    if ("yes".equals(installOnBoot)) {
                        continue;
                    }
                    packDesc.packType = PackStoreDesc.PACK_TYPE_DOWNLOAD_ONELINE;
                } else {
                    packDesc.packNumSamples = 24;
                    packDesc.packType = PackStoreDesc.PACK_TYPE_DOWNLOAD_BEATSNAP;
                }

                // Creating date for sort
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd", Locale.US);

                // The date is parsed as year/month/day in the US locale. If parsing fails, only
                // the stack trace is printed and creationTimeInMs keeps whatever value
                // PackStoreDesc gave it.
                String dateStr = jsonObject.optString("date creation");
                try {
                    Date date = sdf.parse(dateStr);
                    packDesc.creationTimeInMs = date.getTime();
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                // A repeated in-app link replaces the earlier entry. The LinkedHashMap keeps the
                // first occurrence's position in the order.
                packsMap.put(packLink, packDesc);
            }
        }

        return packsMap;
    }

    /**
     * Returns true only when the text really changed and the list was refiltered. The method does
     * nothing until both an activity and the filter adapter exist.
     */
    protected boolean manageTextChange(String query) {

        if (getActivity() == null) {
            return false;
        }

        if (filterPackStoreAdapter == null)
            return false;

        // Treats null and empty as equal. Going from null to "" changes nothing, while going from
        // "ho" to "hou" refilters.
        boolean isNullNow = TextUtils.isEmpty(filterSearchText) && TextUtils.isEmpty(query);

        if (!TextUtils.equals(query, filterSearchText) && !isNullNow) {

            filterSearchText = query;

            retrievePacksFiltered();
            filterPackStoreAdapter.setPackStoreDescList(currentPacksFiltered);

            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the base list for the current filter, before the text search is applied.
     */
    private List<PackStoreDesc> getPacksByCategory() {

        if (currentFilter == FILTER_ALL) {
            // This is the shared list itself, so callers must copy it before mutating.
            return allPackStoreDescList;
        } else if (currentFilter == FILTER_DATE) {
            // The date filter sorts a copy newest first, leaving the shared list's order intact.
            List<PackStoreDesc> descs = new ArrayList<>(allPackStoreDescList);

            Collections.sort(descs, new Comparator<PackStoreDesc>() {
                @Override
                public int compare(PackStoreDesc packStoreDesc1, PackStoreDesc packStoreDesc2) {

                    return Long.compare(packStoreDesc2.creationTimeInMs, packStoreDesc1.creationTimeInMs);
                }
            });
            return descs;
        } else {
            return packsByCategory.get(currentFilter);
        }
    }

    /**
     * Filters the given list in place, keeping packs whose title, description, genre name or
     * subcategory contains the query, ignoring case.
     */
    private void filterPacksBySearchText(@NonNull String query, @NonNull List<PackStoreDesc> packStoreDescList) {

        List<PackStoreDesc> copyList = new ArrayList<>(packStoreDescList.size());

        // Lowercases with the default locale, just like the fields it is compared against.
        query = query.toLowerCase();

        for (PackStoreDesc desc : packStoreDescList) {

            boolean containsQuery = false;

            if (desc.packTitle.toLowerCase().contains(query)
                    || ((desc.packDescription != null) && desc.packDescription.toLowerCase().contains(query))
                    ||  getString(GenreUtils.getGenreResFromID(desc.genreCategoryID)).toLowerCase().contains(query)
               ) {
                containsQuery = true;
            }

            if (!containsQuery && desc.subCategory != null) {
                if (desc.subCategory.toLowerCase().contains(query))
                    containsQuery = true;
            }

            if (containsQuery)
                copyList.add(desc);
        }

        // Writes the matches back into the caller's list. That list must therefore be a copy,
        // which currentPacksFiltered is.
        packStoreDescList.clear();
        packStoreDescList.addAll(copyList);
    }

    /**
     * Copies the base list into currentPacksFiltered and narrows it by the search text only when
     * that text is non-empty.
     */
    private void retrievePacksFiltered() {
        currentPacksFiltered.clear();
        currentPacksFiltered.addAll(getPacksByCategory());

        if (!TextUtils.isEmpty(filterSearchText))
            filterPacksBySearchText(filterSearchText, currentPacksFiltered);
    }

    /**
     * Ends any running preview and returns the player to idle, which a new setDataSource call
     * requires.
     */
    private void stopAndResetPreviewPlayer() {
        if (previewPlayer != null) {
            if (previewPlayer.isPlaying()) {
                previewPlayer.pause();
                previewPlayer.stop( );
            }
            previewPlayer.reset();
        }
    }

    /**
     * Only the banner list's holder at the playing position is updated. When that holder is off
     * screen and has no view, this tick is skipped.
     */
    private void updateProgressBar() {
        if (recentRecyclerView != null && currentAdapterPositionPlaying >= 0 && previewPlayer != null) {

            PackStoreBannerAdapter.PackViewHolder holder = (PackStoreBannerAdapter.PackViewHolder)
                    recentRecyclerView.findViewHolderForAdapterPosition(currentAdapterPositionPlaying);

            if (holder == null)
                return;
            else {
                holder.packPreviewBar.setProgress(previewPlayer.getCurrentPosition());
            }
        }
    }

    /**
     * Handles clicks from both pack lists. A click on the preview control toggles audio, and any
     * other click opens the pack details screen.
     */
    OnPackClickListener onPackClickListener = new OnPackClickListener() {

        @Override
        public void onPackClick(final PackStoreDesc packStoreDesc, View clicked, RecyclerView.ViewHolder viewHolder, int position) {

            if (clicked.getId() == R.id.pack_preview) {

                stopAndResetPreviewPlayer();

                // Clicking the preview that is already playing only stops it and clears the
                // playing marker.
                if (currentAdapterPositionPlaying == position) {
                    recentPackStoreAdapter.setCurrentPlayingInAppSku(null);
                    currentAdapterPositionPlaying = -1;
                } else {

                    currentAdapterPositionPlaying = position;
                    recentPackStoreAdapter.setCurrentPlayingInAppSku(packStoreDesc.productID);

                    // Returns early when onStop has already released the player.
                    if (previewPlayer == null)
                        return;

                    // Playback starts only once asynchronous preparation finishes, and only while
                    // the fragment still has an activity.
                    previewPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                        @Override
                        public void onPrepared(MediaPlayer mp) {

                            if (recentRecyclerView != null
                                    && getActivity() != null) {
                                mp.start();

                                PackStoreBannerAdapter.PackViewHolder holder = (PackStoreBannerAdapter.PackViewHolder)
                                        recentRecyclerView.findViewHolderForAdapterPosition(currentAdapterPositionPlaying);

                                if (holder == null)
                                    return;

                                // The bar's maximum is the clip duration in milliseconds, so the
                                // progress polling maps directly onto it.
                                holder.packPreviewBar.setMax(mp.getDuration());
                                holder.packPreviewBar.setProgress(previewPlayer.getCurrentPosition());

                                // Starts the 200 ms progress loop, which ends once the player
                                // stops playing.
                                mainHandler.postDelayed(updateTimeRunnable, 200);
                            }
                        }
                    });
                    // At the end of a clip, the player is reset and the playing marker is cleared,
                    // so the next click starts fresh.
                    previewPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {

                            previewPlayer.reset();
                            currentAdapterPositionPlaying = -1;
                            PackStoreBannerAdapter temp = recentPackStoreAdapter;
                            if (temp != null) {
                                temp.setCurrentPlayingInAppSku(null);
                            }
                        }
                    });

                    // The reset in stopAndResetPreviewPlayer lets a new source be set.
                    // prepareAsync returns at once, and onPrepared starts playback later.
                    try {
                        previewPlayer.setDataSource(packStoreDesc.previewURL);
                        previewPlayer.prepareAsync();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                //item click

                Intent intent = new Intent(getContext(), CrossDJStorePackDetailsActivity.class);
                // Passes the whole pack description to the details screen under "pack_desc_key".
                intent.putExtra("pack_desc_key", packStoreDesc);
                startActivity(intent);
            }
        }
    };

    /**
     * Public entry point that parses a received catalogue and restarts the loader with it.
     */
    public void onPacksJsonReceived(JSONObject packsJSON, boolean isGoogleList) {
        restartPacksLoader(packsJSON, isGoogleList);

    }

    public void onInAppJsonReceived(JSONObject inAppJsonObj) {
        handleInAppJson(inAppJsonObj);
    }

    /**
     * Public entry point with the same effect as the listener used in manageEssentialPackPrice.
     */
    public void onEssentialPriceQueried(final CrossBillingController billingController,
                                        final InAppDesc sampleInAppDesc, final boolean firstQuery) {

        updateEssentialPackPrice(billingController, sampleInAppDesc, firstQuery);
    }

    /**
     * Queues a download through the system DownloadManager. When the system download provider is
     * disabled, the download is not attempted and a snackbar offers to open its settings.
     */
    public void downloadPack(PackStoreDesc desc) {
        PackageManager pm = getContext().getPackageManager();
        int isEnabled = pm.getApplicationEnabledSetting("com.android.providers.downloads");
        // All three disabled states are checked, including the one set by the user.
        if (isEnabled == PackageManager.COMPONENT_ENABLED_STATE_DISABLED || isEnabled == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER || isEnabled == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED) {
            Snackbar.make(getView(), R.string.issue_download_service, Snackbar.LENGTH_LONG).setAction(getContext().getString(R.string.enable_it), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        //Open the specific App Info page:
                        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        // Tries the download provider's own app details page first.
                        intent.setData(Uri.parse("package:com.android.providers.downloads"));
                        getContext().startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        //Open the generic Apps page:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
                        // Falls back to the general app list when no activity handles the details
                        // page.
                        getContext().startActivity(intent);
                    }
                }
            }).show();
        } else {
            DownloadManager dm = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
            Uri downloadUri = Uri.parse(desc.downloadURL);
            DownloadManager.Request request = new DownloadManager.Request(downloadUri);
            request.setTitle(desc.packTitle);

            //region set destination
            String importSamplesPath = CrossDJSamplePacksManager.getInstance().getPrivateImportDir(getContext());
            // Without an import directory from the sample packs manager, there is no destination,
            // so the download is abandoned with a toast.
            if (TextUtils.isEmpty(importSamplesPath)) {
                Toast.makeText(getContext(), R.string.error_download_dir, Toast.LENGTH_LONG).show();
                return;
            }

            // Stops with the same error when external storage is not mounted, since the
            // destination lives there.
            final String state = Environment.getExternalStorageState();
            if (!Environment.MEDIA_MOUNTED.equals(state)) {
                Toast.makeText(getContext(), R.string.error_download_dir, Toast.LENGTH_LONG).show();
                return;
            }

            // Saves into the app's external files directory under the import path, using the last
            // URL segment as the file name.
            request.setDestinationInExternalFilesDir(getContext(), importSamplesPath, downloadUri.getLastPathSegment());
            //endregion

            long downloadID = dm.enqueue(request);

            //add this id to sample pack manager
            CrossDJSamplePacksManager.getInstance().putNewDownload(downloadID, desc.productID);
        }
    }


    /**
     * When firstQuery is false the price is hidden. Otherwise the combined price of the essential
     * packs is shown struck through, followed by the in-app price.
     */
    private void updateEssentialPackPrice(CrossBillingController billingController, InAppDesc essentialPackDesc, boolean firstQuery) {
        if (!firstQuery) {
            essentialPackPrice.setVisibility(View.GONE);
        } else {
            // Without a currency code, only the in-app price is shown.
            double total = billingController.getEssentialSamplePacksTotalPrice();
            String currencyStr = billingController.getCurrency();
            if (TextUtils.isEmpty(currencyStr)) {
                essentialPackPrice.setText(essentialPackDesc.getInAppPrice());
            } else {
                Currency currency = Currency.getInstance(currencyStr);
                String formatedTotal;
                try {
                    NumberFormat format = NumberFormat.getCurrencyInstance(Locale.getDefault());
                    format.setCurrency(currency);
                    formatedTotal = format.format(total);
                } catch (Exception e) {
                    // Fallback when formatting fails: the total is truncated to an int and the
                    // symbol appended, so 19.96 in dollars becomes "19$".
                    formatedTotal = String.valueOf(((int) total)) + currency.getSymbol();
                }

                // The text must be spannable so the strikethrough can be attached afterwards.
                essentialPackPrice.setText(formatedTotal + "    " + essentialPackDesc.getInAppPrice(), TextView.BufferType.SPANNABLE);
                Spannable span = (Spannable) essentialPackPrice.getText();
                // Strikes through only the formatted total. For "$19.96    $4.99" that covers the
                // first 6 characters.
                span.setSpan(new StrikethroughSpan(), 0, formatedTotal.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }

    /**
     * Parses the catalogue and restarts loader 0 with the map as a serializable argument. A parse
     * failure shows the empty view instead.
     */
    private void restartPacksLoader(JSONObject packsJSON, boolean isGoogleList) {

        try {
            LinkedHashMap<String, PackStoreDesc> packsMap = retrievePacksMap(packsJSON);

            Bundle loaderArgs = new Bundle();
            loaderArgs.putSerializable(LOADER_PACKS_MAP_KEY, packsMap);

            // restartLoader replaces any earlier load, so a newer catalogue supersedes a previous
            // result.
            getLoaderManager().restartLoader(0, loaderArgs, CrossDJStorePackFragment.this);

        } catch (JSONException e) {
            e.printStackTrace();
            emptyView.setVisibility(View.VISIBLE);
            progressContainer.setVisibility(View.GONE);
            packsContainer.setVisibility(View.GONE);
        }
    }

    public interface OnPackClickListener {

        void onPackClick(PackStoreDesc packStoreDesc, View clicked, RecyclerView.ViewHolder viewHolder, int position);
    }

    /**
     * Receives the catalogue from the network request or from onInAppJsonReceived.
     */
    private void handleInAppJson(JSONObject inAppJsonObj) {

        // The response arrives asynchronously, so it is dropped if the activity is gone or
        // destroyed.
        if (getActivity() == null || getActivity().isDestroyed())
            return;

        if (inAppJsonObj == null) {
            emptyView.setVisibility(View.VISIBLE);
            progressContainer.setVisibility(View.GONE);
            packsContainer.setVisibility(View.GONE);

            return;
        }

        final JSONObject finalJsonObj = inAppJsonObj;

        // The packs are loaded only after the billing controller's first in-app query, and its
        // result is passed on as isGoogleList.
        CrossBillingController billingController = CrossBillingController.Companion.getInstance();

        //packs are loaded once the first in-app query has been done
        billingController.registerOrCallFirstQueryInAppListener(
                firstQuery -> restartPacksLoader(finalJsonObj, firstQuery));
    }
}
