/*
 * A ListView whose selection can be moved one row up or down by simulated arrow-key presses,
 * reporting itself out of touch mode while that key control lasts; any touch ends it.
 */
package com.evlevan.crossdj.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewDebug;
import android.widget.ListView;

public class CustomSelectorListView extends ListView {

    boolean mIsControlled = false;

    public CustomSelectorListView(final Context context) {
        super(context);
    }

    public CustomSelectorListView(final Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public CustomSelectorListView(final Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Clearing the flag first lets the touch be processed with the real touch mode.
        setControlled(false);
        return super.dispatchTouchEvent(ev);
    }

    @ViewDebug.ExportedProperty
    @Override
    public boolean isInTouchMode() {
        return super.isInTouchMode() && !isControlled();
    }

    public boolean isControlled() {
        return mIsControlled;
    }

    public void moveControlledSelection(boolean forward) {
        setControlled(true);
        requestFocus();
        // Each move sends a press and release of a single arrow key, so one call steps the
        // selection by one row at most.
        int code = forward ? KeyEvent.KEYCODE_DPAD_DOWN : KeyEvent.KEYCODE_DPAD_UP;
        dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    public void setControlled(boolean isControlled) {
        this.mIsControlled = isControlled;
    }
}
