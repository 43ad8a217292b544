/*
 * The store with its categories in a bottom bar (what CrossDJActivity.startCrossDJShop opens when the
 * app is not the full one): category 0 lists the in-app features (CrossDJStoreInAppsFragment),
 * category 1 the sample packs (CrossDJStorePackFragment). The extra "store_category" picks the first
 * one shown. A purchase's result (request 4002) goes to the billing controller.
 */
package com.evlevan.crossdj.app;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.evlevan.crossdj.R;
import com.evlevan.crossdj.billing.CrossBillingController;
import com.evlevan.crossdj.fragments.concrete.CrossDJStoreInAppsFragment;
import com.evlevan.crossdj.fragments.concrete.CrossDJStorePackFragment;
import com.evlevan.crossdj.loaders.InAppLoader;
import com.google.android.material.bottomnavigation.BottomNavigationView;

public class CrossDJStoreBottomBarActivity extends AppCompatActivity {

    public static final String STORE_CATEGORY_KEY = "store_category";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_bottom_bar);

        BottomNavigationView bottomBar = findViewById(R.id.store_bottom_bar);
        bottomBar.setOnNavigationItemSelectedListener(item -> {
            showCategory(item.getItemId() == R.id.store_tab_packs ? 1 : 0);
            return true;
        });
        if (savedInstanceState == null) {
            // The first item is selected at the start; selecting the other shows it through the listener.
            if (getIntent().getIntExtra(STORE_CATEGORY_KEY, 0) == 1)
                bottomBar.setSelectedItemId(R.id.store_tab_packs);
            else
                showCategory(0);
        }
    }

    private void showCategory(int category) {
        Fragment fragment;
        if (category == 1) {
            fragment = new CrossDJStorePackFragment();
        } else {
            fragment = new CrossDJStoreInAppsFragment();
            Bundle args = new Bundle();
            args.putInt(CrossDJStoreInAppsFragment.INAPP_TYPE_KEY, InAppLoader.INAPP_TYPE_FEATURES);
            fragment.setArguments(args);
        }
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.store_fragment_container, fragment)
                .commit();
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
