/*
 * A square DJ jog wheel view that draws the deck's jog artwork, rotated by the disc position set
 * in its base class. The artwork drawable is one of three styles chosen by the "jog_covers_mode"
 * shared preference, and it is swapped whenever the player index is set or that preference
 * changes. Media-loaded events update the cover image. Playing-state and pitch-bend changes from
 * other threads are posted to the GUI handler before the drawable's arrows and bend effect are
 * updated. When the deck is empty, a dots image is drawn over the centre.
 */
package com.evlevan.crossdj;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.media.MediaInfo;
import com.evlevan.common.widgets.AbstractJogWheel;
import com.evlevan.crossdj.drawable.AbstractJogDrawable;
import com.evlevan.crossdj.drawable.FullCoverJogDrawable;
import com.evlevan.crossdj.drawable.MonoChromaticJogDrawable;
import com.evlevan.crossdj.drawable.SmallCoverJogDrawable;

public final class JogWheel extends AbstractJogWheel {

    /**
     * Values stored as strings under the "jog_covers_mode" preference and parsed in
     * manageJogCoversMode.
     */
    private static final int FULL_COVER_MODE = 0;
    private static final int SMALL_COVER_MODE = 1;
    private static final int MONOCHROMATIC_COVER_MODE = 2;
    /**
     * Assigned only in manageJogCoversMode, so setPlayerIdx must run before layout or drawing,
     * which use it without a null check.
     */
    private AbstractJogDrawable mJogDrawable;
    private BitmapDrawable dotsDrawable;
    private String mArtworkPath;
    /**
     * Created without a looper, so it is bound to the looper of the thread that builds the view.
     */
    private Handler mGuiHandler = new Handler();
    private boolean mIsPlaying = false;

    public JogWheel(Context context) {
        this(context, null);
    }

    public JogWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        dotsDrawable = (BitmapDrawable) context.getResources().getDrawable(R.drawable.dots_evlevan);

        // indicates that this jog need to manage the pitch mode with the tempo changes.
        managePitch = true;
        // indicate that this jog need to take in account the bend position
        manageBend = true;

        // indicate that this jog doesn't need to display the current tempo
        displayTempo = false;

        // notifyTouchOnEmptyDeck is set to true here and is not read in this class.
        notifyTouchOnEmptyDeck = true;
    }

    @Override
    public void onAnalyisFinished(int status) {
    }

    @Override
    protected void editPitchImageChange() {
    }

    @Override
    public void invalidateDrawable(Drawable who) {
        // Drawable invalidations for the jog artwork redraw this view; verifyDrawable below
        // accepts the same drawable.
        if (who == mJogDrawable)
            invalidate();
        else
            super.invalidateDrawable(who);
    }

    private void manageBendArrows() {
        // Bend arrows show while playing, or when stopped in Bend or Edit mode.
        if (mIsPlaying) {
            mJogDrawable.showHideBendArrows(true);
        } else {
            if (currentJogMode == JOG_MODE.Bend || currentJogMode == JOG_MODE.Edit) {
                mJogDrawable.showHideBendArrows(true);
            } else {
                mJogDrawable.showHideBendArrows(false);
            }
        }
    }

    @Override
    protected void onJogModeChanged(JOG_MODE newMode, JOG_MODE oldMode) {
        super.onJogModeChanged(newMode, oldMode);
        if (newMode == JOG_MODE.Edit) {
            mJogDrawable.showHideBendArrows(true);
            mJogDrawable.showHidePitchArrow(true);
            mJogDrawable.setPitchMode(false);
            mJogDrawable.showHideBendInfos(true);
        } else if (newMode == JOG_MODE.Bend) {
            mJogDrawable.showHideBendArrows(true);
            mJogDrawable.showHidePitchArrow(false);
            mJogDrawable.setPitchMode(false);
            mJogDrawable.showHideBendInfos(true);
        } else if (newMode == JOG_MODE.Pitch) {
            mJogDrawable.showHidePitchArrow(true);
            mJogDrawable.showHideBendArrows(mIsPlaying);
            mJogDrawable.setPitchMode(true);
            mJogDrawable.showHideBendInfos(false);
        } else {
            mJogDrawable.showHideBendArrows(mIsPlaying);
            mJogDrawable.showHidePitchArrow(false);
            mJogDrawable.setPitchMode(false);
            mJogDrawable.showHideBendInfos(false);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Clears the scratch listeners and unregisters the preference and native listeners, so
        // events do not reach a detached view.
        jogScratchListeners.clear();
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
        sharedPref.unregisterOnSharedPreferenceChangeListener(this);
        unRegisterNativeListeners();
    }

    @Override
    public void onMediaLoading(int playerIdx, MediaInfo mediaInfo) {
    }

    @Override
    public void onMediaLoaded(int playerIdx, MediaInfo mediaInfo, boolean status) {
        // Events for other decks are ignored.
        if (playerIdx != PlayerIdx)
            return;

        String artworkPath = null;
        // A null MediaInfo clears the cover, because a null path is passed on.
        if (mediaInfo != null)
            artworkPath = mediaInfo.artworkPath;
        updateArtworkPath(artworkPath);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        // Shifts drawing so the square wheel is centred in a non-square view.
        canvas.translate(xOffset, yOffset);
        mJogDrawable.rotateJog(absoluteDiscRotation);
        mJogDrawable.setPitchPosition(pitchCirclePosition);
        mJogDrawable.draw(canvas);
        // The dots are drawn only when the session and loader exist and this deck has no media
        // loaded.
        if (MixSession.getDjMixInstance() != null && MixSession.getDjMixInstance().mediaLoader() != null && MixSession.getDjMixInstance().mediaLoader().isEmpty(PlayerIdx)) {
            dotsDrawable.draw(canvas);
        }
        canvas.restore();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // Always reports a square using the smaller side: 600 × 400 gives 400 × 400.
        int bestSize = Math.min(width, height);
        setMeasuredDimension(bestSize, bestSize);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The drawable is sized to the square computed in onSizeChanged.
        mJogDrawable.setBounds(0, 0, size, size);

        float xCenter = wheelCenter.x;
        float yCenter = wheelCenter.y;

        // The dots fill 0.8 × radiusCircleWithin in width and radiusCircleWithin in height: a
        // radius of 72 around centre 200 gives left 171, top 164, right 228, bottom 236.
        dotsDrawable.setBounds((int) (xCenter - radiusCircleWithin / 2.5f), (int) (yCenter - radiusCircleWithin / 2f), (int) (xCenter + radiusCircleWithin / 2.5f), (int) (yCenter + radiusCircleWithin / 2f));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A zero size is skipped, so the previous geometry is kept.
        if (w > 0 && h > 0) {
            size = Math.min(w, h);
            // Example: w 500 and h 400 give size 400, centre 200, radiusCircleWithin 72, xOffset
            // 50 and yOffset 0.
            float center = size >> 1;
            wheelCenter.set(center, center);

            radiusCircle = center - getResources().getDimension(R.dimen.jog_border_width);
            radiusCircleWithin = 0.36f * center;

            xOffset = (w - size) / 2;
            yOffset = (h - size) / 2;

            // These borders are in view coordinates, so they include the offsets: in the example
            // above the left border is 50 + 200 − 72 = 178.
            insideCircleBorderLeft = xOffset + wheelCenter.x - radiusCircleWithin;
            insideCircleBorderRight = xOffset + wheelCenter.x + radiusCircleWithin;
            insideCircleBorderUp = yOffset + wheelCenter.y - radiusCircleWithin;
        }
    }

    public void setPlaying(boolean p) {
        // The flag is stored on the calling thread; the arrow update runs on the main thread,
        // either directly or through mGuiHandler.
        mIsPlaying = p;
        if (Looper.getMainLooper() == Looper.myLooper()) {
            manageBendArrows();
        } else {
            mGuiHandler.post(new Runnable() {
                @Override
                public void run() {
                    manageBendArrows();
                }
            });
        }
    }

    public void updateArtworkPath(String artworkPath) {
        // TextUtils.equals treats two nulls as equal, so reloading the same cover does nothing.
        if (!TextUtils.equals(artworkPath, mArtworkPath)) {
            mArtworkPath = artworkPath;
            mJogDrawable.setCoverUri(mArtworkPath);
        }
    }

    private void manageJogCoversMode(int mode) {
        // Stays an empty Rect when there is no earlier drawable whose bounds can be carried over.
        Rect bounds = new Rect();
        switch (mode) {
            case SMALL_COVER_MODE:
                // Each case returns early if the current drawable already has that style, so a
                // repeated preference value keeps the same object.
                if (mJogDrawable instanceof SmallCoverJogDrawable)
                    return;
                if (mJogDrawable != null) {
                    // Detaching the old drawable's callback stops it from invalidating this view
                    // after it is replaced.
                    mJogDrawable.setCallback(null);
                    bounds = mJogDrawable.getBounds();
                }
                mJogDrawable = new SmallCoverJogDrawable(getContext());
                break;
            case MONOCHROMATIC_COVER_MODE:
                if (mJogDrawable instanceof MonoChromaticJogDrawable)
                    return;
                if (mJogDrawable != null) {
                    mJogDrawable.setCallback(null);
                    bounds = mJogDrawable.getBounds();
                }
                mJogDrawable = new MonoChromaticJogDrawable(getContext());
                break;
            case FULL_COVER_MODE:
                if (mJogDrawable instanceof FullCoverJogDrawable)
                    return;
                if (mJogDrawable != null) {
                    mJogDrawable.setCallback(null);
                    bounds = mJogDrawable.getBounds();
                }
                mJogDrawable = new FullCoverJogDrawable(getContext());
                break;
        }
        mJogDrawable.setCallback(this);
        mJogDrawable.setPlayerIdx(PlayerIdx);
        mJogDrawable.setBounds(bounds);
        // The new drawable only gets the cover when this deck has media loaded.
        if (MixSession.getDjMixInstance() != null && !MixSession.getDjMixInstance().mediaLoader().isEmpty(PlayerIdx))
            mJogDrawable.setCoverUri(mArtworkPath);
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        return mJogDrawable == who || super.verifyDrawable(who);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        super.onSharedPreferenceChanged(sharedPreferences, key);
        if (TextUtils.equals(key, "jog_covers_mode")) {
            // Integer.parseInt throws if the stored string is not a number.
            manageJogCoversMode(Integer.parseInt(sharedPreferences.getString(key, "0")));
        }
    }

    private void pitchBendChanged(float bendValue) {
        // Only the sign of the bend is passed on: 0.3 gives +1, −2 gives −1 and 0 gives 0.
        if (bendValue > 0)
            mJogDrawable.setBendEffect(+1);
        else if (bendValue < 0)
            mJogDrawable.setBendEffect(-1);
        else
            mJogDrawable.setBendEffect(0);
    }

    @Override
    public void pitchBendListener(final float bendValue) {
        super.pitchBendListener(bendValue);
        // Native callbacks may arrive on other threads, so the drawable update is moved to the GUI
        // handler when needed.
        if (Looper.myLooper() == Looper.getMainLooper())
            pitchBendChanged(bendValue);
        else
            mGuiHandler.post(new Runnable() {
                @Override
                public void run() {
                    pitchBendChanged(bendValue);
                }
            });
    }

    @Override
    public void setPlayerIdx(int playerIdx) {
        super.setPlayerIdx(playerIdx);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Re-reads the style preference; the default "0" selects the full cover style.
        manageJogCoversMode(Integer.parseInt(sharedPref.getString("jog_covers_mode", "0")));
    }
}
