/*
 * A GridView whose selection can be stepped forward or backward by simulated arrow-key presses,
 * wrapping at row ends. While that key control lasts it reports itself out of touch mode, so the
 * selection is handled as in key navigation; any touch event returns it to normal touch handling.
 */
package com.evlevan.crossdj.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewDebug;
import android.widget.GridView;

public class CustomSelectorGridView extends GridView {
    boolean mIsControlled = false;

    public CustomSelectorGridView(final Context context) {
        super(context);
    }

    public CustomSelectorGridView(final Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public CustomSelectorGridView(final Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Any touch ends key control before the grid handles the event, so isInTouchMode reports
        // the real mode again.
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

    /**
     * Going backward from the first column sends RIGHT numColumns-1 times to reach the row's last
     * column, then UP: with 3 columns, position 3 goes to 5, then to 2. Going forward from the
     * last column sends LEFT to the first column, then DOWN: position 2 goes to 0, then to 3.
     * Every other move sends a single LEFT or RIGHT.
     */
    public void moveControlledSelection(boolean forward) {
        setControlled(true);
        int numColumn = getNumColumns();
        int currentPosition = getSelectedItemPosition();
        int code = KeyEvent.KEYCODE_DPAD_RIGHT;
        // With no selection (a negative position) a RIGHT press is sent whichever direction was
        // asked for.
        if (currentPosition >= 0) {
            if (!forward) {
                if (currentPosition % numColumn == 0) {
                    code = KeyEvent.KEYCODE_DPAD_UP;
                    for (int i = 1; i < numColumn; i++) {
                        dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
                        dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
                    }
                } else {
                    code = KeyEvent.KEYCODE_DPAD_LEFT;
                }
            } else {
                if ((currentPosition + 1) % numColumn == 0) {
                    code = KeyEvent.KEYCODE_DPAD_DOWN;
                    for (int i = 1; i < numColumn; i++) {
                        dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
                        dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT));
                    }
                }
            }
        }
        dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    public void setControlled(boolean isControlled) {
        this.mIsControlled = isControlled;
    }
}
