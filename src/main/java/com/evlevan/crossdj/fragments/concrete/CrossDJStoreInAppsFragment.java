/*
 * Lists the in-app products of one category in a recycler list and starts a purchase when a row is
 * tapped. onCreate reads the category from saved state or the fragment arguments, and onCreateView
 * restarts an InAppLoader for it. The result arrives in onLoadFinished, which builds the adapter
 * on first use and hands it the list. A row tap asks the billing controller whether that SKU is
 * already bought and buys it only when it is not; row 0 always maps to the "feature_pack" SKU
 * literal rather than to its adapter item.
 */
package com.evlevan.crossdj.fragments.concrete;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;

import com.evlevan.common.adapters.RecyclerViewAdapter;
import com.evlevan.common.billing.SkuType;
import com.evlevan.common.fragments.RecyclerViewFragment;
import com.evlevan.crossdj.R;
import com.evlevan.crossdj.adapters.CrossDJStoreInAppsAdapter;
import com.evlevan.crossdj.billing.CrossBillingController;
import com.evlevan.crossdj.loaders.InAppLoader;
import com.evlevan.crossdj.objects.InAppDesc;

import java.util.List;

public final class CrossDJStoreInAppsFragment extends RecyclerViewFragment
        implements LoaderManager.LoaderCallbacks<List<InAppDesc>> {

    /**
     * Bundle key under which the in-app category int is read from the arguments or from saved
     * state.
     */
    public static final String INAPP_TYPE_KEY = "inapp_type";

    /**
     * Assigned only through the setRecyclerAdapter override, so it stays null until the first load
     * result arrives.
     */
    private CrossDJStoreInAppsAdapter crossDJStoreInAppsAdapter = null;

    /**
     * Default category, kept when neither bundle carries INAPP_TYPE_KEY.
     */
    private int inappType = InAppLoader.INAPP_TYPE_FEATURES;


    private void retrieveInfoFromBundle(@NonNull Bundle savedInstanceState) {
        // Passing the current value as the default leaves the category unchanged when the key is
        // absent.
        inappType = savedInstanceState.getInt(INAPP_TYPE_KEY, inappType);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state is checked first; the arguments are read only when there is no saved state.
        if (savedInstanceState != null) {
            retrieveInfoFromBundle(savedInstanceState);
        } else if (getArguments() != null) {
            retrieveInfoFromBundle(getArguments());
        }
    }

    @NonNull
    @Override
    public Loader<List<InAppDesc>> onCreateLoader(int id, Bundle args) {
        // The id and args are ignored and the category field decides what InAppLoader fetches, so
        // onCreate must already have run.
        return new InAppLoader(getActivity(), inappType);
    }

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // restartLoader drops any earlier result and loads again each time the view is created.
        getLoaderManager().restartLoader(R.id.loader_content, null, this);
        View parentView = inflater.inflate(R.layout.fragment_store_inapps, container, false);
        // The empty view stays hidden until a result arrives and manageEmptyView decides.
        parentView.findViewById(android.R.id.empty).setVisibility(View.GONE);

        return parentView;
    }

    @Override
    public void onLoadFinished(@NonNull Loader<List<InAppDesc>> loader, List<InAppDesc> listInAppDesc) {
        Activity activity = getActivity();
        // The result can arrive after the activity is gone, and no adapter is built for a
        // finishing or destroyed activity.
        if (activity == null
                || activity.isFinishing()
                || activity.isDestroyed())
            return;

        if (crossDJStoreInAppsAdapter == null) {
            // The overridden setRecyclerAdapter stores the cast adapter in the field, which the
            // next line depends on.
            setRecyclerAdapter(new CrossDJStoreInAppsAdapter(activity));
        }
        crossDJStoreInAppsAdapter.setInAppDescList(listInAppDesc);
        // A null list and an empty list both show the empty view.
        manageEmptyView(listInAppDesc == null || listInAppDesc.size() == 0);
    }

    @Override
    public void onLoaderReset(@NonNull Loader<List<InAppDesc>> loader) {
        if (crossDJStoreInAppsAdapter == null)
            return;
        // Clears the adapter's list when the loader's data is reset.
        crossDJStoreInAppsAdapter.setInAppDescList(null);
    }

    @Override
    protected void onRecyclerItemClick(RecyclerView.ViewHolder holder, int pos, View view) {
        super.onRecyclerItemClick(holder, pos, view);
        if (getActivity() == null)
            return;

        CrossBillingController instance = CrossBillingController.Companion.getInstance();

        // Row 0 buys the "feature_pack" SKU whatever the adapter holds at that position; every
        // other row uses the SKU of its InAppDesc.
        if (pos == 0) {
            boolean inappPurchased = instance.isInappPurchased("feature_pack");
            // Tapping an item that is already owned does nothing.
            if (inappPurchased)
                return;

            instance.buySkuItem(
                    "feature_pack",
                    getActivity(),
                    SkuType.Inapp);
        } else {
            String sku = crossDJStoreInAppsAdapter.getInappDescAt(pos).getSku();
            boolean inappPurchased = instance.isInappPurchased(sku);
            if (inappPurchased)
                return;

            instance.buySkuItem(sku, getActivity(), SkuType.Inapp);
        }
    }

    @Override
    protected void setRecyclerAdapter(RecyclerViewAdapter<?> adapter) {
        super.setRecyclerAdapter(adapter);
        // The cast throws ClassCastException if any other adapter type is passed.
        crossDJStoreInAppsAdapter = (CrossDJStoreInAppsAdapter) adapter;
    }

}
