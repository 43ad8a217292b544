package com.evlevan.crossdj;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.evlevan.crossdj.app.CrossDJStoreBottomBarActivity;
import com.evlevan.crossdj.app.CrossDJStorePackActivity;
import com.evlevan.crossdj.billing.CrossBillingController;
import com.evlevan.crossdj.utils.CrossUtils;

/**
 * Opened by the More panel's store button (CrossDJActivity.startitnow): it leads to the store the
 * way CrossDJActivity.startCrossDJShop does with no tab chosen, then closes.
 */
public class Start_DjConnect extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent;
        if (CrossUtils.isFullApp()) {
            intent = new Intent(this, CrossDJStorePackActivity.class);
        } else {
            intent = new Intent(this, CrossDJStoreBottomBarActivity.class);
            if (CrossBillingController.Companion.getInstance().isInappPurchased("feature_pack")) {
                intent.putExtra("store_category", 1);
            }
        }
        startActivity(intent);
        finish();
    }
}
