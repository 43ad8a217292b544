/*
 * STAND-IN for the store's purchase screen: it names the product and says that no payment can be
 * made here; closing it ends the purchase unpaid (RESULT_CANCELED, response code "user canceled",
 * no purchase data).
 */
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class PurchaseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED, new Intent().putExtra(InAppBillingService.RESPONSE_CODE, InAppBillingService.RESULT_USER_CANCELED));

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        TextView message = new TextView(this);
        message.setText("Buy " + getIntent().getStringExtra(InAppBillingService.EXTRA_SKU)
                + ": no payment can be made here.");
        Button close = new Button(this);
        close.setText("Close");
        close.setOnClickListener(v -> finish());
        root.addView(message);
        root.addView(close);
        setContentView(root);
    }
}
