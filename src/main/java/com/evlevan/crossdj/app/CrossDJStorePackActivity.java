/*
 * The store's sample-pack screen (what CrossDJActivity.startCrossDJShop opens in the full app): it
 * holds a CrossDJStorePackFragment, and hands a purchase's result (request 4002) to the billing
 * controller as the app's other screens do.
 */
package com.evlevan.crossdj.app;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.evlevan.crossdj.R;
import com.evlevan.crossdj.billing.CrossBillingController;
import com.evlevan.crossdj.fragments.concrete.CrossDJStorePackFragment;

public class CrossDJStorePackActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_pack);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.store_fragment_container, new CrossDJStorePackFragment())
                    .commit();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 4002) {
            CrossBillingController.Companion.getInstance().parsePurchasesFromIntent(data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
