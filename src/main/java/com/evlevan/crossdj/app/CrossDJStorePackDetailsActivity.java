/*
 * A store pack's details: holds a CrossDJStorePackDetailsFragment, given the intent's extras (the
 * pack under "pack_desc_key"), and hands a purchase's result (request 4002) to the billing controller.
 */
package com.evlevan.crossdj.app;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.evlevan.crossdj.R;
import com.evlevan.crossdj.billing.CrossBillingController;
import com.evlevan.crossdj.fragments.concrete.CrossDJStorePackDetailsFragment;

public class CrossDJStorePackDetailsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_pack);
        // Added only on a first start, because on recreation the fragment manager brings the
        // fragment back with its saved arguments, and replacing it would put a fresh one in its
        // place.
        if (savedInstanceState == null) {
            CrossDJStorePackDetailsFragment fragment = new CrossDJStorePackDetailsFragment();
            // The whole extras bundle becomes the fragment's arguments, so everything the starter
            // put in the intent reaches the fragment; with no extras the arguments are null.
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.store_fragment_container, fragment)
                    .commit();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 4002 is CrossBillingController.PURCHASE_REQUEST_CODE, the code buySkuItem uses; the
        // result code is not checked here, because parsePurchasesFromIntent reads the response
        // code from the data. Other requests go to the default handling, which passes them on to
        // fragments.
        if (requestCode == 4002) {
            CrossBillingController.Companion.getInstance().parsePurchasesFromIntent(data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
