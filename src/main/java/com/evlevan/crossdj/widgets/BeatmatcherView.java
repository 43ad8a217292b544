/*
 * Draws a scrolling waveform for one player deck, with beat-grid marks, a loop area, locators, a
 * cue marker and a fixed centre cursor. Player callbacks feed in position, pitch, tempo, downbeat,
 * loop, cue and locator values, and peak byte arrays become height-scaled point arrays.
 * updateWaveformPosition keeps up to three slots of a four-slot bitmap ring filled around the
 * playhead. Each slot spans numPoints points of 5 ms, and missing slots are rendered by
 * AsyncImageBuilder tasks on one background thread. imageLock guards the slots, point arrays and
 * painters that the callbacks, the builder thread and onDraw share, and onDraw shifts each
 * finished bitmap so the current time sits under the cursor.
 */
package com.evlevan.crossdj.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import com.evlevan.common.djmix.IMixPlayer;
import com.evlevan.common.djmix.MixMediaLoader;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.media.MediaInfo;
import com.evlevan.crossdj.R;
import com.evlevan.crossdj.utils.ThemeUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Listens for session mode changes and media loading; player parameter callbacks are registered
 * only from modeHasChanged, and only after setPlayerIdx has set a non-negative index.
 */
public final class BeatmatcherView extends View implements MixSession.ModeListener, MixMediaLoader.Listener {

    /**
     * Size of the image ring; the slot arithmetic masks with NUM_IMAGES - 1, so it must stay a
     * power of two.
     */
    private static final int NUM_IMAGES = 4;
    private static final int NUM_POW_IMAGES = 2;
    /**
     * Returned by getCurrentImageIndexForCurrentTime when neither a finished bitmap nor a pending
     * builder covers the requested time.
     */
    private static final int NO_IMAGE = -1;
    /**
     * One value per 5 ms point: the unsigned peak byte times the height at generation time;
     * multiplied by maxFactor when drawn and rescaled in onSizeChanged.
     */
    float[] enveloppePoints = null;
    float[] peakPoints = null;
    float maxDisplayableDuration;
    /**
     * Points per image, set to the view width in onSizeChanged; half of it is the cursor's x
     * position, and times 5 it gives the span of one image in ms.
     */
    int numPoints;
    private Paint enveloppePainter = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint peakPainter = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint cursorPainter = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint beatgridPainter = new Paint(Paint.ANTI_ALIAS_FLAG);
    int currentImage = 0;
    float[] vertices = null;
    boolean isInverted = false;
    boolean isLoopActive = false;
    /**
     * Holds the inverse of the player's pitch factor and is used as the horizontal scale around
     * the cursor in onDraw.
     */
    private float pitchFactor = 1.0f;
    private double masterBeatOffsetMs = 0;
    private double beatLengthMs = 1f;
    /**
     * Eight drawables built in the constructor; locator numbers from locatorListener index
     * straight into this list.
     */
    private ArrayList<LocatorDrawable> locatorDrawables = new ArrayList<>(8);
    /**
     * Maps a locator number to its position in ms; only changed on the main thread, where onDraw
     * iterates it.
     */
    private Map<Integer, Float> locatorPositions = new HashMap<>();
    private int mHeight = 0;
    private int mWidth = 0;
    private int mPlayerIdx = -1;
    /**
     * Scale factor applied to the points so that the highest one fits the view height
     */
    float maxFactor = 1.0f;
    /**
     * Loop bounds in ms as reported by loopListener; they are kept when the loop turns off, but
     * drawn only while isLoopActive is set.
     */
    float startLoopPositionMs = 0f;
    float endLoopPositionMs = 0f;
    double currentPositionMs = 0;
    /**
     * Negative means no cue; onDraw shows the marker only for positive values, so a cue at exactly
     * 0 is hidden too.
     */
    float cuePositionMs = -1f;
    /**
     * Four-slot ring of rendered bitmaps; a slot is either finished here, pending in
     * asyncImagesBuilder at the same index, or empty.
     */
    WaveFormDrawable[] waveformImages = new WaveFormDrawable[NUM_IMAGES];
    AsyncImageBuilder[] asyncImagesBuilder = new AsyncImageBuilder[NUM_IMAGES];
    private float totalSongDurationMs = 0;
    /**
     * Guards the slot arrays, the point arrays and the painters, which the player callbacks, the
     * builder thread and the main thread all touch.
     */
    final Object imageLock = new Object();
    /**
     * One worker thread, so builders run one at a time in submission order; it is shut down on
     * detach and recreated on attach.
     */
    ExecutorService mSingleThreadExecutor = Executors.newSingleThreadExecutor();
    /**
     * Side of the square flag drawn on the cue line, 5 dp in pixels.
     */
    private float sizeCueFlag;

    public BeatmatcherView(Context context) {
        this(context, null);
    }

    public BeatmatcherView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BeatmatcherView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Stroke widths and sizes are given in dp and converted with the display density.
        float density = context.getResources().getDisplayMetrics().density;

        cursorPainter.setColor(Color.WHITE);
        cursorPainter.setStrokeWidth(2 * density);
        sizeCueFlag = 5 * density;

        // Locator drawables are numbered 1 to 8 but stored at indexes 0 to 7.
        for (int i = 0; i < 8; i++) {
            LocatorDrawable locatorDrawable = new LocatorDrawable(density, i + 1);
            locatorDrawables.add(locatorDrawable);
        }
        beatgridPainter.setColor(Color.WHITE);
        beatgridPainter.setStyle(Paint.Style.STROKE);
        beatgridPainter.setStrokeWidth(2 * density);

        enveloppePainter.setStyle(Paint.Style.FILL_AND_STROKE);
        peakPainter.setStyle(Paint.Style.FILL);
    }

    /**
     * Empties every slot. cancel(false) does not interrupt a running builder, but the builder
     * polls isCancelled while drawing, and a cancelled AsyncTask does not reach onPostExecute, so
     * it cannot write back into the slot.
     */
    private void clearWaveformImagesAndAsyncTasks() {
        synchronized (imageLock) {
            for (int i = 0; i < NUM_IMAGES; i++) {
                waveformImages[i] = null;
                if (asyncImagesBuilder[i] != null) {
                    asyncImagesBuilder[i].cancel(false);
                    asyncImagesBuilder[i] = null;
                }
            }
        }
    }

    /**
     * Returns the first slot whose finished bitmap or pending builder covers the time in its
     * half-open range [start, end). A pending builder counts, so a time that is already being
     * rendered does not trigger a second task.
     */
    private int getCurrentImageIndexForCurrentTime(double currentPositionMs) {
        for (int i = 0; i < NUM_IMAGES; i++) {
            if (waveformImages[i] != null && waveformImages[i].hasTime(currentPositionMs)) {
                return i;
            }
            if (asyncImagesBuilder[i] != null && asyncImagesBuilder[i].hasTime(currentPositionMs)) {
                return i;
            }
        }
        return NO_IMAGE;
    }

    /**
     * Drops every image and re-renders around the current position; this is needed after tempo or
     * downbeat changes because the beat grid is painted into the bitmaps. With no size yet, images
     * wait for onSizeChanged.
     */
    private void internalRefreshWaveformImages() {
        synchronized (imageLock) {
            clearWaveformImagesAndAsyncTasks();
            if (mWidth > 0 && mHeight > 0) {
                updateWaveformPosition(currentPositionMs);
            }
        }
    }

    private void internalSetDownBeat(double downBeatOffsetMs) {
        this.masterBeatOffsetMs = downBeatOffsetMs;
    }

    /**
     * Each name string matches a public method of this class with that name, so renaming one of
     * those methods means changing its string here as well.
     */
    private void registerNativeListeners() {
        MixSession.getInstance().mediaLoader().registerListener(this);
        MixSession.getDjMixInstance().player().registerListener(mPlayerIdx, IMixPlayer.ListenableParam.CUEPOS, "cuePosListener", this);
        MixSession.getDjMixInstance().player().registerListener(mPlayerIdx, IMixPlayer.ListenableParam.PITCH, "pitchListener", this);
        MixSession.getDjMixInstance().player().registerListener(mPlayerIdx, IMixPlayer.ListenableParam.LOCATORSTATE, "locatorListener", this);
        MixSession.getDjMixInstance().player().registerListener(mPlayerIdx, IMixPlayer.ListenableParam.PEAK_HAS_CHANGED, "peakChangedListener", this);
        MixSession.getDjMixInstance().player().registerListener(mPlayerIdx, IMixPlayer.ListenableParam.POSITION, "positionListener", this);
        MixSession.getDjMixInstance().player().registerListener(mPlayerIdx, IMixPlayer.ListenableParam.LOOPINFO, "loopListener", this);
        MixSession.getDjMixInstance().player().registerListener(mPlayerIdx, IMixPlayer.ListenableParam.MASTERDOWNBEAT, "masterBeatListener", this);
        MixSession.getDjMixInstance().player().registerListener(mPlayerIdx, IMixPlayer.ListenableParam.BEATGRID_BPM, "bpmListener", this);
    }

    /**
     * invalidate may only be called on the UI thread, so it goes through runOnUiThread when the
     * context is an Activity; otherwise postInvalidate queues the redraw.
     */
    private void sendInvalidateOnUIThread() {
        if (getContext() instanceof Activity) {
            ((Activity) getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    invalidate();
                }
            });
        } else {
            postInvalidate();
        }
    }

    /**
     * Called from modeWillChange before the mode switch, paired with registerNativeListeners in
     * modeHasChanged.
     */
    private void unregisterNativeListeners() {
        MixSession.getInstance().mediaLoader().unRegisterListener(this);
        MixSession.getDjMixInstance().player().unRegisterListener(mPlayerIdx, this);
    }

    /**
     * Compute image position and trigger async tasks for image creation if needed
     *
     * @param currentPositionMs current position in ms
     */
    private void updateWaveformPosition(double currentPositionMs) {
        // Nothing can be rendered before both point arrays exist, and no task may be queued once
        // the executor has been shut down on detach.
        if (peakPoints == null || enveloppePoints == null || mSingleThreadExecutor.isShutdown()) {
            return;
        }
        // Negative positions are clamped so that images never start before the song.
        if (currentPositionMs < 0) {
            currentPositionMs = 0.0;
        }

        this.currentPositionMs = currentPositionMs;


        //refresh image position if necessary
        int imageIndex = getCurrentImageIndexForCurrentTime(currentPositionMs);
        double imageLeftTime = 0.0;
        // Default span of an image starting at time 0, replaced below by the times of the covering
        // image or builder.
        double imageRightTime = numPoints * 5;
        // No slot covers the position, as after a seek or a full clear: slot 0 becomes the new
        // reference image starting exactly at the current time, and its neighbours are rebuilt
        // around it.
        boolean createReferenceImage = (imageIndex == NO_IMAGE);
        if (createReferenceImage) {

            imageIndex = 0;
            //cancel pending image creation in this slot
            int beatIndex = extractBeatIndexForTime(currentPositionMs);
            waveformImages[imageIndex] = null;
            if (asyncImagesBuilder[imageIndex] != null) {
                asyncImagesBuilder[imageIndex].cancel(false);
                asyncImagesBuilder[imageIndex] = null;
            }

            //launch async image generation
            asyncImagesBuilder[imageIndex] = new AsyncImageBuilder(imageIndex, false/*forPrevImage*/, beatIndex/*beat*/, beatLengthMs, currentPositionMs, numPoints, mHeight, isInverted);
            asyncImagesBuilder[imageIndex].executeOnExecutor(mSingleThreadExecutor);

            // A builder knows its time range at construction, so the neighbours can be placed
            // before rendering finishes.
            imageLeftTime = asyncImagesBuilder[imageIndex].getStartTime();
            imageRightTime = asyncImagesBuilder[imageIndex].getEndTime();

        } else {
            WaveFormDrawable currentWaveformDrawable = waveformImages[imageIndex];
            if (currentWaveformDrawable != null) {
                // 0.2 px per ms, one point per 5 ms. An image starting at 1000 ms with position
                // 1500 ms gives offset 100, so the bitmap is drawn 100 px left of the cursor and
                // its column 100 sits under it.
                double currentScale = 0.2;
                int currentOffset = (int) Math.floor((currentPositionMs - currentWaveformDrawable.getStartTime()) * currentScale);
                currentWaveformDrawable.setCurrentPosition(currentOffset);
                imageLeftTime = currentWaveformDrawable.getStartTime();
                imageRightTime = currentWaveformDrawable.getEndTime();
            } else {
                AsyncImageBuilder currentAsyncBuilder = asyncImagesBuilder[imageIndex];
                if (currentAsyncBuilder == null) {
                    int beatIndex = extractBeatIndexForTime(currentPositionMs);
                    asyncImagesBuilder[imageIndex] = new AsyncImageBuilder(imageIndex, false/*forPrevImage*/, beatIndex/*beat*/, beatLengthMs, currentPositionMs, numPoints, mHeight, isInverted);
                    asyncImagesBuilder[imageIndex].executeOnExecutor(mSingleThreadExecutor);
                } else {
                    imageLeftTime = currentAsyncBuilder.getStartTime();
                    imageRightTime = currentAsyncBuilder.getEndTime();
                }
            }
        }

        // Slot after the current one in the ring, e.g. 3 + 1 masked by 3 gives 0; it holds the
        // image that starts where the current one ends.
        int nextImageIdx = (imageIndex + 1) & (NUM_IMAGES - 1);
        // A new reference image makes the neighbours stale, because their time ranges were based
        // on the old one.
        if (createReferenceImage) {
            waveformImages[nextImageIdx] = null;
        }
        if (waveformImages[nextImageIdx] == null) {
            if (asyncImagesBuilder[nextImageIdx] != null && createReferenceImage) {
                asyncImagesBuilder[nextImageIdx].cancel(false);
                asyncImagesBuilder[nextImageIdx] = null;
            }
            if (asyncImagesBuilder[nextImageIdx] == null) {
                // The next image starts at imageRightTime, so its beat index and grid are computed
                // from that time.
                int beatIndex = extractBeatIndexForTime(imageRightTime);
                asyncImagesBuilder[nextImageIdx] = new AsyncImageBuilder(nextImageIdx, false/*forPrevImage*/, beatIndex/*beat*/, beatLengthMs, imageRightTime, numPoints, mHeight, isInverted);
                asyncImagesBuilder[nextImageIdx].executeOnExecutor(mSingleThreadExecutor);
            }
        } else {
            double nextScale = 0.2;
            // A negative offset places the next bitmap right of the cursor. With width 400 (2000
            // ms per image), a current image from 0 to 2000 ms and position 1500, the current
            // bitmap spans center-300 to center+100, and (1500-2000)*0.2 = -100 puts the next one
            // exactly at center+100.
            int nextOffset = (int) Math.floor((currentPositionMs - imageRightTime) * nextScale);
            waveformImages[nextImageIdx].setCurrentPosition(nextOffset);
        }
        // Slot before the current one, e.g. (0 + 3) & 3 gives 3.
        nextImageIdx = (imageIndex + NUM_IMAGES - 1) & (NUM_IMAGES - 1);

        // A previous image is only wanted when at least one 5 ms point precedes the current image;
        // at the song start this slot is emptied instead.
        if (imageLeftTime >= 5.0) {
            if (createReferenceImage) {
                waveformImages[nextImageIdx] = null;
            }
            if (waveformImages[nextImageIdx] == null) {
                if (asyncImagesBuilder[nextImageIdx] != null && createReferenceImage) {
                    asyncImagesBuilder[nextImageIdx].cancel(false);
                    asyncImagesBuilder[nextImageIdx] = null;
                }
                if (asyncImagesBuilder[nextImageIdx] == null) {
                    int beatIndex = extractBeatIndexForTime(imageLeftTime);
                    // Steps the beat index back one beat in the bar, e.g. 0 becomes 3, because the
                    // previous image's grid is walked backwards from its right edge.
                    beatIndex = (beatIndex + 3) & 3;
                    asyncImagesBuilder[nextImageIdx] = new AsyncImageBuilder(nextImageIdx, true/*forPrevImage*/, beatIndex /*beat*/, beatLengthMs, imageLeftTime, numPoints, mHeight, isInverted);
                    asyncImagesBuilder[nextImageIdx].executeOnExecutor(mSingleThreadExecutor);
                }
            } else {
                int prevOffset = (int) Math.floor((currentPositionMs - waveformImages[nextImageIdx].getStartTime()) * 0.2);
                if (prevOffset > 0) {
                    waveformImages[nextImageIdx].setCurrentPosition(prevOffset);
                }
            }
        } else {
            waveformImages[nextImageIdx] = null;
            if (asyncImagesBuilder[nextImageIdx] != null) {
                asyncImagesBuilder[nextImageIdx].cancel(false);
                asyncImagesBuilder[nextImageIdx] = null;
            }
        }
        // With four slots this loop runs exactly once and empties the slot opposite the current
        // one, the only slot that is neither current, next nor previous.
        nextImageIdx = (imageIndex + 2) & (NUM_IMAGES - 1);
        int max = (imageIndex + NUM_IMAGES - 1) & (NUM_IMAGES - 1);
        while (nextImageIdx != max) {
            waveformImages[nextImageIdx] = null;
            if (asyncImagesBuilder[nextImageIdx] != null) {
                asyncImagesBuilder[nextImageIdx].cancel(false);
                asyncImagesBuilder[nextImageIdx] = null;
            }
            nextImageIdx++;
            nextImageIdx = nextImageIdx & (NUM_IMAGES - 1);
        }
        // On the main thread, such as from onSizeChanged, invalidate is called directly; otherwise
        // the redraw is handed to the UI thread.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            invalidate();
        } else {
            sendInvalidateOnUIThread();
        }
    }

    public void bpmListener(double bpm) {
        setBpm(bpm);
    }

    /**
     * cuePosition[0] is a fraction of the song length, e.g. 0.25 of a 240000 ms song gives a cue
     * at 60000 ms; it is ignored until setSongDuration has given a positive duration.
     */
    public void cuePosListener(float[] cuePosition, int size) {
        if (totalSongDurationMs <= 0) {
            return;
        }
        cuePositionMs = cuePosition[0] * totalSongDurationMs;
        sendInvalidateOnUIThread();
    }

    /**
     * Translucent white bitmap as wide as the loop at 0.2 px per ms, e.g. a 2000 ms loop gives 400
     * px; loops shorter than 5 ms give width 0, which Bitmap.createBitmap rejects with an
     * exception.
     */
    public BitmapDrawable drawLoopForTime(float loopMs) {
        int width = (int) Math.floor(loopMs * 0.2);
        Bitmap drawableBitmap = Bitmap.createBitmap(width, mHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(drawableBitmap);
        canvas.drawARGB(150, 255, 255, 255);

        return new BitmapDrawable(getResources(), drawableBitmap);
    }

    /**
     * Position of the next beat in its four-beat bar, counted from the downbeat. At 120 bpm
     * (beatLengthMs 500), downbeat at 0 and time 750: 750/2000 = 0.375, fraction times 4 = 1.5,
     * ceil gives 2, so the beat at 1000 ms is beat 2. Time 1999 gives ceil(3.998) = 4, masked back
     * to 0 for the next bar.
     */
    protected int extractBeatIndexForTime(double timeInMs) {
        double result = (timeInMs - masterBeatOffsetMs) / (beatLengthMs * 4.0);
        return (int) Math.ceil((result - Math.floor(result)) * 4.0) & 3;
    }

    /**
     * Each unsigned byte is multiplied by the current height, or 256 before layout, matching the
     * ratio base in onSizeChanged. maxFactor becomes at most 1 divided by the largest byte. With
     * height 100 and largest byte 200, points reach 20000 and draw at most 20000 / 200 = 100 px
     * high. Because it takes the minimum with the previous maxFactor, maxFactor can only decrease
     * here.
     */
    public void generateEnveloppePoints(byte[] peak) {
        int height = mHeight;
        if (height == 0) {
            height = 256;
        }
        synchronized (imageLock) {
            try {

                enveloppePoints = new float[peak.length];
                // Starts at 1 so that an all-zero array does not divide by zero.
                int maxPointFloat = 1;
                for (int i = 0; i < peak.length; i++) {
                    int value = peak[i] & 0xFF;
                    maxPointFloat = Math.max(value, maxPointFloat);
                    enveloppePoints[i] = (float) height * value;
                }
                maxFactor = Math.min(maxFactor, 1f / maxPointFloat);
                // New envelope data resets the stored position to the start of the song.
                currentPositionMs = 0;
            } catch (Throwable ignore) {
                enveloppePoints = null;
            }
        }
    }

    /**
     * Same scaling as generateEnveloppePoints and sharing maxFactor, so both layers use one
     * vertical scale.
     */
    public void generatePeakPoints(byte[] peak) {
        int height = mHeight;
        if (height == 0) {
            height = 256;
        }
        synchronized (imageLock) {
            try {
                peakPoints = new float[peak.length];
                int maxPointFloat = 1;
                for (int i = 0; i < peak.length; i++) {
                    int value = peak[i] & 0xFF;
                    maxPointFloat = Math.max(value, maxPointFloat);
                    peakPoints[i] = (float) height * value;
                }
                maxFactor = Math.min(maxFactor, 1f / maxPointFloat);
            } catch (Throwable ignore) {
                peakPoints = null;
            }

        }
    }

    /**
     * locatorPosition[0] is the locator number, used as an index into the eight locatorDrawables,
     * and [1] is a fraction of the song length; a negative fraction removes the locator. Off the
     * main thread, the map change is posted there because onDraw iterates the map.
     */
    public void locatorListener(float[] locatorPosition, int size) {
        if (totalSongDurationMs <= 0) {
            return;
        }
        if (size < 3) {
            return;
        }
        final int locatorNum = (int) locatorPosition[0];
        final float positionInMs = locatorPosition[1] * totalSongDurationMs;
        if (Looper.getMainLooper() != Looper.myLooper()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (positionInMs >= 0) {
                        locatorPositions.put(locatorNum, positionInMs);
                    } else {
                        locatorPositions.remove(locatorNum);
                    }
                }
            });
        } else {
            if (positionInMs >= 0) {
                locatorPositions.put(locatorNum, positionInMs);
            } else {
                locatorPositions.remove(locatorNum);
            }
        }
        sendInvalidateOnUIThread();
    }

    /**
     * loopInfo[0] is the loop start and [1] its length, both taken as ms, and [3] > 0 marks the
     * loop as active; e.g. 8000 and 2000 give a loop from 8000 to 10000 ms.
     */
    public void loopListener(float[] loopInfo, int size) {
        if (size < 5) {
            return;
        }
        isLoopActive = loopInfo[3] > 0;
        if (isLoopActive) {
            startLoopPositionMs = loopInfo[0];
            endLoopPositionMs = loopInfo[0] + loopInfo[1];
        }
        sendInvalidateOnUIThread();
    }

    public void masterBeatListener(double masterBeatMs) {
        setMasterBeat(masterBeatMs);
    }

    @Override
    public void modeHasChanged() {
        // Player callbacks need a player index, which exists only after setPlayerIdx has run.
        if (mPlayerIdx < 0) {
            return;
        }
        registerNativeListeners();
    }

    @Override
    public void modeWillChange() {
        if (mPlayerIdx < 0) {
            return;
        }
        unregisterNativeListeners();
    }

    @Override
    public void onAnalyisFinished(int playerIdx) {
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        synchronized (imageLock) {
            // Detaching shuts the executor down, and a shut-down executor cannot be restarted, so
            // a new one is made when the view is attached again.
            if (mSingleThreadExecutor.isShutdown()) {
                mSingleThreadExecutor = Executors.newSingleThreadExecutor();
            }
        }
        MixSession.registerModeListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Pending builders are cancelled before shutdown. shutdown lets a running task finish but
        // accepts no new ones, which updateWaveformPosition checks for.
        synchronized (imageLock) {
            clearWaveformImagesAndAsyncTasks();
            mSingleThreadExecutor.shutdown();
        }
        MixSession.unRegisterModeListener(this);
    }

    /**
     * Draws the waveform images, the loop area, the locators, the cursor and the cue marker.
     *
     * @param canvas canvas to draw on
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The cursor sits at the horizontal centre of one image width; every other element is
        // placed relative to it.
        int centerXPos = numPoints >> 1;

        //check points existence before drawing
        if (enveloppePoints == null || peakPoints == null) {
            // Without point data, only the cursor is drawn.
            canvas.drawLine(centerXPos, mHeight, centerXPos, 0, cursorPainter);
            return;
        }

        //the points are here -> go on to draw the beaming waveform
        canvas.save();
        // Scales horizontally by the inverse pitch around the cursor, so at a pitch of 1.25
        // (pitchFactor 0.8) 100 px of waveform take up 80 px.
        canvas.scale(pitchFactor, 1.0f, centerXPos, 0);


        //here, the waves
        for (int i = 0; i < waveformImages.length; i++) {
            if (waveformImages[i] != null) {
                waveformImages[i].draw(canvas, centerXPos);
            }
        }

        if (isLoopActive) {
            canvas.save();
            // Loop bounds are placed at 0.2 px per ms relative to the cursor, inside the pitch
            // scale like the waveform.
            int leftBoundary = centerXPos + (int) ((startLoopPositionMs - currentPositionMs) * 0.2);
            int rightBoundary = centerXPos + (int) ((endLoopPositionMs - currentPositionMs) * 0.2);
            canvas.clipRect(leftBoundary, 0, rightBoundary, mHeight);
            canvas.drawARGB(150, 255, 255, 255);
            canvas.restore();
        }

        // The markers below are drawn unscaled, so they multiply their distance by pitchFactor
        // themselves and keep their own width.
        canvas.restore();
        //here, draw locators
        for (Map.Entry<Integer, Float> entry : locatorPositions.entrySet()) {
            double locatorPosition = entry.getValue();
            float left = (float) ((locatorPosition - currentPositionMs) * 0.2 * pitchFactor);
            // Throws if a locator number is outside 0 to 7.
            LocatorDrawable drawable = locatorDrawables.get(entry.getKey());
            drawable.drawAt(canvas, centerXPos + left);
        }
        //here, the cursor
        canvas.drawLine(centerXPos, mHeight, centerXPos, 0, cursorPainter);
        //here, the cue
        if (cuePositionMs > 0) {
            float left = (float) ((cuePositionMs - currentPositionMs) * 0.2 * pitchFactor);
            float cueLeftPosition = centerXPos + left;
            canvas.drawLine(centerXPos + left, 0, centerXPos + left, getBottom(), cursorPainter);
            // The flag sits on the same edge as the beat-grid marks: bottom when inverted, top
            // otherwise.
            if (isInverted) {
                canvas.drawRect(cueLeftPosition, getHeight() - sizeCueFlag, cueLeftPosition + sizeCueFlag, getHeight(), cursorPainter);
            } else {
                canvas.drawRect(cueLeftPosition, 0, cueLeftPosition + sizeCueFlag, sizeCueFlag, cursorPainter);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void onMediaLoaded(int playerIdx, MediaInfo media, boolean isAnalysed) {
        // Only events for this view's player count; missing or unanalysed media clears the
        // waveform.
        if (playerIdx != mPlayerIdx) {
            return;
        }
        if (media != null && isAnalysed) {
            setSongDuration((float) media.durationMs);
        } else {
            resetPeak();
        }
    }

    @Override
    public void onMediaLoading(int playerIdx, MediaInfo media) {

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Heights above twice the top bar height are ignored entirely, leaving the previous
        // geometry in place.
        if (h > getContext().getResources().getDimensionPixelSize(R.dimen.top_bar_height) * 2) {
            return;
        }
        int width = w;
        numPoints = width;
        mHeight = h;
        mWidth = width;
        for (int i = 0; i < locatorDrawables.size(); i++) {
            locatorDrawables.get(i).computeSize(h, isInverted);
        }
        if (peakPoints == null || enveloppePoints == null) {
            return;
        }
        // The point arrays already include the old height, so they are scaled by new/old; e.g.
        // data generated before layout at the default 256 with a 64 px view gives ratio 0.25.
        float ratio = ((float) h) / ((oldh == 0) ? 256 : oldh);

        //scale enveloppe and peak points
        synchronized (imageLock) {
            int i = 0;
            while (i < peakPoints.length && i < enveloppePoints.length) {
                peakPoints[i] *= ratio;
                enveloppePoints[i] *= ratio;
                i++;
            }
            // Existing bitmaps have the old size, so all are dropped and rebuilt.
            clearWaveformImagesAndAsyncTasks();
            if (h > 0 && width > 0) {
                updateWaveformPosition(currentPositionMs);
            }
        }
    }

    public void peakChangedListener(int isNew) {
        // Array 0 (held in peaks) goes to generateEnveloppePoints and array 1 to
        // generatePeakPoints; an empty array 0 leaves the current points as they are.
        byte[] peaks = MixSession.getDjMixInstance().player().getPlayerPeakArray(mPlayerIdx, 0);
        byte[] enveloppes = MixSession.getDjMixInstance().player().getPlayerPeakArray(mPlayerIdx, 1);
        if (peaks.length <= 0) {
            return;
        }
        generatePeakPoints(enveloppes);
        generateEnveloppePoints(peaks);
    }

    public void pitchListener(double pitchFactor) {
        // A zero factor falls back to 1; otherwise the inverse is kept, e.g. 1.25 gives 0.8.
        if (pitchFactor == 0) {
            this.pitchFactor = 1f;
        } else {
            this.pitchFactor = 1f / (float) pitchFactor;
        }
        sendInvalidateOnUIThread();
    }

    public void positionListener(double position) {
        // Ignores positions that arrive before the view has a size.
        if (getWidth() <= 0 || getHeight() <= 0) {
            return;
        }
        updateWaves(position);
    }

    /**
     * Once the arrays are null, onDraw draws only the cursor and updateWaveformPosition returns
     * early.
     */
    public void resetPeak() {
        clearWaveformImagesAndAsyncTasks();
        synchronized (imageLock) {
            enveloppePoints = peakPoints = null;
        }
        sendInvalidateOnUIThread();
    }

    public void setBpm(double bpmValue) {
        if (bpmValue <= 0) {
            return;
        }
        // E.g. 120 bpm gives 500 ms per beat; zero or negative values are skipped because they
        // would give an unusable beat length.
        beatLengthMs = 60000.0 / bpmValue;
        internalRefreshWaveformImages();
    }

    public void setBpmAndDownBeat(double bpm, double offset) {
        if (bpm <= 0) {
            return;
        }
        beatLengthMs = 60000.0 / bpm;

        internalSetDownBeat(offset);
        internalRefreshWaveformImages();
    }

    /**
     * Only affects builders and locator sizes computed afterwards; existing bitmaps keep their
     * orientation.
     */
    public void setInversion(boolean isInverted) {
        this.isInverted = isInverted;
    }

    public void setMasterBeat(double downBeatOffsetMs) {
        internalSetDownBeat((float) downBeatOffsetMs);
        internalRefreshWaveformImages();
    }

    public void setPeakColor(int color) {
        synchronized (imageLock) {
            enveloppePainter.setColor(color);
            peakPainter.setColor(color);
            // Alpha is set after the colour, so the envelope layer is translucent while the peak
            // layer keeps the colour's own alpha.
            enveloppePainter.setAlpha(100);
        }
    }

    public void setPlayerIdx(int mediaIdx) {
        mPlayerIdx = mediaIdx;
        int playerColor = ThemeUtils.getPlayerColor(mediaIdx);
        setPeakColor(playerColor);
        // Player 1 is drawn upside down.
        setInversion(mPlayerIdx == 1);
    }

    public void setSongDuration(float durationMs) {
        this.totalSongDurationMs = durationMs;
    }

    public void updateWaves(double position) {
        synchronized (imageLock) {
            updateWaveformPosition(position);
        }
    }

    /**
     * Renders one slot's bitmap off the main thread. Its time range is fixed at construction, so
     * the slot logic can treat the pending task as already covering that range.
     */
    private class AsyncImageBuilder extends AsyncTask<Void, Void, WaveFormDrawable> {
        int imageIndex;
        boolean isPreviousImage;
        int beatIndex;
        double beatLengthMs;
        double timeInMs;
        double msInBeat;
        int height;
        boolean isInverted;
        /**
         * Index of this image's first point in the point arrays, at 0.2 points per ms of timeInMs.
         */
        int positionOffset;
        int pointsToDraw;
        double startTimeMs, endTimeMs;

        public AsyncImageBuilder(int imageIndex, boolean isPreviousImage, int beatIndex, double beatLengthMs, double timeInMs, int pointsToDraw, int height, boolean isInverted) {
            this.imageIndex = imageIndex;
            this.isPreviousImage = isPreviousImage;
            this.beatIndex = beatIndex; //0 to 3 (compute down beat...)
            this.beatLengthMs = beatLengthMs;
            this.timeInMs = timeInMs;
            // Reads the view's current downbeat offset, giving the time since that downbeat, which
            // drawPathForTime then folds into one beat.
            this.msInBeat = (timeInMs - masterBeatOffsetMs);
            this.height = height;
            this.isInverted = isInverted;
            int offsetPoints = (int) Math.floor(0.2 * timeInMs);
            this.positionOffset = offsetPoints;
            this.pointsToDraw = pointsToDraw;
            // A previous image ends at timeInMs and extends left, so it is cut to the points that
            // exist before it; e.g. timeInMs 1000 gives offset 200, so a 500 px view keeps 200
            // points and starts at 0 ms.
            if (isPreviousImage && offsetPoints < pointsToDraw) {
                this.pointsToDraw = offsetPoints;
            }
            if (isPreviousImage) {
                this.startTimeMs = timeInMs - this.pointsToDraw * 5;
                this.endTimeMs = timeInMs;
            } else {
                this.startTimeMs = timeInMs;
                this.endTimeMs = timeInMs + pointsToDraw * 5.0;
            }
        }

        /**
         * Draws envelope and peak as two filled paths closed along the base edge (the top edge
         * when inverted), plus beat-grid lines. It returns null when cancelled, when height or
         * pointsToDraw is zero, or when the points are gone.
         */
        private WaveFormDrawable drawPathForTime() {
            //bring msInBeat back into [0, beatLengthMs[ using the view's current beat length
            msInBeat = msInBeat - (Math.floor(msInBeat / BeatmatcherView.this.beatLengthMs) * BeatmatcherView.this.beatLengthMs);
            if (!isCancelled() && height > 0 && pointsToDraw > 0) {
                Bitmap result = Bitmap.createBitmap(pointsToDraw, height, Bitmap.Config.ARGB_8888);
                Canvas resultCanvas = new Canvas(result);
                Path enveloppePath = new Path();
                Path peakPath = new Path();
                if (isInverted) {
                    enveloppePath.moveTo(0, 0);
                    peakPath.moveTo(0, 0);
                } else {
                    enveloppePath.moveTo(0, height);
                    peakPath.moveTo(0, height);
                }
                if (enveloppePoints != null && peakPoints != null) {
                    int envelopSize = enveloppePoints.length;
                    int peakSize = peakPoints.length;
                    if (!isPreviousImage) {
                        // Forward walk: bitmap column i is data point positionOffset + i, and the
                        // walk stops at the end of either array.
                        for (int i = 0; i < pointsToDraw && i + positionOffset < envelopSize && i + positionOffset < peakSize; i++) {
                            if (isCancelled()) {
                                return null;
                            }
                            int centeredHeight = height;
                            if (isInverted) {
                                enveloppePath.lineTo(i, enveloppePoints[i + positionOffset] * maxFactor);
                                peakPath.lineTo(i, peakPoints[i + positionOffset] * maxFactor);
                            } else {
                                enveloppePath.lineTo(i, height - (enveloppePoints[i + positionOffset] * maxFactor));
                                peakPath.lineTo(i, height - (peakPoints[i + positionOffset] * maxFactor));
                            }
                            // Each point advances 5 ms, and when the accumulated time reaches a
                            // beat a grid line is drawn, its length set by the beat in the bar:
                            // full for 0, a quarter for 1 and 3, half for 2. With 500 ms beats,
                            // starting 200 ms into a beat draws the first line at point 60.
                            if (msInBeat >= beatLengthMs) {
                                msInBeat -= beatLengthMs;
                                beatIndex = beatIndex & 3;
                                switch (beatIndex) {
                                    case 3:
                                        centeredHeight *= .25;
                                        break;
                                    case 2:
                                        centeredHeight *= .5;
                                        break;
                                    case 1:
                                        centeredHeight *= .25;
                                        break;
                                }
                                beatIndex++;
                                if (isInverted) {
                                    resultCanvas.drawLine(i, height, i, height - centeredHeight, beatgridPainter);
                                } else {
                                    resultCanvas.drawLine(i, 0, i, centeredHeight, beatgridPainter);
                                }
                            }
                            if (isCancelled()) {
                                return null;
                            }
                            //compute next down beat mark
                            msInBeat += 5;
                        }
                        if (isInverted) {
                            enveloppePath.lineTo(pointsToDraw, 0);
                            peakPath.lineTo(pointsToDraw, 0);
                        } else {
                            enveloppePath.lineTo(pointsToDraw, height);
                            peakPath.lineTo(pointsToDraw, height);
                        }
                        //draw on resultCanvas the paths (color are set on the paint...)
                        resultCanvas.drawPath(enveloppePath, enveloppePainter);
                        resultCanvas.drawPath(peakPath, peakPainter);
                    } else {
                        if (isInverted) {
                            enveloppePath.moveTo(pointsToDraw, 0);
                            peakPath.moveTo(pointsToDraw, 0);
                        } else {
                            enveloppePath.moveTo(pointsToDraw, height);
                            peakPath.moveTo(pointsToDraw, height);
                        }
                        // Backward walk from the right edge: point i from the right reads data
                        // index positionOffset - i. The walk starts i high enough to keep that
                        // index below both array lengths and stops at positionOffset so the index
                        // stays at or above 0.
                        int min = Math.max(Math.max(0, positionOffset - envelopSize), positionOffset - peakSize) + 1;
                        for (int i = min; i <= pointsToDraw && i <= positionOffset; i++) {
                            if (isCancelled()) {
                                return null;
                            }
                            int centeredHeight = height;
                            if (isInverted) {
                                enveloppePath.lineTo(pointsToDraw - i, enveloppePoints[positionOffset - i] * maxFactor);
                                peakPath.lineTo(pointsToDraw - i, peakPoints[positionOffset - i] * maxFactor);
                            } else {
                                enveloppePath.lineTo(pointsToDraw - i, height - (enveloppePoints[positionOffset - i] * maxFactor));
                                peakPath.lineTo(pointsToDraw - i, height - (peakPoints[positionOffset - i] * maxFactor));
                            }
                            //compute previous down beat mark
                            if (msInBeat < 0) {
                                msInBeat += beatLengthMs;
                                beatIndex = beatIndex & 3;
                                switch (beatIndex) {
                                    case 1:
                                        centeredHeight *= .25;
                                        break;
                                    case 2:
                                        centeredHeight *= .5;
                                        break;
                                    case 3:
                                        centeredHeight *= .25;
                                        break;
                                }
                                beatIndex += 3;
                                if (isInverted) {
                                    resultCanvas.drawLine(pointsToDraw - i, height, pointsToDraw - i, height - centeredHeight, beatgridPainter);
                                } else {
                                    resultCanvas.drawLine(pointsToDraw - i, 0, pointsToDraw - i, centeredHeight, beatgridPainter);
                                }
                            }
                            if (isCancelled()) {
                                return null;
                            }
                            msInBeat -= 5;
                        }
                        if (isInverted) {
                            enveloppePath.lineTo(0, 0);
                            peakPath.lineTo(0, 0);
                        } else {
                            enveloppePath.lineTo(0, height);
                            peakPath.lineTo(0, height);
                        }
                        //draw on resultCanvas the paths (color are set on the paint...)
                        resultCanvas.drawPath(enveloppePath, enveloppePainter);
                        resultCanvas.drawPath(peakPath, peakPainter);
                    }

                    if (isCancelled()) {
                        return null;
                    }
                    // Same range as the one set in the constructor, so the finished drawable
                    // replaces its builder without moving.
                    WaveFormDrawable wfd = new WaveFormDrawable(getResources(), result);
                    if (isPreviousImage) {
                        wfd.setStartTime(timeInMs - pointsToDraw * 5.0);
                        wfd.setEndTime(timeInMs);
                    } else {
                        wfd.setStartTime(timeInMs);
                        wfd.setEndTime(timeInMs + pointsToDraw * 5.0);
                    }
                    return wfd;
                }
            }
            return null;
        }

        @Override
        protected WaveFormDrawable doInBackground(Void... params) {
            // Holding imageLock for the whole render keeps the point arrays and painters from
            // changing mid-draw; main-thread calls that take the lock wait until the bitmap is
            // done.
            synchronized (imageLock) {
                return drawPathForTime();
            }
        }

        public double getEndTime() {
            return endTimeMs;
        }

        public double getStartTime() {
            return startTimeMs;
        }

        /**
         * Half-open, so the next image's start time belongs only to the next image.
         */
        public boolean hasTime(double currentTime) {
            return currentTime >= startTimeMs && currentTime < endTimeMs;
        }

        @Override
        protected void onPostExecute(WaveFormDrawable waveFormDrawable) {
            super.onPostExecute(waveFormDrawable);
            // Runs on the main thread; a null result (cancelled or nothing to draw) leaves the
            // slot unchanged.
            if (waveFormDrawable == null) {
                return;
            }
            synchronized (imageLock) {
                waveformImages[imageIndex] = waveFormDrawable;
                asyncImagesBuilder[imageIndex] = null;
                // Aligns the bitmap with the latest position, which may have moved while it was
                // rendering.
                waveFormDrawable.setCurrentPosition((int) Math.floor((currentPositionMs - waveFormDrawable.getStartTime()) * 0.2));
            }
            invalidate();
        }
    }

    /**
     * Bitmap of one slot plus its time range and currentPosition, the bitmap column that belongs
     * under the cursor.
     */
    private class WaveFormDrawable extends BitmapDrawable {
        int currentPosition;
        double startTime, endTime;

        public WaveFormDrawable(Resources res, Bitmap bitmap) {
            super(res, bitmap);
            startTime = 0.0;
            endTime = 0.0;
            currentPosition = -1;
        }

        public void draw(Canvas canvas, int centerPosition) {
            Bitmap bitmap = getBitmap();
            // E.g. centre 200 and currentPosition 100 draw the bitmap from x 100, so column 100
            // lands at the cursor; negative positions push it right of the cursor.
            float xOffset = centerPosition - currentPosition;
            Paint paint = getPaint();
            canvas.drawBitmap(bitmap, xOffset, 0, paint);
        }

        public double getEndTime() {
            return endTime;
        }

        public double getStartTime() {
            return startTime;
        }

        public boolean hasTime(double t) {
            return t >= startTime && t < endTime;
        }

        public void setCurrentPosition(int currentPosition) {
            this.currentPosition = currentPosition;
        }

        public void setEndTime(double timeMs) {
            endTime = timeMs;
        }

        public void setStartTime(double timeMs) {
            startTime = timeMs;
        }
    }
}
