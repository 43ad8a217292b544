/*
 * Shows a list of in-app products and starts a purchase when one is tapped. onCreate first sends
 * the user to the splash screen if storage permission is denied, then starts an InAppLoader by
 * hand. Creating the loader hides the list behind a progress view, and onLoadFinished fills the
 * adapter and fades the list in. If billing is unavailable a dialog is shown, and dismissing it
 * closes the store.
 */
package com.evlevan.crossdj;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.evlevan.common.billing.SkuType;
import com.evlevan.common.controllers.MobileServices;
import com.evlevan.crossdj.adapters.InAppArrayAdapter;
import com.evlevan.crossdj.billing.CrossBillingController;
import com.evlevan.crossdj.loaders.InAppLoader;
import com.evlevan.crossdj.objects.InAppDesc;
import com.squareup.picasso.Picasso;

import java.util.List;

public class CrossDJStore extends ListActivity implements LoaderManager.LoaderCallbacks<List<InAppDesc>> {

    private LinearLayout mProgressContainer = null;
    private FrameLayout mListContainer = null;

    /**
     * Starts true so the first setListShown(false, ...) from onCreateLoader actually swaps to the
     * progress view; onDestroy resets it.
     */
    private boolean mListShown = true;

    private InAppArrayAdapter mAdapter = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //If read permission not granted send user to SplashscreenActivity in order to ask permission
        if (ContextCompat.checkSelfPermission(this,
                CrossDJApplication.STORAGE_PERMISSION) == PackageManager.PERMISSION_DENIED) {
            startActivity(new Intent(this, SplashScreenActivity.class));
            // Returning here skips all setup, so no views, loader or adapter exist for this
            // instance.
            finish();
            return;
        }

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.crossdj_store);

        mProgressContainer = (LinearLayout) findViewById(R.id.progressContainer);
        mListContainer = (FrameLayout) findViewById(R.id.listContainer);

        // Init the loader for the list: a ListActivity has no androidx LoaderManager, so the loader
        // reports to this activity's callbacks directly
        Loader<List<InAppDesc>> loader = onCreateLoader(0, null);
        // onCreateLoader was called directly above, which already switched to the progress view;
        // the result arrives in onLoadFinished.
        loader.registerListener(0, this::onLoadFinished);
        loader.startLoading();

        // Check for the billing service availability
        CrossBillingController controller = CrossBillingController.Companion.getInstance();
        // The loader is already running, but any dismissal of this dialog, including the OK
        // button, finishes the activity.
        if (!controller.isAvailable()) {
            AlertDialog.Builder billingAlertBuilder = new AlertDialog.Builder(this);

            billingAlertBuilder.setTitle(R.string.billing_service_unavailable);
            // The store name fills both placeholders of the message.
            String message = getString(R.string.store_service_seems_to_be_unavailable_for_the_moment, "Google Play Store", "Google Play Store");
            billingAlertBuilder.setMessage(message);

            billingAlertBuilder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            Dialog billingAlertDialog = billingAlertBuilder.create();
            if(billingAlertDialog != null) {
                billingAlertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                });

                // Show the dialog only if it's is not null to avoid crash reasons.
                billingAlertDialog.show();
            } else {
                finish();
            }
        }

        Button closeButton = (Button) findViewById(R.id.crossDJStoreCloseButton);
        // Finish activity to let CollectionActivity get into focus
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Create an empty adapter we will use to display the loaded data.
        mAdapter = new InAppArrayAdapter(this, R.layout.list_inapp);

        setListAdapter(mAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        CrossDJActivity.displayNotification(this);
    }


    /**
     * Returns at once after onDestroy (containers null) or when the requested state is already
     * current. With animate the two containers cross-fade; without it, running animations are
     * cleared so the visibility change is immediate.
     */
    private void setListShown(boolean shown, boolean animate) {
        if(mProgressContainer == null || mListContainer == null) {
            return;
        }

        if (mListShown == shown) {
            return;
        }

        mListShown = shown;

        if (shown) {
            if (animate) {
                mProgressContainer.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_out));
                mListContainer.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));
            } else {
                mProgressContainer.clearAnimation();
                mListContainer.clearAnimation();
            }
            mProgressContainer.setVisibility(View.GONE);
            mListContainer.setVisibility(View.VISIBLE);
        } else {
            if (animate) {
                mProgressContainer.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));
                mListContainer.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_out));
            } else {
                mProgressContainer.clearAnimation();
                mListContainer.clearAnimation();
            }
            mProgressContainer.setVisibility(View.VISIBLE);
            mListContainer.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        InAppDesc desc = (InAppDesc) getListAdapter().getItem(position);

        CrossBillingController controller = CrossBillingController.Companion.getInstance();
        // The tapped position's InAppDesc supplies the SKU, bought as SkuType.Inapp with this
        // activity as host.
        controller.buySkuItem(desc.getSku(), this, SkuType.Inapp);

        //Log event if Interstitial and Feature Pack's bought
        if (TextUtils.equals("feature_pack", desc.getSku()) && getIntent().getBooleanExtra("FromInterstitial", false)) {
            // The extra defaults to false, so only launches that set FromInterstitial to true are
            // logged.
            MobileServices.Analytics.INSTANCE.logEvent( this, "purchase_VP_from_interstitial", null );
        }
    }


    /**
     * Picasso is used to load the bitmap
     *
     * @param resId     id of the resource to get
     * @param imgViewer the ImageView to fill
     */
    public void loadImage(int resId, View imgViewer) {
        // imgViewer must be an ImageView, or the cast throws ClassCastException.
        Picasso.get()
                .load(resId)
                .into((ImageView) imgViewer);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    // LoaderManager.LoaderCallbacks<List<InAppDesc> implementation
    @Override
    public Loader<List<InAppDesc>> onCreateLoader(int id, Bundle args) {
        // Hides the list without animation as a side effect, so the progress view stays up until
        // onLoadFinished.
        setListShown(false, false);
        return new InAppLoader(this);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<List<InAppDesc>> loader, List<InAppDesc> data) {
        // A null result keeps the previous items, but the list is still shown, so the progress
        // view never stays up.
        if(data != null) {
            mAdapter.clear();
            mAdapter.addAll(data);
        }
        setListShown(true, true);
    }

    @Override
    public void onLoaderReset(Loader<List<InAppDesc>> loader) {
    }

    @Override
    public void onDestroy() {
        // Make sure we won't get any probleme with the views by destroying all of them
        mListShown = true;
        // Nulling the containers makes any later setListShown call, e.g. from a late
        // onLoadFinished, return at once.
        mProgressContainer = null;
        mListContainer = null;

        super.onDestroy();
    }
}
