/*
 * Tests deck widgets by rendering them off-screen and reading pixels. It checks the cross slider's
 * round trip between touch and engine, where the peak strip paints its peaks, and how
 * VolumesListenerFactory routes VU levels to its meters. layout() gives each view an exact size
 * before draw() paints it into an ARGB_8888 bitmap.
 */
package com.evlevan.crossdj.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import com.evlevan.common.widgets.PeakView;
import com.evlevan.crossdj.VolumesListenerFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/**
 * NATIVE graphics mode makes Canvas draw real pixels, which the getPixel checks need.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeckWidgetsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static void layout(View view, int w, int h) {
        // EXACTLY specs force the given size, so getWidth and getHeight are set before any
        // drawing.
        view.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, w, h);
    }

    private static Bitmap draw(View view) {
        // The bitmap takes the view's size, so the view must be laid out first; createBitmap
        // rejects a width or height of 0.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    // A slider move goes to the engine as 0..1; the engine's answer (off the UI thread) moves the
    // slider without being sent back.
    @Test
    public void crossSliderReportsTouchAndTakesEngineValue() throws Exception {
        CrossSlider slider = new CrossSlider(context);
        layout(slider, 400, 60);
        final List<Double> sent = new ArrayList<>();
        slider.setOnCrossSliderChangeListener((s, progress) -> sent.add(progress));

        // The touch point sits at 75% of the usable track between the thumb offsets. For example,
        // with an offset of 20 it is 20 + 0.75 × (400 - 40) = 290.
        float x = slider.getThumbOffset() + 0.75f * (400 - 2 * slider.getThumbOffset());
        long t = SystemClock.uptimeMillis();
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 30, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, 30, 0));
        // A down and up pair reports exactly one change, 0.75, within a tolerance of 0.01.
        assertEquals(1, sent.size());
        assertEquals(0.75, sent.get(0), 0.01);

        // The engine's value arrives on a non-UI thread; join waits for that thread, then idling
        // the main looper runs whatever update it posted.
        Thread engine = new Thread(() -> slider.progressListener(0.25));
        engine.start();
        engine.join();
        ShadowLooper.idleMainLooper();
        // Progress is read on a 0..1000 scale, so 0.25 shows as 250.
        assertEquals(250, slider.getProgress());
        // The list still holds one entry, so a value that came from the engine is not reported
        // back to the listener.
        assertEquals(1, sent.size());
    }

    // The peak strip draws the track's peaks where they fall, and nothing where it is silent.
    @Test
    public void peakViewShowsItsPeaks() {
        PeakView peakView = new PeakView(context);
        peakView.setPeakColor(0xFFFF0000);
        layout(peakView, 100, 20);
        // Only the first 100 of 200 bytes hold peaks, so the left part of the 100 px strip is
        // painted and the right part is left empty.
        byte[] peaks = new byte[200];
        for (int i = 0; i < 100; i++) peaks[i] = (byte) 0xFF;
        peakView.preLoadPeakPoints(peaks, true);
        Bitmap bitmap = draw(peakView);
        assertEquals(0xFFFF0000, bitmap.getPixel(10, 10));
        // A pixel value of 0 means transparent, so nothing was drawn at x = 90.
        assertEquals(0, bitmap.getPixel(90, 10));
    }

    // The engine's VU levels reach the meter they belong to: pairs of master, deck A, deck B.
    @Test
    public void vuLevelsReachTheirMeter() {
        VolumesListenerFactory factory = new VolumesListenerFactory();
        Vumeter master = new Vumeter(context);
        Vumeter deckB = new Vumeter(context);
        for (Vumeter meter : new Vumeter[]{master, deckB}) {
            meter.setVolumeColor(0xFFFFFFFF);
            layout(meter, 20, 100);
        }
        // Slot 0 is the master meter and slot 2 is deck B; deck A's meter is left unset.
        factory.setVumeter(0, master);
        factory.setVumeter(2, deckB);
        // The six values are pairs for master, deck A and deck B: master gets 0, 0 and deck B gets
        // 1, 1.
        factory.volumesListener(new float[]{0, 0, 0, 0, 1, 1}, 6);
        // Near the bottom of its 100 px height, deck B's meter is painted in its volume color,
        // while master's, at level 0, is not.
        assertEquals(0xFFFFFFFF, draw(deckB).getPixel(4, 95));
        assertNotEquals(0xFFFFFFFF, draw(master).getPixel(4, 95));
    }
}
