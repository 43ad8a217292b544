/*
 * Shows a list of songs in a RecyclerView that is filled through a LoaderManager, and builds an
 * options menu with search, sort, analysis and automix entries, each of which a subclass can turn
 * off. onCreate first sets the content URI, then reads the saved instance state and then the
 * fragment arguments into fields, loads the stored sort column and sort direction from the default
 * shared preferences, and creates the adapter, which is wrapped with native ads when billing
 * allows it. onActivityCreated starts the loader with the id loader_content. Search text changes
 * and sort changes update their fields and then restart that same loader. Remote-control callbacks
 * act on the focused list row and map its position back through the ad wrapper.
 */
package com.evlevan.crossdj.fragments.generic;

import android.app.Dialog;
import android.app.Service;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evlevan.common.adapters.RecyclerViewAdapter;
import com.evlevan.common.ads.NativeAdsRecyclerAdapterWrapper;
import com.evlevan.common.billing.SkuType;
import com.evlevan.common.controllers.MobileServices;
import com.evlevan.common.db.PlaylistManager;
import com.evlevan.common.fragments.RecyclerViewFragment;
import com.evlevan.common.media.MediaQueue;
import com.evlevan.common.objects.LocalQueryMediaInfo;
import com.evlevan.common.view.fastscroller.VerticalRecyclerViewFastScroller;
import com.evlevan.common.widgets.ContextMenuReyclerView;
import com.evlevan.crossdj.CrossDJApplication;
import com.evlevan.crossdj.CrossFragmentInterface;
import com.evlevan.crossdj.CrossMediaStore;
import com.evlevan.crossdj.R;
import com.evlevan.crossdj.billing.CrossBillingController;
import com.evlevan.crossdj.drawable.ArrowPopupDrawable;
import com.evlevan.crossdj.fragments.concrete.AnalysisFragment;

/**
 * D is the data type that the loader delivers to onLoadFinished.
 */
public abstract class AbstractSongsFragment<D>
        extends RecyclerViewFragment
        implements LoaderManager.LoaderCallbacks<D>, CrossFragmentInterface {

    /**
     * These bundle keys are read by retrieveInfoFromBundle and written by onSaveInstanceState, so
     * a parent can hand its class name and saved state to a child through the arguments.
     */
    public static final String PARENT_CLASS_NAME = "parent_class_name";
    public static final String PARENT_SAVED_STATE_KEY = "parent_saved_state";
    public static final String CONTENT_URI_KEY = "content_uri";
    public static final String PARENT_CONTENT_URI_KEY = "parent_content_uri";
    public static final String QUERY = "search_query";
    /**
     * Stays null unless ads were allowed when onCreate ran. Once it is set, it is the adapter
     * actually on the RecyclerView, so raw adapter positions must be translated through
     * getOriginalPosition.
     */
    private NativeAdsRecyclerAdapterWrapper nativeAdsAdapter = null;
    protected String mTitle = "", mSubtitle = "";

    protected VerticalRecyclerViewFastScroller mFastScroller = null;
    protected boolean mHasAutomixOptions = true;
    protected boolean mHasAnalysisOptions = true;
    protected boolean mHasSortOrderOptions = true;
    protected boolean mHasSearchOptions = true;
    protected boolean mHasFastScrollerOptions = true;
    /**
     * mSortColumns is filled once from getSortColumns. mSortColumnIndex is reset to 0 in
     * onCreateOptionsMenu when it points past the end of the array.
     */
    protected SortColumnItem[] mSortColumns = null;
    protected int mSortColumnIndex = 0;
    protected boolean mAscendantOrder = true;
    /**
     * This default is replaced in onCreate by getDefaultContentUri, and then by any URI found in
     * the bundles.
     */
    protected Uri mContentUri = CrossMediaStore.Collection.CONTENT_URI;
    /**
     * Null and empty both mean that no filter is applied. The value survives recreation under the
     * QUERY key.
     */
    protected String mFilterText = null;
    protected SearchView mSearchView;
    protected Dialog mSortPopupDialog;
    protected ChangeFragmentListener mChangeFragmentListener;
    protected String mParentClassName;
    /**
     * Back navigation is only possible when this and mParentClassName are both set (see
     * performBackOperation).
     */
    protected Fragment.SavedState mParentSavedState;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The default comes first, then the saved instance state, then the arguments. A key
        // present in both bundles therefore ends up with the argument's value; for example, two
        // CONTENT_URI_KEY entries leave the argument's URI in mContentUri.
        mContentUri = getDefaultContentUri();

        Bundle savedState = savedInstanceState;
        if (savedState != null)
            retrieveInfoFromBundle(savedState);

        savedState = getArguments();
        if (savedState != null)
            retrieveInfoFromBundle(savedState);

        // Skipped when the sort columns are already set, so getSortColumns runs at most once here.
        if (mSortColumns == null)
            mSortColumns = getSortColumns();

        // An empty preference name turns persistence off, and the index then stays 0. A stored
        // index is not checked against the column count until the menu is built.
        if (!TextUtils.isEmpty(getSortColumnIndexPrefName())) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
            mSortColumnIndex = pref.getInt(getSortColumnIndexPrefName(), 0);
        }

        if (!TextUtils.isEmpty(getSortOrientationPrefName())) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // A missing preference reads as "ASC". Any stored value other than exactly "ASC", such
            // as "DESC", gives descending order.
            String orderString = pref.getString(getSortOrientationPrefName(), "ASC");
            mAscendantOrder = TextUtils.equals("ASC", orderString);
        }

        // The adapter exists before the view does. The ad wrapper can only be attached here if the
        // RecyclerView already exists; otherwise onRecyclerViewCreated attaches it later.
        mAdapter = onCreateRecyclerViewAdapter();
        setRecyclerAdapter(mAdapter);
        if (CrossBillingController.Companion.getInstance().shouldDisplayAds() && isIntendedToDisplayAds()) {
            nativeAdsAdapter = new NativeAdsRecyclerAdapterWrapper(
                    mAdapter,
                    R.layout.native_ads_layout,
                    getString(R.string.native_ad_unit_id),
                    getResources().getInteger(R.integer.ads_interval));
            if (getRecyclerView() != null)
                getRecyclerView().setAdapter(nativeAdsAdapter);
        }
    }

    /**
     * Subclasses override this and return false to keep ads out of their list even when billing
     * allows them.
     */
    protected boolean isIntendedToDisplayAds() {
        return true;
    }

    protected abstract RecyclerViewAdapter<?> onCreateRecyclerViewAdapter();

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return createMainView(inflater, container);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    protected abstract View createMainView(LayoutInflater inflater, ViewGroup container);

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        // The title is refreshed first, then the loader starts. initLoader reuses an existing
        // loader with the same id, whereas restartLoader elsewhere throws the old one away.
        onActionBarTitleChanged();
        getLoaderManager().initLoader(R.id.loader_content, null, this);
    }

    @Override
    protected int getAdjustedPositionFromWrapperIfNeeded(int anAdapterPosition) {
        int adjustedPos;
        if (CrossBillingController.Companion.getInstance().shouldDisplayAds() && nativeAdsAdapter != null) {
            adjustedPos = nativeAdsAdapter.getOriginalPosition(anAdapterPosition);
        } else {
            adjustedPos = super.getAdjustedPositionFromWrapperIfNeeded(anAdapterPosition);
        }
        return adjustedPos;
    }

    public void setChangeFragmentListener(ChangeFragmentListener aChangeFragmentListener) {
        mChangeFragmentListener = aChangeFragmentListener;
    }

    @Override
    public final void generateTitleAndSubtitle(ActionBar anActionBar) {
        anActionBar.setTitle(mTitle);
        anActionBar.setSubtitle(mSubtitle);
    }

    /**
     * This method is regrouping the different things to do when the action bar title is changed
     */
    protected void onActionBarTitleChanged() {
        // With no activity or no action bar, nothing happens. When a listener is set, it decides
        // how to refresh the title instead of this fragment.
        if (getActivity() != null) {
            ActionBar bar = getActionBar();
            if (bar != null) {
                if (mChangeFragmentListener != null)
                    mChangeFragmentListener.refreshTitleIfNeeded(this);
                else
                    generateTitleAndSubtitle(bar);
            }
        }
    }

    /**
     * The default returns null, so the analysis dialog receives a null info unless a subclass
     * overrides this.
     */
    protected LocalQueryMediaInfo computeAnalysisQuery() {
        return null;
    }

    protected abstract Uri getDefaultContentUri();

    @Override
    public int getFirstVisibleIndex() {
        return 0;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Menu building is skipped while the fragment is detached.
        if (isAdded() && getActivity() != null) {

            super.onCreateOptionsMenu(menu, inflater);
            if (mHasSearchOptions) {
                inflater.inflate(R.menu.search_menu, menu);
                mSearchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
                mSearchView.setQueryHint(getString(getDefaultSearchHintRes()));

                // The filter is restored into the expanded search view before the listener is
                // attached, so the setQuery call does not reach manageTextChange and restart the
                // loader.
                if (!TextUtils.isEmpty(mFilterText)) {
                    menu.findItem(R.id.action_search).expandActionView();
                    mSearchView.setQuery(mFilterText, false);
                }
                mSearchView.setOnQueryTextListener(mOnQueryTextListener);
            }
            if (mHasSortOrderOptions) {
                if (mSortColumns == null)
                    mSortColumns = getSortColumns();
                // Returning here also skips the analysis and automix menus.
                if (mSortColumns == null) {
                    Log.e("CrossDJ", "Cannot have sortOrderOptions without sort columns !");
                    return;
                } else {
                    // Clamps an index that no longer fits the columns. For example, a stored 4
                    // with only 3 columns becomes 0.
                    if (mSortColumnIndex >= mSortColumns.length)
                        mSortColumnIndex = 0;

                    inflater.inflate(R.menu.sort_order_menu, menu);
                    TextView sortView = (TextView) menu.findItem(R.id.sort_item).getActionView();
                    SortColumnItem item = mSortColumns[mSortColumnIndex];
                    // The label is the column's presentable name followed by an up arrow for
                    // ascending order or a down arrow for descending order. Tapping it opens the
                    // sort popup.
                    sortView.setText(item.columnPresentableNameIndex + (mAscendantOrder ? " ↑" : " ↓"));
                    sortView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            displaySortOrderPopupWindow(v);
                        }
                    });
                }
            }
            if (mHasAnalysisOptions)
                inflater.inflate(R.menu.analysis_action_menu, menu);
            if (mHasAutomixOptions)
                inflater.inflate(R.menu.add_and_start_queue_menu, menu);
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        // When analysis options are off, this item falls through to the automix branch and then to
        // the superclass.
        if (itemId == R.id.action_analysis && mHasAnalysisOptions) {
            Bundle args = new Bundle();
            LocalQueryMediaInfo info = computeAnalysisQuery();
            args.putParcelable("analysis_info_key", info);
            AnalysisFragment frag = new AnalysisFragment();
            frag.setArguments(args);
            frag.show(getParentFragmentManager(), "AnalysisDialog");
            return true;

        } else if (mHasAutomixOptions) {

            if (itemId == R.id.action_add_to_queue) {
                onAddToQueue();
            } else if (itemId == R.id.action_start_automixing) {
                onSetToQueueAndStart();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onRecyclerViewCreated(RecyclerView aRecyclerView) {
        super.onRecyclerViewCreated(aRecyclerView);
        // Attaches the ad wrapper when onCreate could not, and leaves it alone when it is already
        // set.
        if (CrossBillingController.Companion.getInstance().shouldDisplayAds()  && nativeAdsAdapter != null && nativeAdsAdapter != aRecyclerView.getAdapter())
            aRecyclerView.setAdapter(nativeAdsAdapter);
        // The list stays hidden until onLoadFinished shows it.
        setRecyclerViewShownNoAnimation(false);
        handleSectionIndexer(aRecyclerView);
        aRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        aRecyclerView.addOnScrollListener(mRecyclerScrollListener);
    }

    /**
     * Uses getView(), so it must only run once the view exists. When fast scrolling is turned off,
     * the scroller view is removed from its parent rather than hidden.
     */
    protected void handleSectionIndexer(RecyclerView aRecyclerView) {
        mFastScroller = getView().findViewById(R.id.recycler_fast_scroll);
        if (mHasFastScrollerOptions) {
            if (mFastScroller != null) {
                mFastScroller.setRecyclerView(aRecyclerView);
                aRecyclerView.addOnScrollListener(mFastScroller.getOnScrollListener());
            }
        } else if (mFastScroller != null && mFastScroller.getParent() != null) {
            ((ViewGroup) mFastScroller.getParent()).removeView(mFastScroller);
        }
    }

    /**
     * Saves both values, invalidates the options menu so that onCreateOptionsMenu redraws the sort
     * label, and restarts the loader so the list is reloaded.
     */
    public void onSortChanged(final int columnIndex, final boolean ascendingOrder) {
        mAscendantOrder = ascendingOrder;
        mSortColumnIndex = columnIndex;
        saveOrientationOrder(mAscendantOrder ? "ASC" : "DESC");
        saveSortColumnIndex(mSortColumnIndex);

        getActivity().invalidateOptionsMenu();
        getLoaderManager().restartLoader(R.id.loader_content, null, this);

    }

    protected abstract String getSortOrientationPrefName();

    protected abstract String getSortColumnIndexPrefName();

    protected abstract SortColumnItem[] getSortColumns();

    /**
     * Assumes that the host activity is an AppCompatActivity.
     */
    protected ActionBar getActionBar() {
        return ((AppCompatActivity) getActivity()).getSupportActionBar();
    }

    protected PlaylistManager.AddPlaylistParameter getCurrentPlaylistParameter() {
        return null;
    }

    /**
     * Both automix actions require the "automix" in-app purchase. Without it, the purchase flow
     * starts and nothing else happens.
     */
    protected void onSetToQueueAndStart() {
        if (getActivity() == null) {
            return;
        }

        CrossBillingController billingController = CrossBillingController.Companion.getInstance();
        if (!billingController.isInappPurchased("automix")) {
            billingController.buySkuItem("automix", getActivity(), SkuType.Inapp);
            return;
        }

        // restart the automix with the current list
        CrossDJApplication app = (CrossDJApplication) getActivity().getApplicationContext();
        // The list parameter comes from getCurrentPlaylistParameter, which returns null unless a
        // subclass overrides it.
        app.automixEngine.restartAutomixWithListParameter(getCurrentPlaylistParameter());
    }

    protected void onAddToQueue() {
        if (mContentUri == null || getActivity() == null) {
            return;
        }

        CrossBillingController billingController = CrossBillingController.Companion.getInstance();
        if (!billingController.isInappPurchased("automix")) {
            billingController.buySkuItem("automix", getActivity(), SkuType.Inapp);
            return;
        }
        // Records the content URI as a crash-report key before the list is added to the queue.
        MobileServices.Crash.INSTANCE.setString("AddingToQueue", mContentUri.toString());
        // add the current list to the queue
        if (MediaQueue.getInstance() != null) {
            MediaQueue.getInstance().add(getCurrentPlaylistParameter());
        }

    }

    /**
     * Builds the dark rounded background for the sort popup, with its arrow on top at
     * anArrowCenter pixels along the popup.
     */
    protected Drawable getPopupBackground(int anArrowCenter) {
        ArrowPopupDrawable backgroundDrawable = new ArrowPopupDrawable();
        backgroundDrawable.setArrowGravity(Gravity.TOP);
        backgroundDrawable.setArrowHeight(getResources().getDimensionPixelSize(R.dimen.popup_arrow_size));
        backgroundDrawable.setArrowCenter(anArrowCenter);
        backgroundDrawable.setRoundedCorners(getResources().getDimensionPixelSize(R.dimen.popup_rounded_corners));
        backgroundDrawable.setBackgroundColor(getActivity().getResources().getColor(R.color.background_material_dark));
        return backgroundDrawable;
    }

    /**
     * Called by RecyclerScrollListener each time the scroll state changes. Subclasses override it
     * to react.
     */
    protected void onRecyclerViewScrollStateChanged(RecyclerView recyclerView, int newState) {
        // nothing to do here
    }

    protected abstract int getDefaultSearchHintRes();

    /**
     * The base class does not use the data. It rebuilds the adapter, and its ad wrapper, if the
     * adapter was cleared, and then shows the list.
     */
    @Override
    public void onLoadFinished(Loader<D> loader, D data) {
        if (mAdapter == null) {
            mAdapter = onCreateRecyclerViewAdapter();

            setRecyclerAdapter(mAdapter);
            if (nativeAdsAdapter != null) {
                if (getRecyclerView() != null) {
                    getRecyclerView().setAdapter(nativeAdsAdapter);
                }
            }
        }

        if (getRecyclerView() != null)
            setRecyclerViewShown(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(CONTENT_URI_KEY, mContentUri);
        if (!TextUtils.isEmpty(mParentClassName) && mParentSavedState != null) {
            outState.putString(PARENT_CLASS_NAME, mParentClassName);
            outState.putParcelable(PARENT_SAVED_STATE_KEY, mParentSavedState);
        }
        if (!TextUtils.isEmpty(mFilterText))
            outState.putString(QUERY, mFilterText);
    }

    /**
     * Places the popup under the sort label, with its arrow pointing at the label's centre.
     */
    private void displaySortOrderPopupWindow(View sortView) {
        // Stops a second tap from opening a second popup.
        if (mSortPopupDialog != null && mSortPopupDialog.isShowing())
            return;

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Service.LAYOUT_INFLATER_SERVICE);

        final View contentView = inflater.inflate(R.layout.menu_sort_view, (ViewGroup) getView(), false);

        final ListView sortList = contentView.findViewById(R.id.sortChoice);
        int[] typedArrayMaterialRes = new int[]{R.attr.colorPrimary};
        TypedArray typedArray = getActivity().obtainStyledAttributes(typedArrayMaterialRes);
        // Falls back to opaque white when the theme has no colorPrimary.
        final int colorSelected = typedArray.getColor(0, 0xFFFFFFFF);
        typedArray.recycle();
        final ArrayAdapter<SortColumnItem> adapter = new ArrayAdapter<SortColumnItem>(getActivity(), R.layout.centered_list, R.id.itemName, mSortColumns) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Assumes that the first child of each row is the TextView.
                ViewGroup v = (ViewGroup) super.getView(position, convertView, parent);
                TextView text = (TextView) v.getChildAt(0);
                if (position == mSortColumnIndex) {
                    text.setTextColor(colorSelected);
                    // Only the selected row gets the highlight colour and a direction arrow. The
                    // text comes from SortColumnItem.toString.
                    text.setText(mSortColumns[position] + (mAscendantOrder ? " ↑" : " ↓"));
                } else
                    text.setTextColor(Color.WHITE);
                return v;
            }
        };
        sortList.setAdapter(adapter);
        ViewGroup.LayoutParams layoutParams = sortList.getLayoutParams();
        int popupSize = getActivity().getResources().getDimensionPixelSize(R.dimen.sort_order_popup_size);
        // With 5 or more columns the list height is fixed to popupSize, and the list scrolls. With
        // fewer columns the layout's own height is kept. popupSize is also used as the window
        // width below.
        if (mSortColumns.length >= 5)
            layoutParams.height = popupSize;
        mSortPopupDialog = new Dialog(getActivity(), R.style.CrossDJDialog_SortPopup);
        mSortPopupDialog.setContentView(contentView);

        View parent = (View) sortView.getParent();

        int maxOffset = getResources().getDimensionPixelSize(R.dimen.sort_order_popup_x_offset);

        // xOffset is the distance from the label's centre to the right edge of its parent, capped
        // at maxOffset. For example, a parent width of 1080, a label right edge of 1000 and a
        // label width of 200 give 1080 - 900 = 180. If maxOffset is 150, the value becomes 150,
        // and a popupSize of 600 then gives an arrowCenter of 450.
        int xOffset = parent.getWidth() - (sortView.getRight() - (sortView.getWidth() / 2));
        if (xOffset >= maxOffset)
            xOffset = maxOffset;
        int arrowCenter = popupSize - xOffset;

        Drawable background = getPopupBackground(arrowCenter);
        contentView.setBackground(background);

        mSortPopupDialog.getWindow().setGravity(Gravity.TOP | Gravity.START);
        mSortPopupDialog.setCanceledOnTouchOutside(true);
        sortList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Tapping the current column reverses the direction, and tapping another column
                // keeps it. For example, column 2 ascending becomes descending after another tap
                // on 2, while a tap on 0 gives column 0 ascending. The popup stays open and is
                // redrawn.
                onSortChanged(i, i == mSortColumnIndex ? !mAscendantOrder : mAscendantOrder);
                adapter.notifyDataSetChanged();
            }
        });
        WindowManager.LayoutParams layoutParams1 = mSortPopupDialog.getWindow().getAttributes();

        // Puts the top of the window at the bottom edge of the sort label.
        layoutParams1.y = (int) (sortView.getY() + sortView.getHeight());

        // Shifts the window left by arrowCenter so that the arrow sits under the label's centre.
        // In the example above, a label left edge of 800 gives parent.getX() + 800 + 100 - 450.
        layoutParams1.x = (int) (parent.getX() + sortView.getLeft() + (sortView.getWidth() / 2) - arrowCenter);

        layoutParams1.width = popupSize;
        layoutParams1.format = PixelFormat.TRANSLUCENT;
        layoutParams1.windowAnimations = android.R.style.Animation_Dialog;
        mSortPopupDialog.show();
    }

    /**
     * ArrayAdapter shows each item through toString, which returns the presentable name.
     * columnDBName is not read in this class.
     */
    public static class SortColumnItem {
        public String columnPresentableNameIndex;
        public String columnDBName;

        @Override
        public String toString() {
            return columnPresentableNameIndex;
        }
    }

    /**
     * Typing and submitting both go through manageTextChange, so either one can restart the
     * loader.
     */
    protected SearchView.OnQueryTextListener mOnQueryTextListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextChange(String newText) {
            return manageTextChange(newText);
        }

        @Override
        public boolean onQueryTextSubmit(String newText) {
            return manageTextChange(newText);
        }
    };

    private boolean manageTextChange(String newText) {
        if (getActivity() == null)
            return false;

        // Null and empty count as the same value. Going from null to "" returns false without a
        // reload, going from null to "a" stores "a" and restarts the loader, and clearing "a" back
        // to "" stores "" and restarts it.
        boolean stillEmpty = TextUtils.isEmpty(mFilterText) && TextUtils.isEmpty(newText);
        if (!TextUtils.equals(newText, mFilterText) && !stillEmpty) {
            mFilterText = newText;
            getLoaderManager().restartLoader(R.id.loader_content, null, AbstractSongsFragment.this);
            return true;
        }
        return false;
    }

    @Override
    public boolean performBackOperation() {
        // Recreates the parent fragment by its class name and asks the listener to swap to it with
        // the saved state. Returning false lets the caller handle back itself.
        if (mParentSavedState != null && mChangeFragmentListener != null && !TextUtils.isEmpty(mParentClassName)) {
            Fragment parentFragment = Fragment.instantiate(getActivity(), mParentClassName);
            mChangeFragmentListener.onNeedToChangeFragment(AbstractSongsFragment.this,
                    parentFragment, mParentSavedState);
            return true;
        }
        return false;
    }

    @Override
    public void performSelection(int aNbTries) {
        if (getRecyclerView() == null)
            return;
        RecyclerView.LayoutManager layoutManager = getRecyclerView().getLayoutManager();

        if (layoutManager == null)
            return;


        View focusedChild = layoutManager.getFocusedChild();

        if (focusedChild == null)
            return;

        onRecyclerItemClick(getRecyclerView().getChildViewHolder(focusedChild),
                getAdjustedPositionFromWrapperIfNeeded(getRecyclerView().getLayoutManager().getPosition(focusedChild)),
                focusedChild);
    }

    @Override
    public void performNavigation(int aDirection) {
        if (!isAdded())
            return;

        if (aDirection == 0)
            return;

        RecyclerView recyclerView = getRecyclerView();
        if (recyclerView instanceof ContextMenuReyclerView)
            ((ContextMenuReyclerView) recyclerView).moveControlledSelection(aDirection > 0);
    }

    @Override
    public void performLoadInDeck(int aDeck) {
        if (getRecyclerView() == null || getRecyclerView().getLayoutManager() == null)
            return;
        View focusedChild = getRecyclerView().getLayoutManager().getFocusedChild();
        if (focusedChild != null)
            onRecyclerItemClick(getRecyclerView().getChildViewHolder(focusedChild),
                    getAdjustedPositionFromWrapperIfNeeded(getRecyclerView().getLayoutManager().getPosition(focusedChild)),
                    focusedChild);
    }

    /**
     * Writes through apply, which commits to memory at once and to disk in the background. An
     * empty preference name makes it do nothing.
     */
    protected void saveOrientationOrder(String anOrientation) {
        String prefName = getSortOrientationPrefName();
        if (TextUtils.isEmpty(prefName))
            return;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(prefName, anOrientation);
        editor.apply();
    }

    protected void saveSortColumnIndex(int aSortColumnIndex) {
        String prefName = getSortColumnIndexPrefName();
        if (TextUtils.isEmpty(prefName))
            return;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(prefName, aSortColumnIndex);
        editor.apply();
    }

    protected void setHasAnalysisOptions(boolean hasAnalysisOptions) {
        mHasAnalysisOptions = hasAnalysisOptions;
    }

    protected void setHasAutomixOptions(boolean hasAutomixOptions) {
        mHasAutomixOptions = hasAutomixOptions;
    }

    protected void setHasFastScrollerOptions(boolean hasFastScrollerOptions) {
        mHasFastScrollerOptions = hasFastScrollerOptions;
    }

    protected void setHasSearchOptions(boolean hasSearchOptions) {
        mHasSearchOptions = hasSearchOptions;
    }

    protected void setHasSortOrderOptions(boolean hasSortOrderOptions) {
        mHasSortOrderOptions = hasSortOrderOptions;
    }

    /**
     * A field changes only when its key is present, so later bundles in onCreate override earlier
     * ones key by key.
     */
    private void retrieveInfoFromBundle(Bundle aBundle) {
        if (aBundle.containsKey("titleName"))
            mTitle = aBundle.getString("titleName");
        if (aBundle.containsKey(CONTENT_URI_KEY))
            mContentUri = aBundle.getParcelable(CONTENT_URI_KEY);
        if (aBundle.containsKey(PARENT_SAVED_STATE_KEY))
            mParentSavedState = aBundle.getParcelable(PARENT_SAVED_STATE_KEY);
        if (aBundle.containsKey(PARENT_CLASS_NAME))
            mParentClassName = aBundle.getString(PARENT_CLASS_NAME);

        if (aBundle.containsKey(QUERY))
            mFilterText = aBundle.getString(QUERY);
    }

    /**
     * Kept as a single field so that onDestroyView can remove exactly the instance added in
     * onRecyclerViewCreated.
     */
    private AbstractSongsFragment<D>.RecyclerScrollListener mRecyclerScrollListener = new RecyclerScrollListener();

    private class RecyclerScrollListener extends RecyclerView.OnScrollListener {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            onRecyclerViewScrollStateChanged(recyclerView, newState);
        }
    }

    @Override
    public void onDestroyView() {
        // The listeners are removed before super.onDestroyView, while the RecyclerView can still
        // be reached. This assumes the RecyclerView is not null at this point.
        getRecyclerView().removeOnScrollListener(mRecyclerScrollListener);
        if (mFastScroller != null) {
            getRecyclerView().removeOnScrollListener(mFastScroller.getOnScrollListener());
        }
        super.onDestroyView();
        if (mSearchView != null)
            mSearchView.setOnQueryTextListener(null);
        // A popup that is still showing is dismissed so that it does not outlive the fragment's
        // view.
        if (mSortPopupDialog != null && mSortPopupDialog.isShowing()) {
            mSortPopupDialog.dismiss();
        }
    }

    /**
     * Implemented by whoever hosts the fragment. refreshTitleIfNeeded is called from
     * onActionBarTitleChanged, and onNeedToChangeFragment from performBackOperation.
     */
    public interface ChangeFragmentListener {
        void refreshTitleIfNeeded(AbstractSongsFragment<?> aSongsFragment);

        void onNeedToChangeFragment(Fragment aCurrentFragment, Fragment aFragment, Fragment.SavedState aSavedState);
    }

}
