/*
 * A RelativeLayout that calls its listener after every layout pass, even though the callback is
 * named onFinishInflate. It holds at most one listener, which is set through
 * setOnFinishLayoutListener.
 */
package com.evlevan.crossdj;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ListenableLayout extends RelativeLayout{
    OnFinishLayoutListener listener;

    public ListenableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ListenableLayout(Context context) {
        super(context);
    }

    public ListenableLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Runs after the children have been laid out, so their sizes and positions can be read;
        // this can happen many times.
        if (listener!=null) listener.onFinishInflate();
    }

    public void setOnFinishLayoutListener(OnFinishLayoutListener listener) {
        // Replaces any earlier listener; passing null turns the callbacks off.
        this.listener = listener;

    }
    public interface OnFinishLayoutListener {
        void onFinishInflate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

    }
}
