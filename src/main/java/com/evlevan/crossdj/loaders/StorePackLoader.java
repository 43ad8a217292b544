/*
 * Loads store listing data for a set of sample packs by querying billing details for their product
 * IDs, plus the essential sampler bundle, and writing the returned prices, titles, descriptions
 * and ownership into the caller's map in place. The query is asynchronous: the background thread
 * starts it, then polls a shared state flag that the billing callback sets through
 * StorePackBillingListener and onBillingDetails. A state of 0 means pending, -1 means failure (the
 * load returns null) and 1 means success (the updated map is returned).
 */
package com.evlevan.crossdj.loaders;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.loader.content.AsyncTaskLoader;

import com.evlevan.common.billing.BillingObjects;
import com.evlevan.common.billing.BillingResponseCode;
import com.evlevan.common.billing.ProductDetail;
import com.evlevan.crossdj.billing.BillingConstants;
import com.evlevan.crossdj.billing.CrossBillingController;
import com.evlevan.crossdj.objects.InAppDesc;
import com.evlevan.crossdj.objects.PackStoreDesc;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class StorePackLoader extends AsyncTaskLoader<Map<String, PackStoreDesc>> {

    /**
     * Owned by the caller and changed in place: entries gain store fields, and unpriced ones may
     * be removed.
     */
    private final Map<String, PackStoreDesc> inappsByProductID;
    private volatile int inAppManagerQueryingState = 0;

    public StorePackLoader(@NonNull Context context, Map<String, PackStoreDesc> inappsByProductID) {
        super(context);
        this.inappsByProductID = inappsByProductID;
    }

    @Nullable
    @Override
    public Map<String, PackStoreDesc> loadInBackground() {
        if(inappsByProductID == null)
            return null;
        // Reset before each query, so that a repeated load waits for its own callback and not an
        // earlier result.
        inAppManagerQueryingState = 0;
        final CrossBillingController crossBillingController = CrossBillingController.Companion.getInstance();
        List<String> skuList = new ArrayList<>(inappsByProductID.keySet());
        // The bundle ID is queried even though it is not in the map, so that its price can be
        // pushed to the controller in applyBillingDetails.
        skuList.add("sampler_essential_pack");

        crossBillingController.queryInappListAsync(skuList, new StorePackBillingListener(this, crossBillingController));

        try {
            // Blocks this worker thread, checking every 200 ms, until the callback sets the state
            // to 1 or -1.
            while (inAppManagerQueryingState == 0) {
                Thread.sleep(200l);
            }
        } catch (InterruptedException e) {
            // An interrupt ends the wait early and the load yields null, as a failure does.
            e.printStackTrace();
            return null;
        }
        if (inAppManagerQueryingState < 0)
            return null;
        return inappsByProductID;
    }

    /**
     * Called by StorePackBillingListener when the billing query answers; it only forwards to the
     * private handler.
     */
    public void onBillingDetails(CrossBillingController crossBillingController, int responseCode, BillingObjects inAppsResult) {
        applyBillingDetails(crossBillingController, responseCode, inAppsResult);
    }

    private void applyBillingDetails(CrossBillingController crossBillingController, int responseCode, @NonNull BillingObjects inAppsResult) {
        final int OK = BillingResponseCode.Companion.getOK();
        // A non-OK response or an empty product list both count as failure, leaving the map
        // untouched.
        if (responseCode != OK) {
            inAppManagerQueryingState = -1;
            return;
        }
        final List<ProductDetail> productDetails = inAppsResult.getProducts();
        if (productDetails.isEmpty()) {
            inAppManagerQueryingState = -1;
            return;
        }
        //The combined price of the essential sample packs, in micros.
        double essentialPacksTotalPrice = 0.00d;
        for (ProductDetail productDetail : productDetails) {
            final PackStoreDesc packStoreDesc = inappsByProductID.get(productDetail.getSku());
            if (packStoreDesc == null) {
                //No pack store desc with this sku, if it is the essentialSamples one update its price in the CrossBillingController.
                if (TextUtils.equals(productDetail.getSku(), "sampler_essential_pack")) {
                    final InAppDesc essentialSamplePackDesc = CrossBillingController.Companion.getInstance().getInappDesc(productDetail.getSku());
                    if (essentialSamplePackDesc != null) {
                        essentialSamplePackDesc.setInAppPrice(productDetail.getPrice());
                        essentialSamplePackDesc.inappStoreTitle = productDetail.getTitle();
                        essentialSamplePackDesc.inappStoreDesc = productDetail.getDescription();
                    }
                }
                continue;
            }
            // A preloaded pack also counts as owned when the essential bundle itself was bought.
            packStoreDesc.ownedByUser = crossBillingController.isInappPurchased(productDetail.getSku());
            if (!packStoreDesc.ownedByUser && packStoreDesc.packType == PackStoreDesc.PACK_TYPE_PRELOADED_ONELINE) {
                packStoreDesc.ownedByUser = crossBillingController.isInappPurchased("sampler_essential_pack");
            }
            packStoreDesc.priceStr = productDetail.getPrice();
            packStoreDesc.priceInMicro = productDetail.getPriceAmountInMicros();
            packStoreDesc.packTitle = productDetail.getTitle();
            packStoreDesc.packDescription = productDetail.getDescription();
            // For example, two essential bank packs at 1,990,000 micros each give 3,980,000, which
            // becomes 3.98 after the division below.
            if (BillingConstants.INSTANCE.getEssentialSampleBankIds().contains(productDetail.getSku()))
                essentialPacksTotalPrice += productDetail.getPriceAmountInMicros();

        }

        //Where the content of the map doesn't match the sku list
        if(inappsByProductID.size() != productDetails.size() - 1){
            // Pruning runs unless the map has exactly one fewer entry than the products returned: 3
            // entries with 4 products skips it, while 3 entries with 2 products runs it.
            final List<String> invalidSkuStrings = new ArrayList<>();
            for(Map.Entry<String, PackStoreDesc> entry : inappsByProductID.entrySet()){
                // An entry with no price in micros was not filled by any returned product, or is
                // priced at zero, so it is dropped.
                if(entry.getValue().priceInMicro == 0){
                    invalidSkuStrings.add(entry.getKey());
                }
            }
            // Keys are collected first and removed afterwards, because removing during the
            // entry-set loop would break that iteration.
            for(String string : invalidSkuStrings){
                inappsByProductID.remove(string);
            }
        }
        CrossBillingController.Companion.getInstance().setEssentialSamplePacksTotalPrice(essentialPacksTotalPrice / 1e6);
        // Success is flagged only after every update above, so the waiting loop returns a fully
        // filled map.
        inAppManagerQueryingState = 1;
    }


    @Override
    protected void onStartLoading() {
        super.onStartLoading();
        // Every start forces a fresh query; no earlier result is cached for delivery.
        forceLoad();
    }

    @Override
    protected void onStopLoading() {
        super.onStopLoading();
        // Cancelling can interrupt the polling loop, which then returns null.
        cancelLoad();
    }
}
