/*
 * Shows the mix session's waveforms on an OpenGL ES 2.0 surface and sets them up again whenever
 * the session's mode changes. The inner renderer runs on the GL thread. onSurfaceCreated flags
 * that a fresh waveform GL session is needed. onSurfaceChanged records the size and calls
 * initWaveformGLContext, which creates that session if flagged, sizes it, pushes both players'
 * theme colours and then enables drawing. Mode changes are queued onto the same GL thread.
 * Visibility changes are ignored until the first surface exists, and after that the view hides
 * itself.
 */
package com.evlevan.crossdj.widgets;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;

import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.djmix.api.DjMixWaveforms;
import com.evlevan.crossdj.utils.ThemeUtils;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class OpenGLSessionTimelineView extends GLSurfaceView implements MixSession.ModeListener {



    private GLWaveformRenderer renderer;
    private boolean mFirstLayout = true;
    /**
     * Set whenever a GL context is new, so the next initialisation that gets past its early
     * returns creates a waveform GL session first; it is cleared only there.
     */
    private boolean createNewGLContext = false;
    /**
     * Read by the GL thread on every frame; it is set false on each surface change, so frames skip
     * the waveforms until they are set up for the new size.
     */
    private volatile boolean mShouldDraw = false;

    private Handler mMainThreadHandler;

    public OpenGLSessionTimelineView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Create an OpenGL ES 2.0 context
        setEGLContextClientVersion(2);

        // Bound to the looper of the thread that builds the view, which lets the GL thread post
        // work back to that thread.
        mMainThreadHandler = new Handler();
        // Set the Renderer for drawing on the GLSurfaceView
        renderer = new GLWaveformRenderer();
        setRenderer(renderer);

        createNewGLContext = true;
    }

    @Override
    public void modeHasChanged() {
        // queueEvent runs the initialisation on the GL thread, so the waveform calls happen with
        // the renderer's context current.
        queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.initWaveformGLContext();
            }
        });
    }

    @Override
    public void modeWillChange() {

    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        MixSession.registerModeListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        MixSession.unRegisterModeListener(this);
    }

    public class GLWaveformRenderer implements Renderer {
        private int mWidth = -1;
        private int mHeight = -1;

        private void initWaveformGLContext() {
            // A non-positive width means no surface size is pending: either none has been reported
            // yet or it was already used up below, so nothing is initialised.
            if (mWidth <= 0) {
                return;
            }
            final MixSession mixSession = MixSession.getDjMixInstance();
            if (mixSession == null || mixSession.waveforms() == null) {
                return;
            }
            if (createNewGLContext) {
                createNewGLContext = false;
                mixSession.waveforms().createGlSession();
            }
            mixSession.waveforms().init(mWidth, mHeight);

            int aColor = ThemeUtils.getPlayerColor(0);
            int bColor = ThemeUtils.getPlayerColor(1);

            int transparentAWave = ThemeUtils.getBrighterPlayerColor(0, 0.35f);
            int backgroundAWave = ThemeUtils.getBrighterPlayerColor(0, 1.0f);

            int transparentBWave = ThemeUtils.getBrighterPlayerColor(1, 0.35f);
            int backgroundBWave = ThemeUtils.getBrighterPlayerColor(1, 1.0f);


            // Each colour int is split into red, green and blue bytes by shifting 16, 8 and 0 bits
            // and keeping the low byte, and alpha is dropped. For 0xFF336699 this passes 0x33,
            // 0x66 and 0x99, the last as the signed byte -103.
            mixSession.waveforms().setColours(0,
                    (byte) (aColor >> 16),
                    (byte) (aColor >> 8),
                    (byte) (aColor),

                    (byte) (transparentAWave >> 16),
                    (byte) (transparentAWave >> 8),
                    (byte) (transparentAWave),

                    (byte) (backgroundAWave >> 16),
                    (byte) (backgroundAWave >> 8),
                    (byte) (backgroundAWave)
            );


            mixSession.waveforms().setColours(1,
                    (byte) (bColor >> 16),
                    (byte) (bColor >> 8),
                    (byte) (bColor),

                    (byte) (transparentBWave >> 16),
                    (byte) (transparentBWave >> 8),
                    (byte) (transparentBWave),

                    (byte) (backgroundBWave >> 16),
                    (byte) (backgroundBWave >> 8),
                    (byte) (backgroundBWave)
            );
            //reset value
            mWidth = -1;
            //we can draw
            mShouldDraw = true;
        }

        @Override
        public void onDrawFrame(GL10 glUnused) {
            // Set the background clear colour
            GLES20.glClearColor(0.121f, 0.121f, 0.137f, 1.0f);
            final MixSession mixSession = MixSession.getDjMixInstance();
            // Drawing needs both a live session and a finished initialisation; otherwise the frame
            // only sets the clear colour.
            if (mixSession != null && mShouldDraw) {
                final DjMixWaveforms waveforms = mixSession.waveforms();
                if (waveforms != null) {
                    waveforms.draw();
                } else {
                    Log.i("Test", "wave null");
                }
            }
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            mWidth = width;
            mHeight = height;
            //can't draw until the waveform context is initialised
            mShouldDraw = false;
            initWaveformGLContext();
        }

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            //a new GL context: its waveform GL session is made again
            createNewGLContext = true;
            if (mFirstLayout) {
                mFirstLayout = false;
                //hide the view on the main thread once the first surface exists
                mMainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // This call reaches the superclass because mFirstLayout was cleared before
                        // the post.
                        setVisibility(GONE);
                    }
                });
            }
        }
    }

    @Override
    public void setVisibility(int visibility) {
        //ignore visibility changes until the first surface has been created
        if (mFirstLayout) {
            return;
        }
        super.setVisibility(visibility);
    }
}
