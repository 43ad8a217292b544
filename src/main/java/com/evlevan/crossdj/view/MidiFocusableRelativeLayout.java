/*
 * A RelativeLayout that takes its touch-mode answer from its parent when that parent is a
 * ContextMenuReyclerView, and otherwise behaves like a plain RelativeLayout.
 */
package com.evlevan.crossdj.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.evlevan.common.widgets.ContextMenuReyclerView;

public class MidiFocusableRelativeLayout extends RelativeLayout {

    public MidiFocusableRelativeLayout(Context context) {
        super(context);
    }

    public MidiFocusableRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MidiFocusableRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public MidiFocusableRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public boolean isInTouchMode() {
        // Any code in this row that checks isInTouchMode gets the recycler's answer instead of the
        // window's.
        if (getParent() instanceof ContextMenuReyclerView)
            return ((ContextMenuReyclerView) getParent()).isInTouchMode();
        else
            return super.isInTouchMode();
    }
}
