/*
 * Positions the children of a deck's jog area: an optional pitch control along one side, a jog
 * wheel anchored to the bottom, and a key-note view in the bottom corner opposite the pitch
 * control. onFinishInflate looks the children up by id, onMeasure sizes them, and onLayout places
 * them. Both measure and layout read the shared player index to mirror the arrangement: index 0
 * keeps the pitch control on the left and any other index puts it on the right. The tablet
 * resource flag chooses between a jog wheel measured from its layout params and centred beside the
 * pitch control, and a square wheel sized to fit beside the button area.
 */
package com.evlevan.crossdj.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.evlevan.crossdj.R;

public final class JogZoneLayout extends ViewGroup {


    private View mPitchView;
    private View mJogWheel;
    private View mKeyNote;

    /**
     * Which deck this zone serves; 0 puts the pitch control at the left edge and the key note at
     * the right, and any other value mirrors both of them and the jog wheel offset.
     */
    private int mPlayerIdx;

    private int mZoneSwitchHeight;

    public JogZoneLayout(Context context) {
        super(context);
        init(context);
    }

    public JogZoneLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public JogZoneLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public JogZoneLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context) {
        Resources res = context.getResources();
        mZoneSwitchHeight = res.getDimensionPixelSize(R.dimen.default_btn_size);
    }

    /**
     * Only MarginLayoutParams are accepted because onMeasure and onLayout cast each child's params
     * to that type to read its margins.
     */
    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        return p instanceof MarginLayoutParams;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        // Children added without params fill the parent by default.
        return new MarginLayoutParams(MarginLayoutParams.MATCH_PARENT, MarginLayoutParams.MATCH_PARENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        return new MarginLayoutParams(p);
    }


    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // The pitch view is optional and checked for null later, but the jog wheel and key note
        // are used without checks in measure and layout, so the inflated hierarchy must contain
        // those two ids.
        mPitchView = findViewById(R.id.pitch_view);
        mJogWheel = findViewById(R.id.jogWheel);
        mKeyNote = findViewById(R.id.player_key_note);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        int pitchAreaWidth = 0;
        MarginLayoutParams params;
        if (null != mPitchView) {
            params = (MarginLayoutParams) mPitchView.getLayoutParams();
            if (mPlayerIdx == 0)
                mPitchView.layout(params.leftMargin,
                        params.topMargin,
                        params.leftMargin + mPitchView.getMeasuredWidth(),
                        params.topMargin + mPitchView.getMeasuredHeight());
            else
                mPitchView.layout(getWidth() - params.rightMargin - mPitchView.getMeasuredWidth(),
                        params.topMargin,
                        getWidth() - params.rightMargin,
                        params.topMargin + mPitchView.getMeasuredHeight());

            // The reserved strip includes both horizontal margins, so the jog wheel placed below
            // clears the pitch control's full margin box.
            pitchAreaWidth = params.leftMargin + mPitchView.getMeasuredWidth() + params.rightMargin;
        }

        params = (MarginLayoutParams) mJogWheel.getLayoutParams();

        if (getResources().getBoolean(R.bool.isLayoutTablet)) {
            if (mPlayerIdx == 0) {

                // Centres the wheel in the span from pitchAreaWidth to the right edge. With width
                // 1000, pitch area 200 and wheel 600, left is (1200 - 600) >> 1 = 300 and right is
                // 900, centred on 600, the midpoint of 200..1000.
                mJogWheel.layout(((getWidth() + pitchAreaWidth) - mJogWheel.getMeasuredWidth()) >> 1,
                        getHeight() - mJogWheel.getMeasuredHeight() - params.bottomMargin,
                        ((getWidth() + pitchAreaWidth) + mJogWheel.getMeasuredWidth()) >> 1,
                        getHeight() - params.bottomMargin);

            } else {
                // The mirrored case centres the wheel in 0..width-pitchAreaWidth; with the same
                // numbers the wheel spans 100..700 around 400.
                mJogWheel.layout(((getWidth() - pitchAreaWidth) - mJogWheel.getMeasuredWidth()) >> 1,
                        getHeight() - mJogWheel.getMeasuredHeight() - params.bottomMargin,
                        ((getWidth() - pitchAreaWidth) + mJogWheel.getMeasuredWidth()) >> 1,
                        getHeight() - params.bottomMargin);
            }
        } else {
            // On phones the wheel sits directly beside the pitch strip, offset by its own side
            // margin, instead of being centred.
            if (mPlayerIdx == 0)
                mJogWheel.layout(params.leftMargin + pitchAreaWidth,
                        getHeight() - mJogWheel.getMeasuredHeight() - params.bottomMargin,
                        params.leftMargin + pitchAreaWidth + mJogWheel.getMeasuredWidth(),
                        getHeight() - params.bottomMargin);
            else
                mJogWheel.layout(getWidth() - params.rightMargin - pitchAreaWidth - mJogWheel.getMeasuredWidth(),
                        getHeight() - mJogWheel.getMeasuredHeight() - params.bottomMargin,
                        getWidth() - params.rightMargin - pitchAreaWidth,
                        getHeight() - params.bottomMargin);


        }

        params = (MarginLayoutParams) mKeyNote.getLayoutParams();

        // The key note ignores its vertical margins and sits flush with the bottom edge, on the
        // side opposite the pitch control.
        if (mPlayerIdx == 0)
            mKeyNote.layout(getWidth() - params.rightMargin - mKeyNote.getMeasuredWidth(), getHeight() - mKeyNote.getMeasuredHeight(), getWidth() - params.rightMargin, getHeight());
        else
            mKeyNote.layout(params.leftMargin, getHeight() - mKeyNote.getMeasuredHeight(), params.leftMargin + mKeyNote.getMeasuredWidth(), getHeight());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super.onMeasure sets this view's own measured size from the specs before any child is
        // measured.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        int parentHeight = MeasureSpec.getSize(heightMeasureSpec);

        MarginLayoutParams params;

        int pitchAreaWidth = 0;
        if (null != mPitchView) {
            measureChildWithMargins(mPitchView,
                    widthMeasureSpec, 0,
                    heightMeasureSpec, 0);

            // Unlike in onLayout, this width leaves out the pitch view's margins.
            pitchAreaWidth = mPitchView.getMeasuredWidth();
        }

        boolean tablet = getResources().getBoolean(R.bool.isLayoutTablet);

        params = (MarginLayoutParams) mJogWheel.getLayoutParams();
        if (tablet) {
            // The width spec subtracts padding, the wheel's own margins and the pitch width from
            // the parent size, so a MATCH_PARENT wheel gets only the remaining width.
            int widthSpec = getChildMeasureSpec(widthMeasureSpec,
                    getPaddingLeft() + getPaddingRight() +
                            params.leftMargin + params.rightMargin +
                            pitchAreaWidth,
                    params.width);

            int heightSpec = getChildMeasureSpec(heightMeasureSpec,
                    getPaddingTop() + getPaddingBottom() +
                            params.topMargin + params.bottomMargin,
                    params.height);
            mJogWheel.measure(widthSpec, heightSpec);
        } else {
            int maxWidthAreaForJogAndBtns;

            // Half the button switch width and its full height are kept free beside and above the
            // wheel.
            int minBtnZoneWidth = getResources().getDimensionPixelSize(R.dimen.btn_switch_layout_width) >> 1;
            int minBtnZoneHeight = getResources().getDimensionPixelSize(R.dimen.btn_switch_layout_height);

            maxWidthAreaForJogAndBtns = parentWidth - pitchAreaWidth - params.leftMargin - params.rightMargin;

            int jogMaxWidth = maxWidthAreaForJogAndBtns - minBtnZoneWidth;
            int maxhorizontalSpace = parentHeight - params.topMargin - params.bottomMargin;

            // The next statement takes the smaller root r = (W + H) - sqrt(2WH) of that equation,
            // with W = jogMaxWidth and H = jogMaxHeight; for W = 400 and H = 300 this is 700 -
            // 489.9, truncated to 210.
            int jogMaxHeight = maxhorizontalSpace - minBtnZoneHeight;

            // radius r solving (jogMaxWidth - r)² + (jogMaxHeight - r)² = r²
            int maxDiameterJogWheel = (int) (((2 * (jogMaxHeight + jogMaxWidth)) - Math.sqrt((float) (jogMaxHeight * 8 * jogMaxWidth))) / 2);

            // The value is still a radius here, and it is cut to half the available height when
            // its diameter would exceed that height. Continuing the example with a button zone
            // height of 100, the space is 400 and 420 > 400, so the radius becomes 200 and the
            // diameter 400.
            if (maxDiameterJogWheel * 2 > maxhorizontalSpace) {
                maxDiameterJogWheel = maxhorizontalSpace / 2;
            }
            maxDiameterJogWheel *= 2;
            // Both dimensions get the same EXACTLY spec, so on phones the wheel is asked for a
            // square of that size whatever its layout params say.
            int jogSpecs = MeasureSpec.makeMeasureSpec(maxDiameterJogWheel, MeasureSpec.EXACTLY);
            mJogWheel.measure(jogSpecs, jogSpecs);
        }

        params = (MarginLayoutParams) mKeyNote.getLayoutParams();

        // The key note is measured against the full parent spec, with no padding or margins
        // subtracted.
        int widthSpec = getChildMeasureSpec(widthMeasureSpec, 0, params.width);
        int heightSpec = getChildMeasureSpec(heightMeasureSpec, 0, params.height);

        mKeyNote.measure(widthSpec, heightSpec);

    }

    /**
     * Changing the deck index requests a new layout pass so that the mirrored positions take
     * effect.
     */
    public void setPlayerIdx(int playerIdx) {
        mPlayerIdx = playerIdx;
        requestLayout();
    }
}
