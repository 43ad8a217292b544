/*
 * STAND-IN for the store's in-app billing service (the app store is not here). It answers as for a
 * user who has paid for nothing: no product is owned, and a purchase screen ends without payment.
 * It sells the products of PRODUCTS (id, title, price in micros of USD): the app's own, and the
 * sample packs that the catalogue server (stubs.store.CatalogueServer) adds from its folder when it
 * starts. It answers product details in the store's JSON form, and keeps no purchase.
 */
package com.android.vending.billing;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class InAppBillingService {
    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String DETAILS_LIST = "DETAILS_LIST";
    public static final String INAPP_PURCHASE_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
    public static final String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    public static final String INAPP_DATA_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    public static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";
    static final String EXTRA_SKU = "sku";

    private static final Map<String, Object[]> PRODUCTS = new LinkedHashMap<>();

    static {
        product("feature_pack", "Value pack", 9_990_000L);
        product("automix", "Automix", 2_990_000L);
        product("key_lock", "Key lock", 1_990_000L);
        product("unlimited_record", "Unlimited recording", 2_990_000L);
        product("advanced_audio", "Advanced audio", 1_990_000L);
        product("sampler_edit_record", "Sampler edit and record", 1_990_000L);
        product("sampler_essential_pack", "Essential sample packs", 4_990_000L);
        product("fx_pack_delayfilter", "Delay and filter FX", 1_990_000L);
        product("fx_pack_beat", "Beat FX", 1_990_000L);
        product("fx_pack_morphing", "Morphing FX", 1_990_000L);
    }

    /** Sells one more product (or sells it again with this title and price). */
    public static void product(String id, String title, long priceMicros) {
        PRODUCTS.put(id, new Object[]{title, priceMicros});
    }

    private final Context context;

    public InAppBillingService(Context context) {
        this.context = context.getApplicationContext();
    }

    public int isBillingSupported(String type) {
        return RESULT_OK;
    }

    /** Details of the asked products that the store sells; the others are left out. */
    public Bundle getSkuDetails(String type, List<String> skus) {
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skus) {
            Object[] product = PRODUCTS.get(sku);
            if (product == null)
                continue;
            long micros = (Long) product[1];
            try {
                details.add(new JSONObject()
                        .put("productId", sku)
                        .put("type", type)
                        .put("title", product[0])
                        .put("description", product[0])
                        .put("price", String.format(Locale.US, "$%.2f", micros / 1e6))
                        .put("price_amount_micros", micros)
                        .put("price_currency_code", "USD")
                        .toString());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        Bundle answer = new Bundle();
        answer.putInt(RESPONSE_CODE, RESULT_OK);
        answer.putStringArrayList(DETAILS_LIST, details);
        return answer;
    }

    /** The user's purchases: none. */
    public Bundle getPurchases(String type) {
        Bundle answer = new Bundle();
        answer.putInt(RESPONSE_CODE, RESULT_OK);
        answer.putStringArrayList(INAPP_PURCHASE_ITEM_LIST, new ArrayList<>());
        answer.putStringArrayList(INAPP_PURCHASE_DATA_LIST, new ArrayList<>());
        answer.putStringArrayList(INAPP_DATA_SIGNATURE_LIST, new ArrayList<>());
        return answer;
    }

    /** The purchase screen for one product, to start for a result. */
    public Intent getBuyIntent(String sku, String type) {
        return new Intent(context, PurchaseActivity.class).putExtra(EXTRA_SKU, sku);
    }
}
