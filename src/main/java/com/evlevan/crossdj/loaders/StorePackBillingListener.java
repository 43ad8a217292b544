/*
 * Passes a billing-details callback on to a StorePackLoader, together with the controller that
 * made the query, so the loader can check purchases while applying the results.
 */
package com.evlevan.crossdj.loaders;

import com.evlevan.common.billing.BillingObjects;
import com.evlevan.common.billing.QueryBillingDetailsListener;
import com.evlevan.crossdj.billing.CrossBillingController;

public final class StorePackBillingListener implements QueryBillingDetailsListener {
    public final StorePackLoader loader;
    public final CrossBillingController controller;

    public StorePackBillingListener(StorePackLoader loader, CrossBillingController controller) {
        this.loader = loader;
        this.controller = controller;
    }

    @Override
    public final void onBillingDetailsResponse(int responseCode, BillingObjects inAppsResult) {
        loader.onBillingDetails(controller, responseCode, inAppsResult);
    }
}
