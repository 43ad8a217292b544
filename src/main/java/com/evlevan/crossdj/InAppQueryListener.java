/*
 * Handed to CrossBillingController by CrossDJActivity: when the first query of the purchases has
 * ended, it tells the activity (which then sets up the ads unless they are bought off).
 */
package com.evlevan.crossdj;

import com.evlevan.crossdj.billing.CrossBillingController;

public final class InAppQueryListener implements CrossBillingController.QueryPurchaseListener {
    private final CrossDJActivity activity;

    public InAppQueryListener(CrossDJActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onQueryPurchasesDone(boolean success) {
        CrossDJActivity.notifyBillingPurchaseQueryDone(activity, success);
    }
}
