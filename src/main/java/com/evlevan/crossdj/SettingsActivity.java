/*
 * Hosts SettingsFragment, but if storage permission is denied it opens the splash screen and
 * closes instead. Back and the toolbar home action are routed through the fragment so it can set
 * the result, including the theme flag. Billing request 4002 is handed to the billing controller,
 * and the menu key is handled directly on old LGE devices.
 */
package com.evlevan.crossdj;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.evlevan.common.utils.Utils;
import com.evlevan.crossdj.billing.CrossBillingController;

public class SettingsActivity extends AppCompatActivity {

    private SettingsFragment mSettingsFragment;

    /**
     * Opens FirebaseBindingAtivity using the application context.
     */
    public void shotItnow()
    {
        Intent intent = new Intent(getApplicationContext(),FirebaseBindingAtivity.class);
        startActivity(intent);
    }

	/**
	 * True only for the menu key on LGE-branded devices at API 16 or lower. onKeyDown swallows
	 * that key and onKeyUp opens the options menu itself.
	 */
	private boolean mightCrash(int keyCode) {
		return keyCode == KeyEvent.KEYCODE_MENU
				&& "LGE".equalsIgnoreCase(Build.BRAND)
				&& Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The result of request 4002 goes to the billing controller, and any other result goes to
		// the default handling.
		if(requestCode == 4002) {
            CrossBillingController.Companion.getInstance().parsePurchasesFromIntent(data);
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

    @Override
    public void onBackPressed() {
        // The fragment is null when onCreate left early after the permission check.
        if (mSettingsFragment != null)
            mSettingsFragment.onBackPressed();
        else
            super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate so the orientation is fixed before the activity is set up.
        Utils.forceLandscapeIfNeeded(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

		// Returning here leaves mSettingsFragment null, which the back and home handlers check
		// for.
		if (ContextCompat.checkSelfPermission(this, CrossDJApplication
				.STORAGE_PERMISSION) == PackageManager
				.PERMISSION_DENIED) {
			startActivity(new Intent(this, SplashScreenActivity.class));
			finish();
			return;
		}

        mSettingsFragment = new SettingsFragment();
        getFragmentManager().beginTransaction()
                .replace(R.id.root_view, mSettingsFragment).commit();
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return mightCrash(keyCode) || super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, @NonNull KeyEvent event) {
		if (mightCrash(keyCode)) {
			openOptionsMenu();
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (mSettingsFragment != null)
                mSettingsFragment.onBackPressed();
            else
                finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        CrossDJActivity.displayNotification(this);
    }

	/**
	 * Sends back via the Intent whether the player themes have changed.
	 */
	public void putThemeChangeIfNeeded(Intent intent) {
        // Relies on the fragment having been created in onCreate.
        mSettingsFragment.putThemeChange(intent);
	}
}
