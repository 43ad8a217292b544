/*
 * Loads the in-app items the store lists, with their store prices. The items are the billing
 * controller's descriptions of: the feature pack (first: the in-apps fragment buys it at position 0),
 * then each feature it bundles, and, in the full list, the essential sample packs bundle. The prices
 * come from a billing-details query, which answers on another thread: the background thread starts
 * it and polls every 200 ms until the callback has run, as StorePackLoader does. Items whose price is
 * not known keep a null price (their row shows none); the list is returned either way.
 */
package com.evlevan.crossdj.loaders;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.loader.content.AsyncTaskLoader;

import com.evlevan.common.billing.BillingObjects;
import com.evlevan.common.billing.BillingResponseCode;
import com.evlevan.common.billing.ProductDetail;
import com.evlevan.crossdj.billing.BillingConstants;
import com.evlevan.crossdj.billing.CrossBillingController;
import com.evlevan.crossdj.objects.InAppDesc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class InAppLoader extends AsyncTaskLoader<List<InAppDesc>> {

    /** Every in-app item: the features, then the essential sample packs bundle (CrossDJStore). */
    public static final int INAPP_TYPE_ALL = 0;
    /** The feature pack and the features it bundles (CrossDJStoreInAppsFragment's default). */
    public static final int INAPP_TYPE_FEATURES = 1;

    private final int inappType;
    private volatile boolean queryDone;

    public InAppLoader(@NonNull Context context) {
        this(context, INAPP_TYPE_ALL);
    }

    public InAppLoader(@NonNull Context context, int inappType) {
        super(context);
        this.inappType = inappType;
    }

    @Nullable
    @Override
    public List<InAppDesc> loadInBackground() {
        final CrossBillingController controller = CrossBillingController.Companion.getInstance();

        List<String> skus = new ArrayList<>();
        skus.add("feature_pack");
        Collections.addAll(skus, BillingConstants.INSTANCE.getFeaturesPackProductIds());
        if (inappType == INAPP_TYPE_ALL)
            skus.add("sampler_essential_pack");

        final List<InAppDesc> inAppDescs = new ArrayList<>();
        for (String sku : skus) {
            InAppDesc desc = controller.getInappDesc(sku);
            if (desc != null && !inAppDescs.contains(desc))
                inAppDescs.add(desc);
        }

        queryDone = false;
        controller.queryInappListAsync(skus, (responseCode, inAppsResult) -> {
            if (responseCode == BillingResponseCode.Companion.getOK())
                applyPrices(inAppDescs, inAppsResult);
            queryDone = true;
        });
        try {
            while (!queryDone)
                Thread.sleep(200L);
        } catch (InterruptedException e) {
            return null;
        }
        return inAppDescs;
    }

    private static void applyPrices(List<InAppDesc> inAppDescs, BillingObjects inAppsResult) {
        for (ProductDetail productDetail : inAppsResult.getProducts()) {
            for (InAppDesc desc : inAppDescs) {
                if (desc.getSku().equals(productDetail.getSku())) {
                    desc.setInAppPrice(productDetail.getPrice());
                    desc.inappStoreTitle = productDetail.getTitle();
                    desc.inappStoreDesc = productDetail.getDescription();
                }
            }
        }
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();
        forceLoad();
    }

    @Override
    protected void onStopLoading() {
        super.onStopLoading();
        cancelLoad();
    }
}
