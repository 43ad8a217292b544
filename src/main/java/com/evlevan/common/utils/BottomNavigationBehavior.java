/*
 * CoordinatorLayout behavior that slides the attached view down out of sight while content scrolls
 * down and brings it back up as content scrolls up.
 */
package com.evlevan.common.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

public final class BottomNavigationBehavior<V extends View> extends CoordinatorLayout.Behavior<V> {
    public BottomNavigationBehavior() {
        super();
    }

    public BottomNavigationBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onNestedPreScroll(@NonNull CoordinatorLayout coordinatorLayout, @NonNull V child, @NonNull View target, int dx, int dy, @NonNull int[] consumed, int type) {
        super.onNestedPreScroll(coordinatorLayout, child, target, dx, dy, consumed, type);
        // The offset follows the scroll delta, clamped to [0, height]: for a 56 px view at 40, dy
        // 30 gives 56 (fully hidden) and dy -50 gives 0. consumed is left untouched, so the
        // scrolling view still gets the full delta.
        child.setTranslationY(Math.max(0, Math.min(child.getHeight(), child.getTranslationY() + dy)));
    }

    @Override
    public boolean onStartNestedScroll(@NonNull CoordinatorLayout coordinatorLayout, @NonNull V child, @NonNull View directTargetChild, @NonNull View target, int nestedScrollAxes, int type) {
        // Only a purely vertical nested scroll is accepted, so any other axis value means this
        // behavior receives no pre-scroll callbacks for that scroll.
        return nestedScrollAxes == ViewCompat.SCROLL_AXIS_VERTICAL;
    }
}
