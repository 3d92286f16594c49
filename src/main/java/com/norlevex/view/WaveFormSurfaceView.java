/*
 * Draws a scrolling waveform, such as an ECG trace, with OpenGL, rendering only on request.
 * initializeRender installs the renderer, and initializeSampleDrawing must then allocate the
 * buffers. appendSample and appendSamples push raw values through a moving-average filter into
 * verticallyNormalizedSamples, then call requestRender. On the GL thread, onDrawFrame rescales
 * those values into displaySamples and draws them as a line strip. Producers and the render thread
 * share all buffers under a lock on samples.
 */
package com.norlevex.view;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLES30;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.norlevex.utils.CircularFloatArrayBuffer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class WaveFormSurfaceView extends GLSurfaceView {

    static final String LOG_TAG = "WaveFormView";
    /**
     * Threshold on the normalised gap between a sample and its local smoothed average; gaps below
     * it are blended toward that average.
     */
    static final float MA_DIFF_CAP = 0.33f;

    protected int renderCount = 0;
    protected float xScale;
    protected float yScale;
    protected int filterWidth;
    protected int halfFilterWidth;
    protected int smoothWidth;
    protected int bufferSize;
    protected float[] clearColor;
    protected float[] lineColor;
    protected float lineWidth;
    protected long startTime;
    protected long lastSampleTime;
    protected boolean timeNormalized = false;
    /**
     * Raw input, filtered output and rescaled display values form a pipeline; samples also serves
     * as the lock shared by the producer methods and the GL thread.
     */
    protected CircularFloatArrayBuffer samples;
    protected CircularFloatArrayBuffer times;
    protected CircularFloatArrayBuffer verticallyNormalizedSamples;
    protected CircularFloatArrayBuffer displaySamples;
    protected float[] mVertices;
    protected WaveFormRender render;

    public WaveFormSurfaceView(Context context) {
        super(context);
        Log.d(LOG_TAG, "Create WaveFormSurfaceView");
    }

    public WaveFormSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Log.d(LOG_TAG, "Create WaveFormSurfaceView");
    }

    public void initializeRender(float[] clearColor) {
        this.clearColor = clearColor;
        // setRenderer may be called only once per GLSurfaceView, so later calls just reset
        // initialized. A new clear colour takes effect only when onSurfaceCreated runs again, the
        // only place glClearColor is set. The config chooser (8-bit RGBA, 16-bit depth, no
        // stencil) must precede setRenderer.
        if (render == null) {
            Log.d(LOG_TAG, "Initialize WaveFormSurfaceView");
            // Use a surface format with an Alpha channel:
            this.setEGLConfigChooser (8, 8, 8, 8, 16, 0);

            getHolder().setFormat(PixelFormat.RGBA_8888);

            // Set our renderer:
            render = new WaveFormRender();
            setRenderer(render);

            // Frames are drawn only when requestRender is called, which happens after each append
            // or clear.
            setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        } else {
            render.initialized = false;
        }
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // GLSurfaceView.onResume needs a renderer to be set, hence the null check.
        if(visibility == View.VISIBLE && render != null){
            onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(LOG_TAG, "onPause");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(LOG_TAG, "onResume");
    }

    /**
     * Must run before any append or clear, since those synchronize on samples and a null lock
     * throws NullPointerException; calling it again replaces all buffers, dropping earlier
     * samples.
     */
    public void initializeSampleDrawing(int bufferSize, float yRange, float lineWidth, float[] lineColor, int filterWidth) {
        Log.d(LOG_TAG, "ECG buffer size:" + bufferSize + ", filter width: " + filterWidth);

        this.bufferSize = bufferSize;
        // The x axis spans -1..1, a width of 2, so each sample gets 2 / bufferSize; bufferSize 500
        // gives 0.004.
        this.xScale = 2.0f / (float)bufferSize;
        this.yScale = yRange;
        this.lineWidth = lineWidth;
        this.lineColor = lineColor;
        this.filterWidth = filterWidth;
        // filterWidth 64 gives halfFilterWidth 32 and smoothWidth max(4, 8) = 8; filterWidth 16
        // gives 8 and max(4, 2) = 4.
        this.halfFilterWidth = filterWidth >> 1;
        this.smoothWidth = Math.max(4, filterWidth >> 3);
        this.startTime = 0;
        this.mVertices = new float[bufferSize * 2];

        // Raw history is one filter window larger than the display buffers.
        this.samples = new CircularFloatArrayBuffer(bufferSize + filterWidth);
        this.verticallyNormalizedSamples = new CircularFloatArrayBuffer(bufferSize);
        this.displaySamples = new CircularFloatArrayBuffer(bufferSize);
        // times exists only if timeNormalized is already true here; otherwise x positions come
        // from the sample index.
        if (this.timeNormalized) {
            this.times = new CircularFloatArrayBuffer(bufferSize);
        } else {
            this.times = null;
        }
    }

    public float[] getLineColor() {
        return lineColor;
    }

    public void setLineColor(float[] lineColor) {
        this.lineColor = lineColor;
    }


    public float[] getBackgroundColor() {
        return clearColor;
    }

    public void setBackgroundColor(float[] backgroundColor) {
        this.clearColor = backgroundColor;
    }

    public float getLineWidth() {
        return lineWidth;
    }

    public void setLineWidth(float lineWidth) {
        this.lineWidth = lineWidth;
    }

    class WaveFormRender implements Renderer {
        boolean initialized = false;

        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            Log.d(LOG_TAG, "onSurfaceCreated");

            GLES30.glEnable (GLES30.GL_BLEND);
            GLES30.glBlendFunc (GLES30.GL_SRC_ALPHA, GLES30.GL_ONE_MINUS_SRC_ALPHA);

            if (clearColor != null) {
                GLES30.glClearColor(clearColor[0],clearColor[1],clearColor[2],clearColor[3]);
            } else {
                GLES30.glClearColor(0.0f,0.0f,0.0f,0.0f);
            }
            gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        }

        public void onSurfaceChanged(GL10 gl, int width, int height) {
            Log.d(LOG_TAG, "onSurfaceChanged");

            GLES30.glViewport(0, 0, width, height);

            GLU.gluOrtho2D(gl, -1, 1, -1, 1);
        }

        public void onDrawFrame(GL10 gl) {
            // While initialized is false, each frame posts to the main thread a call removing the
            // view's background drawable, because View methods must run on the UI thread, not the
            // GL thread.
            if (!initialized) {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    public void run() {
                        WaveFormSurfaceView.this.setBackgroundResource(0);
                    }
                });
            }
            GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT | GLES30.GL_DEPTH_BUFFER_BIT);

            // samples is null until initializeSampleDrawing runs; the frame is then just cleared.
            if (samples == null) {
                return;
            }

            synchronized (samples) {
                if (verticallyNormalizedSamples.size() > filterWidth) {
                    // we lost some sampling points from moving average,
                    // so we need to recent it for display
                    normalizeSamplesForDisplay();

                    gl.glMatrixMode(GL10.GL_MODELVIEW);
                    gl.glLoadIdentity();


                    // Fill interleaved x/y vertices, newest sample first
                    int i = 0;
                    float timeRange = times != null ? times.size() * xScale : xScale;
                    // Without times, x = xScale * (size - n) - 1, so the newest value is leftmost:
                    // with xScale 0.004 and 499 values the newest is at -0.996 and the oldest at
                    // 0.996. With times, x grows with a sample's age relative to the newest, which
                    // sits at -1.
                    for (int n = displaySamples.size() - 1; n >= 0; n--) {
                        if (times != null) {
                            if (times.size() > 0) {
                                mVertices[i++] = timeRange * (times.get(times.size() - 1) - times.get(n)) / (times.get(times.size() - 1) - times.get(0)) - 1.0f;
                            } else {
                                mVertices[i++] = -1.0f;
                            }
                        } else {
                            mVertices[i++] = timeRange * (displaySamples.size() - n) - 1.0f;
                        }
                        mVertices[i++] = displaySamples.get(n);
                    }

                    gl.glColor4f(lineColor[0], lineColor[1], lineColor[2], lineColor[3]);

                    // Direct buffer in native byte order, 4 bytes per float and two floats per
                    // vertex, because GL reads it outside the Java heap.
                    ByteBuffer byteBuffer = ByteBuffer.allocateDirect(displaySamples.size() * 4 * 2);
                    byteBuffer.order(ByteOrder.nativeOrder());

                    FloatBuffer vertexBuffer = byteBuffer.asFloatBuffer();
                    vertexBuffer.put(mVertices, 0, displaySamples.size() * 2);
                    vertexBuffer.position(0);

                    GLES30.glLineWidth(lineWidth);
                    gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
                    gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertexBuffer);
                    gl.glDrawArrays(GL10.GL_LINE_STRIP, 0, displaySamples.size());
                    gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
                }
            }
        }
    }

    public void appendSample(double sample) {
        synchronized (samples) {
            samples.append((float)sample);
            // Filtering starts once more than filterWidth samples exist. It is centred
            // halfFilterWidth before the newest sample, so output lags by half the window.
            if (samples.size() > filterWidth) {
                // With filterWidth 64 and 100 raw samples this filters index 68 over the window
                // 36..99.
                filterRawSample(samples.size() - halfFilterWidth);
                if (times != null) {
                    if (times.size() == 0) {
                        times.append(0.0f);
                    } else {
                        // Each entry adds the milliseconds since the previous append, so times
                        // hold elapsed ms since the first filtered sample.
                        times.append(times.get(times.size() - 1) + System.currentTimeMillis() - lastSampleTime);
                    }
                }
            }
            lastSampleTime = System.currentTimeMillis();
        }
        requestRender();
    }

    public void appendSamples(double[] samples, int len) {
        synchronized (this.samples) {
            if (startTime == 0) {
                startTime = System.currentTimeMillis();
            }
            // spread the elapsed time evenly over the batch
            float t = (System.currentTimeMillis() - lastSampleTime) / (float)len;

            // For example, 100 ms since the previous batch and len 25 give 4 ms per sample.
            for (int i = 0; i < len; i ++) {
                this.samples.append((float) samples[i]);
                if (this.samples.size() > filterWidth) {
                    filterRawSample(this.samples.size() - halfFilterWidth);
                    if (times != null) {
                        if (times.size() == 0) {
                            times.append(0.0f);
                        } else {
                            times.append(times.get(times.size() - 1) + t);
                        }
                    }
                }
            }
            lastSampleTime = System.currentTimeMillis();
        }
        requestRender();
    }

    public void clearSamples() {
        // Same lock as the render thread, so a frame never sees partly cleared buffers.
        synchronized (this.samples) {
            samples.clear();
            verticallyNormalizedSamples.clear();
            displaySamples.clear();
            if (times != null) {
                times.clear();
            }
            startTime = 0;
        }
        requestRender();
    }

    /**
     * Filters raw index n over the window [n - halfFilterWidth, n + halfFilterWidth), clamped to
     * the buffer, and appends the result to verticallyNormalizedSamples.
     */
    protected float filterRawSample(int n) {
        int windowStart = n - halfFilterWidth;
        if (windowStart < 0) {
            windowStart = 0;
        }
        int windowEnd = n + halfFilterWidth;
        if (windowEnd > samples.size()) {
            windowEnd = samples.size();
        }

        // moving average filtering
        float v;
        float max;
        float min;
        float sum;
        float avg;
        float smAvg;
        float diff;

        int smCount;

        // The first window value seeds max, min and sum; the loop covers the rest, so each value
        // is summed once.
        v = samples.get(windowStart);
        max = v;
        min = v;
        sum = v;
        smAvg = 0;
        smCount = 0;
        for (int i = windowStart + 1; i < windowEnd; i ++) {
            v = samples.get(i);
            sum += v;

            if (max < v) {
                max = v;
            } else if (min > v) {
                min = v;
            }

            // Values within smoothWidth of n form a local average; windowStart itself is never
            // counted because the loop starts after it.
            if (Math.abs(n - i) < smoothWidth) {
                smAvg += v;
                smCount ++;
            }
        }
        avg = sum / (windowEnd - windowStart);

        // Subtracting the window mean removes the baseline, centring output around zero.
        float s = samples.get(n) - avg;

        // moving average slope filtering
        float diffNorm = max - min;
        // The floor avoids division by zero on a flat window.
        if (diffNorm < 0.0001f) {
            diffNorm = 0.0001f;
        }

        if (smCount > 0) {
            smAvg = smAvg / smCount - avg;
        } else {
            // With no neighbours counted smAvg is still 0, so this yields -avg.
            smAvg -= avg;
        }

        diff = Math.abs(smAvg - s) / diffNorm;

        // Blend strength falls linearly with the gap: diff 0 gives diffRatio 1 and replaces s with
        // smAvg, diff 0.165 moves s halfway, and diff of 0.33 or more leaves s unchanged, so small
        // jitter is smoothed while sharp peaks keep their height.
        if (diff < MA_DIFF_CAP) {
            float diffRatio = (MA_DIFF_CAP - diff) / MA_DIFF_CAP;
            s = (1 - diffRatio) * s + diffRatio * smAvg;
        }

        verticallyNormalizedSamples.append(s);

        return s;
    }

    /**
     * Rescales so the lowest filtered value maps to -1 and the highest to 2 * yScale - 1; yScale 1
     * fills -1..1, yScale 0.5 uses -1..0. Runs from onDrawFrame while holding the samples lock.
     */
    void normalizeSamplesForDisplay() {
        displaySamples.clear();

        float v = verticallyNormalizedSamples.get(0);
        float max = v;
        float min = v;
        int i;
        for (i = 0; i < verticallyNormalizedSamples.size(); i ++) {
            v = verticallyNormalizedSamples.get(i);
            if (max < v) {
                max = v;
            } else if (min > v) {
                min = v;
            }
        }
        float diff = max - min;
        if (Math.abs(diff) < 0.0001) {
            diff = 0.0001f;
        }

        float multiplier = 2*yScale / diff;
        // Starts at 1, so the oldest value sets the range but gets no vertex.
        for (i = 1; i < verticallyNormalizedSamples.size(); i ++) {
            v = verticallyNormalizedSamples.get(i);
            displaySamples.append(multiplier * (v - min) - 1);
        }
    }
}
