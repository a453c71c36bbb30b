/*
 * Runs an optional four-layer shader network over frames from a SurfaceTexture on a dedicated GPU
 * thread and shows the result on a window surface. Every GL and EGL call happens on the worker
 * Handler, so the state below is only touched there, apart from the volatile flags. The
 * constructor sets up EGL and the input texture, frame callbacks and configure() post draw(), and
 * draw() either runs decode, the layers and reconstruct, or falls back to a direct decode to the
 * window. close() stops drawing at once and tears down EGL after queued work.
 */
package app.prinero;

import android.content.res.Resources;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES11Ext;
import android.opengl.GLES30;
import android.os.Handler;
import android.os.HandlerThread;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

final class AnimeRenderer {
    private static final int EXTERNAL = GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
    private final HandlerThread thread = new HandlerThread("Kadr GPU");
    private final Handler worker;
    private final Resources resources;
    private final Listener listener;
    private EGLDisplay display = EGL14.EGL_NO_DISPLAY;
    private EGLContext context = EGL14.EGL_NO_CONTEXT;
    private EGLSurface window = EGL14.EGL_NO_SURFACE;
    private SurfaceTexture input;
    private final float[] matrix = new float[16];
    /**
     * Index 0 is the input stream texture; indexes 1 to 3 are offscreen targets, attached so that
     * framebuffers[i] renders into textures[i + 1].
     */
    private final int[] textures = new int[4];
    private final int[] framebuffers = new int[3];
    /**
     * Programs for the four layers, compiled lazily in allocate() on the first filtered draw.
     */
    private final int[] network = new int[4];
    private int output;
    private int decode;
    private int width;
    private int height;
    private int allocatedW;
    private int allocatedH;
    private boolean enabled;
    private int level;
    /**
     * Stays false until the first frame is latched, so draw() never samples an empty input
     * texture.
     */
    private boolean hasFrame;
    private boolean drawPending;
    /**
     * Set after any failure in the filtered path and never cleared, so later frames skip the
     * network rather than retrying it.
     */
    private boolean unsupported;
    private final int[] dimensions = new int[2];
    private volatile boolean closed;
    /**
     * Written on the worker thread and read from other threads through processed().
     */
    private volatile boolean renderedCNN;

    AnimeRenderer(Resources resources, SurfaceTexture surface, Listener listener) {
        this.resources = resources;
        this.listener = listener;
        thread.start();
        worker = new Handler(thread.getLooper());
        // GL calls below need the context that init() makes current on this thread, so init() must
        // come first; any failure during setup reports failed() instead of ready().
        worker.post(() -> {
            try {
                init(surface);
                decode = program(R.raw.decode);
                GLES30.glGenTextures(4, textures, 0);
                GLES30.glGenFramebuffers(3, framebuffers, 0);
                bind(EXTERNAL, textures[0], GLES30.GL_LINEAR);
                input = new SurfaceTexture(textures[0]);
                input.setOnFrameAvailableListener(frame -> {
                    // The callback runs on the worker thread because worker is passed below, so
                    // drawPending is only touched there; it merges a burst of frame callbacks into
                    // one posted draw.
                    if (closed || drawPending) {
                        return;
                    }
                    drawPending = true;
                    worker.post(() -> {
                        drawPending = false;
                        if (closed) {
                            return;
                        }
                        try {
                            // updateTexImage latches the newest frame, so frames skipped by the
                            // merge are dropped rather than queued.
                            frame.updateTexImage();
                            frame.getTransformMatrix(matrix);
                            hasFrame = true;
                            draw();
                        } catch (RuntimeException e) {
                            listener.failed();
                        }
                    });
                }, worker);
                listener.ready(input);
            } catch (Exception e) {
                listener.failed();
            }
        });
    }

    interface Listener {
        void ready(SurfaceTexture input);

        void unavailable();

        void failed();
    }

    boolean processed() {
        return renderedCNN;
    }

    void configure(int w, int h, boolean on, int strength) {
        // Values are applied on the worker thread and the last latched frame is redrawn at once,
        // so a change shows without waiting for a new frame.
        worker.post(() -> {
            width = w;
            height = h;
            enabled = on;
            level = strength;
            draw();
        });
    }

    void resize() {
        // Both draws reuse the last latched frame, since nothing here calls updateTexImage.
        worker.post(() -> {
            draw();
            draw();
        });
    }

    private static void require(boolean ok) {
        if (!ok) {
            throw new IllegalStateException("GPU");
        }
    }

    private void init(SurfaceTexture surface) {
        display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        // The EGL version numbers are written into throwaway arrays and ignored.
        require(EGL14.eglInitialize(display, new int[2], 0, new int[2], 0));
        EGLConfig[] config = new EGLConfig[1];
        require(EGL14.eglChooseConfig(display, new int[]{
                EGL14.EGL_RENDERABLE_TYPE, EGLExt.EGL_OPENGL_ES3_BIT_KHR,
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_WINDOW_BIT,
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_NONE
        }, 0, config, 0, 1, new int[1], 0) && config[0] != null);
        // The context asks for client version 3 to match the ES3 renderable type requested in the
        // config.
        context = EGL14.eglCreateContext(display, config[0], EGL14.EGL_NO_CONTEXT, new int[]{
                EGL14.EGL_CONTEXT_CLIENT_VERSION, 3, EGL14.EGL_NONE}, 0);
        window = EGL14.eglCreateWindowSurface(display, config[0], surface, new int[]{EGL14.EGL_NONE}, 0);
        require(EGL14.eglMakeCurrent(display, window, window, context));
    }

    private int shader(int type, int resId) throws IOException {
        StringBuilder source = new StringBuilder();
        // Each line gets its newline back, so directives and line comments in the shader source
        // keep their own lines.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(resources.openRawResource(resId), "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                source.append(line).append('\n');
            }
        }
        int id = GLES30.glCreateShader(type);
        GLES30.glShaderSource(id, source.toString());
        GLES30.glCompileShader(id);
        int[] ok = new int[1];
        GLES30.glGetShaderiv(id, GLES30.GL_COMPILE_STATUS, ok, 0);
        if (ok[0] == 0) {
            // A compile failure carries the driver's info log; draw() catches it like any other
            // Exception.
            throw new IOException(GLES30.glGetShaderInfoLog(id));
        }
        return id;
    }

    private int program(int fragment) throws IOException {
        int id = GLES30.glCreateProgram();
        for (int shader : new int[]{shader(GLES30.GL_VERTEX_SHADER, R.raw.quad), shader(GLES30.GL_FRAGMENT_SHADER, fragment)}) {
            GLES30.glAttachShader(id, shader);
            // Deleting right after attaching leaves the shader alive while the program uses it, so
            // only the program id needs tracking.
            GLES30.glDeleteShader(shader);
        }
        GLES30.glLinkProgram(id);
        int[] ok = new int[1];
        GLES30.glGetProgramiv(id, GLES30.GL_LINK_STATUS, ok, 0);
        require(ok[0] != 0);
        return id;
    }

    private static void bind(int target, int texture, int filter) {
        GLES30.glBindTexture(target, texture);
        GLES30.glTexParameteri(target, GLES30.GL_TEXTURE_MIN_FILTER, filter);
        GLES30.glTexParameteri(target, GLES30.GL_TEXTURE_MAG_FILTER, filter);
        GLES30.glTexParameteri(target, GLES30.GL_TEXTURE_WRAP_S, GLES30.GL_CLAMP_TO_EDGE);
        GLES30.glTexParameteri(target, GLES30.GL_TEXTURE_WRAP_T, GLES30.GL_CLAMP_TO_EDGE);
    }

    private void allocate() throws IOException {
        // Programs are built once; the size check below still runs on every call, so only a change
        // of width or height reallocates textures.
        if (output == 0) {
            int[] layers = {R.raw.cnn0, R.raw.cnn1, R.raw.cnn2, R.raw.cnn3};
            for (int i = 0; i < layers.length; i++) {
                network[i] = program(layers[i]);
            }
            output = program(R.raw.reconstruct);
        }
        if (width == allocatedW && height == allocatedH) {
            return;
        }
        GLES30.glActiveTexture(GLES30.GL_TEXTURE0);
        // Framebuffer 0 holds the decoded RGBA8 frame; 1 and 2 hold half-float layer outputs.
        for (int i = 0; i < 3; i++) {
            int texture = textures[i + 1];
            // Texture 1 gets linear filtering and the half-float targets nearest, so layer outputs
            // are read per texel.
            bind(GLES30.GL_TEXTURE_2D, texture, i == 0 ? GLES30.GL_LINEAR : GLES30.GL_NEAREST);
            GLES30.glTexImage2D(GLES30.GL_TEXTURE_2D, 0, i == 0 ? GLES30.GL_RGBA8 : GLES30.GL_RGBA16F,
                    width, height, 0, GLES30.GL_RGBA, i == 0 ? GLES30.GL_UNSIGNED_BYTE : GLES30.GL_HALF_FLOAT, null);
            GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, framebuffers[i]);
            GLES30.glFramebufferTexture2D(GLES30.GL_FRAMEBUFFER, GLES30.GL_COLOR_ATTACHMENT0,
                    GLES30.GL_TEXTURE_2D, texture, 0);
            require(GLES30.glCheckFramebufferStatus(GLES30.GL_FRAMEBUFFER) == GLES30.GL_FRAMEBUFFER_COMPLETE);
        }
        allocatedW = width;
        allocatedH = height;
    }

    private void screen() {
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, 0);
        // The window size is queried on every call, so the viewport follows surface resizes
        // without any other bookkeeping.
        EGL14.eglQuerySurface(display, window, EGL14.EGL_WIDTH, dimensions, 0);
        EGL14.eglQuerySurface(display, window, EGL14.EGL_HEIGHT, dimensions, 1);
        GLES30.glViewport(0, 0, dimensions[0], dimensions[1]);
    }

    private void decode(boolean toWindow) {
        GLES30.glUseProgram(decode);
        GLES30.glActiveTexture(GLES30.GL_TEXTURE0);
        GLES30.glBindTexture(EXTERNAL, textures[0]);
        GLES30.glUniformMatrix4fv(GLES30.glGetUniformLocation(decode, "transform"), 1, false, matrix, 0);
        // The screen flag is 1 when decoding straight to the window and 0 when filling the
        // offscreen texture.
        GLES30.glUniform1i(GLES30.glGetUniformLocation(decode, "screen"), toWindow ? 1 : 0);
        GLES30.glDrawArrays(GLES30.GL_TRIANGLES, 0, 3);
    }

    private void draw() {
        if (closed || !hasFrame) {
            return;
        }
        // width and height start at 0, so the network stays off until configure() supplies a
        // positive size.
        boolean cnn = enabled && !unsupported && width > 0 && height > 0;
        try {
            if (cnn) {
                allocate();
                GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, framebuffers[0]);
                GLES30.glViewport(0, 0, width, height);
                decode(false);
                // Ping-pong the layers between framebuffers 1 and 2.
                int source = 1;
                for (int i = 0; i < network.length; i++) {
                    // Targets alternate 1, 2, 1, 2 and each output becomes the next input: source
                    // goes 1, 2, 3, 2, 3, ending at 3, so reconstruct reads textures[3] as the
                    // residual.
                    int target = i % 2 + 1;
                    GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, framebuffers[target]);
                    GLES30.glUseProgram(network[i]);
                    GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, textures[source]);
                    // stepUV is one texel in texture coordinates, for example 1/1280 = 0.00078125
                    // for a width of 1280.
                    GLES30.glUniform2f(GLES30.glGetUniformLocation(network[i], "stepUV"), 1f / width, 1f / height);
                    GLES30.glDrawArrays(GLES30.GL_TRIANGLES, 0, 3);
                    source = target + 1;
                }
                screen();
                GLES30.glUseProgram(output);
                // Unit 0 keeps the decoded frame in textures[1], and unit 1 gets the last layer
                // output, passed to the residual uniform.
                GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, textures[1]);
                GLES30.glActiveTexture(GLES30.GL_TEXTURE1);
                GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, textures[source]);
                GLES30.glUniform1i(GLES30.glGetUniformLocation(output, "residual"), 1);
                GLES30.glUniform1f(GLES30.glGetUniformLocation(output, "gain"),
                        level == 0 ? 0.65f : level == 1 ? 1f : 1.2f);
                GLES30.glDrawArrays(GLES30.GL_TRIANGLES, 0, 3);
                GLES30.glActiveTexture(GLES30.GL_TEXTURE0);
                // Checking glGetError turns a silent GL failure into the fallback path below.
                require(GLES30.glGetError() == GLES30.GL_NO_ERROR);
            }
        } catch (Exception e) {
            // After a failure the frame is still shown unfiltered in this same call, and
            // unavailable() fires only once because the network is never tried again.
            unsupported = true;
            cnn = false;
            listener.unavailable();
        }
        if (!cnn) {
            screen();
            decode(true);
        }
        boolean ok = EGL14.eglSwapBuffers(display, window);
        // Reports filtered output only when the network ran and the swap succeeded.
        renderedCNN = ok && cnn;
        if (!ok && !closed) {
            listener.failed();
        }
    }

    void close(Runnable done) {
        // Set right away on the caller's thread so draws already queued return early; the teardown
        // is posted behind them on the worker thread where the context is current.
        closed = true;
        worker.post(() -> {
            if (input != null) {
                input.release();
            }
            if (display != EGL14.EGL_NO_DISPLAY) {
                EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
                if (window != EGL14.EGL_NO_SURFACE) {
                    EGL14.eglDestroySurface(display, window);
                }
                if (context != EGL14.EGL_NO_CONTEXT) {
                    EGL14.eglDestroyContext(display, context);
                }
                EGL14.eglReleaseThread();
                EGL14.eglTerminate(display);
            }
            // done runs on the worker thread after EGL is released and before the looper quits.
            done.run();
            thread.quitSafely();
        });
    }
}
