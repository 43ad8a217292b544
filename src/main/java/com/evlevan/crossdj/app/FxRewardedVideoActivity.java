/*
 * The rewarded video dialog for a locked FX (FxView starts it with the FX's name): watched to its
 * end, the video unlocks that FX for this session instead of recording.
 */
package com.evlevan.crossdj.app;

import android.widget.Toast;

import com.evlevan.crossdj.R;
import com.evlevan.crossdj.billing.BillingConstants;

import java.util.HashSet;
import java.util.Set;

public class FxRewardedVideoActivity extends RewardedVideoActivity {
    public static final String REWARDED_FX_UNLOCK_NAME_KEY = "rewarded_fx_unlock_name";

    @Override
    protected void onUnlockFeatureAfterReward() {
        String fxName = getIntent().getStringExtra(REWARDED_FX_UNLOCK_NAME_KEY);
        if (fxName == null)
            return;
        Set<String> rewardedFx = new HashSet<>();
        if (BillingConstants.rewardedFxInSession.getValue() != null)
            rewardedFx.addAll(BillingConstants.rewardedFxInSession.getValue());
        rewardedFx.add(fxName);
        BillingConstants.rewardedFxInSession.setValue(rewardedFx);
        Toast.makeText(getApplicationContext(), getString(R.string.success_fx_unlock, fxName), Toast.LENGTH_SHORT).show();
    }
}
