/*
 * Shows a full-screen promotion whose layout resource id arrives in the ADS_LAYOUT_KEY intent
 * extra, logs an analytics event naming which layout opened, and wires a call-to-action button and
 * a dismiss button. For the value-pack layout it first fills prices from the billing controller
 * singleton, and its call-to-action hands RESULT_OK back to the caller, while the other layout's
 * call-to-action opens a store page and closes. A missing or negative id ends the activity before
 * any content is set.
 */
package com.evlevan.crossdj.app;

import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.evlevan.common.controllers.MobileServices;
import com.evlevan.crossdj.R;
import com.evlevan.crossdj.billing.CrossBillingController;
import com.evlevan.crossdj.objects.InAppDesc;

import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;

public final class CrossInterstitialAdsActivity extends AppCompatActivity {
    /**
     * Intent extra holding an int layout resource id; when absent, onCreate reads the -1 default
     * and finishes.
     */
    public static final String ADS_LAYOUT_KEY = "ads_layout";

    /**
     * Shows the pack's full total in the store currency, struck through, next to the in-app price
     * string. It does nothing when the currency code is empty or there is no "feature_pack"
     * description, so the layout's own texts stay.
     */
    private void retrievePriceForValuePackAd() {
        double valuePackPrice = CrossBillingController.Companion.getInstance().getFeaturePackTotalPrice();
        InAppDesc valuePackInApp = CrossBillingController.Companion.getInstance().getInappDesc("feature_pack");
        String currencyCode = CrossBillingController.Companion.getInstance().getCurrency();

        if (!TextUtils.isEmpty(currencyCode) && valuePackInApp != null) {
            NumberFormat priceFormat = NumberFormat.getCurrencyInstance(Locale.getDefault());

            TextView valuePackTotalPriceUI = findViewById(R.id.vp_total_price);
            TextView valuePackPriceUI = findViewById(R.id.vp_price);
            // Currency.getInstance throws IllegalArgumentException for a code it does not know;
            // then only the struck total is hidden, INVISIBLE keeping its space, and the real
            // price below is still set.
            try {

                //noinspection ConstantConditions
                priceFormat.setCurrency(Currency.getInstance(currencyCode));

                // OR-ing keeps the view's existing paint flags while adding strike-through.
                valuePackTotalPriceUI.setPaintFlags(valuePackTotalPriceUI.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                valuePackTotalPriceUI.setText(priceFormat.format(valuePackPrice));
            } catch (IllegalArgumentException e) {
                valuePackTotalPriceUI.setVisibility(View.INVISIBLE);
            }
            valuePackPriceUI.setText(valuePackInApp.getInAppPrice());

        }
    }

    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final int layoutId= getIntent().getIntExtra(ADS_LAYOUT_KEY, -1);
        if(layoutId<0) {
            Log.e("CrossDJ","Cannot display a layout for our interstitial.");
            finish();
            return;
        }
        setContentView(layoutId);

        // Any other layout id gets no analytics event and no price fill, but still gets both
        // button listeners.
        switch (layoutId) {
            case R.layout.activity_rl_interstitial:
                MobileServices.Analytics.INSTANCE.logEvent(this, "open_RemixliveInterstitial", null);
                break;
            case R.layout.activity_valuepack_interstitial:
                MobileServices.Analytics.INSTANCE.logEvent(this, "open_ValuePackInterstitial", null);
                retrievePriceForValuePackAd();
                break;
        }


        final View ctaBtn = findViewById(R.id.ads_cta_btn);
        ctaBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // layoutId is captured as final, so the click branches on the same layout the
                // screen was built with; for any other layout a tap does nothing.
                switch(layoutId) {
                    case R.layout.activity_rl_interstitial:
                        MobileServices.Analytics.INSTANCE.logEvent(CrossInterstitialAdsActivity.this, "click_DownloadRemixlive", null);
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.evlevan.remixlive"));
                        startActivity(intent);
                        finish();
                        break;
                    case R.layout.activity_valuepack_interstitial:
                        // RESULT_OK tells a caller that started this for a result that the user
                        // chose the pack; closing by other paths leaves the default
                        // RESULT_CANCELED.
                        setResult(RESULT_OK);
                        finish();
                        break;
                }

            }
        });

        final View dismissBtn = findViewById(R.id.dismiss_btn);
        dismissBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Finishes without setResult, so the caller sees RESULT_CANCELED.
                finish();
            }
        });
    }
}
