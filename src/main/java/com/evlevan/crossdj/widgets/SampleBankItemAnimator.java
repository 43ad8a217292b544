/* Animates the sampler's bank list as a folder opens or closes: rows fade in and out, quickly. */
package com.evlevan.crossdj.widgets;

import androidx.recyclerview.widget.DefaultItemAnimator;

public class SampleBankItemAnimator extends DefaultItemAnimator {

    public SampleBankItemAnimator() {
        setAddDuration(150);
        setRemoveDuration(150);
        setMoveDuration(150);
        setChangeDuration(0);
        setSupportsChangeAnimations(false);
    }
}
