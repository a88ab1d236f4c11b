/*
 * Work of the GL bridge that must run on its GL thread. Kind 0 sets the bridge up: an EGL context
 * on the encoder's input surface, and an external texture whose SurfaceTexture of width x height
 * backs inputSurface. Any RuntimeException is stored in setupError[0], and the latch always counts
 * down. Kind 1 frees all of it.
 */
package app.usb;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.view.Surface;

import java.util.concurrent.CountDownLatch;

/**
 * Runs on the bridge's GL thread, posted there by startStreaming() for kind 0 and by
 * GlFrameBridge.release() for any other kind, so the EGL context made current in setUp() stays
 * current for onFrameAvailable(), which the same handler calls.
 */
public final class GlBridgeTask implements Runnable {
    /**
     * EGL14 has no constant for EGL_RECORDABLE_ANDROID, so it is declared here; it asks for a
     * config whose window surfaces a video encoder can take frames from.
     */
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;
    /**
     * Passes each corner through unchanged and maps its texture coordinate by uTransform, which
     * onFrameAvailable() sets from the SurfaceTexture's matrix for every drawn frame.
     */
    private static final String VERTEX_SHADER = "uniform mat4 uTransform;\n"
            + "attribute vec4 aPosition;\n"
            + "attribute vec4 aCoordinate;\n"
            + "varying vec2 vCoordinate;\n"
            + "void main() {\n"
            + "  gl_Position = aPosition;\n"
            + "  vCoordinate = (uTransform * aCoordinate).xy;\n"
            + "}\n";
    /**
     * A samplerExternalOES needs the extension line, and sTexture is never set, so it keeps the
     * default 0 and reads texture unit 0, the unit bound in setUp().
     */
    private static final String FRAGMENT_SHADER = "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\n"
            + "varying vec2 vCoordinate;\n"
            + "uniform samplerExternalOES sTexture;\n"
            + "void main() {\n"
            + "  gl_FragColor = texture2D(sTexture, vCoordinate);\n"
            + "}\n";

    public final GlFrameBridge bridge;
    /**
     * Only setup passes an array; release() passes null, so teardown failures are dropped.
     */
    public final RuntimeException[] setupError;
    public final CountDownLatch latch;
    public final int kind;

    public GlBridgeTask(GlFrameBridge bridge, RuntimeException[] setupError, CountDownLatch latch, int kind) {
        this.bridge = bridge;
        this.setupError = setupError;
        this.latch = latch;
        this.kind = kind;
    }

    @Override
    public void run() {
        try {
            switch (kind) {
                case 0:
                    setUp();
                    break;
                default:
                    tearDown();
                    break;
            }
        } catch (RuntimeException e) {
            // Only a RuntimeException is stored, so the waiter in startStreaming() rethrows it
            // after releasing the bridge.
            if (setupError != null) {
                setupError[0] = e;
            }
        } finally {
            // Counted down in finally so a waiter blocked on await() with no timeout always wakes,
            // even when an error escapes the catch.
            latch.countDown();
        }
    }

    private void setUp() {
        bridge.eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        // eglInitialize writes the major and minor version into version[0] and version[1].
        if (bridge.eglDisplay == EGL14.EGL_NO_DISPLAY
                || !EGL14.eglInitialize(bridge.eglDisplay, version, 0, version, 1)) {
            throw new IllegalStateException("EGL could not be initialized for the GL bridge.");
        }
        int[] attributes = {
                EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL_RECORDABLE_ANDROID, 1,
                EGL14.EGL_NONE};
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        // Asks for one config; a true result with count 0 still means nothing matched.
        if (!EGL14.eglChooseConfig(bridge.eglDisplay, attributes, 0, configs, 0, 1, count, 0) || count[0] == 0) {
            throw new IllegalStateException("No recordable EGL config for the GL bridge.");
        }
        bridge.eglContext = EGL14.eglCreateContext(bridge.eglDisplay, configs[0], EGL14.EGL_NO_CONTEXT,
                new int[] {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
        // The window surface wraps the encoder's input surface, so each eglSwapBuffers hands a
        // frame to the encoder.
        bridge.eglSurface = EGL14.eglCreateWindowSurface(bridge.eglDisplay, configs[0], bridge.encoderSurface,
                new int[] {EGL14.EGL_NONE}, 0);
        // A failure here leaves the fields set, so tearDown() later frees whatever was made.
        if (bridge.eglContext == EGL14.EGL_NO_CONTEXT || bridge.eglSurface == EGL14.EGL_NO_SURFACE
                || !EGL14.eglMakeCurrent(bridge.eglDisplay, bridge.eglSurface, bridge.eglSurface, bridge.eglContext)) {
            throw new IllegalStateException("The GL bridge could not draw to the encoder surface.");
        }
        bridge.program = GLES20.glCreateProgram();
        GLES20.glAttachShader(bridge.program, compile(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(bridge.program, compile(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(bridge.program);
        int[] linked = new int[1];
        GLES20.glGetProgramiv(bridge.program, GLES20.GL_LINK_STATUS, linked, 0);
        if (linked[0] == 0) {
            throw new IllegalStateException("The GL bridge's shaders did not link.");
        }
        // The program, the quad and the viewport never change, so they are set here once.
        GLES20.glUseProgram(bridge.program);
        bridge.transformLocation = GLES20.glGetUniformLocation(bridge.program, "uTransform");
        int position = GLES20.glGetAttribLocation(bridge.program, "aPosition");
        int coordinate = GLES20.glGetAttribLocation(bridge.program, "aCoordinate");
        bridge.quad.position(0);
        // The stride is 16 bytes, 4 floats per corner; position(0) makes this attribute read x, y.
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 16, bridge.quad);
        GLES20.glEnableVertexAttribArray(position);
        // position(2) starts the pointer at the third float, so this attribute reads s, t from
        // each corner.
        bridge.quad.position(2);
        GLES20.glVertexAttribPointer(coordinate, 2, GLES20.GL_FLOAT, false, 16, bridge.quad);
        GLES20.glEnableVertexAttribArray(coordinate);
        // The viewport matches the encoder's size, so the quad fills the whole encoded frame.
        GLES20.glViewport(0, 0, bridge.width, bridge.height);
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        bridge.texture = textures[0];
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, bridge.texture);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        SurfaceTexture surfaceTexture = new SurfaceTexture(bridge.texture);
        // Makes the camera produce width x height buffers into the texture.
        surfaceTexture.setDefaultBufferSize(bridge.width, bridge.height);
        // Frame callbacks arrive on the GL handler, where this context is current.
        surfaceTexture.setOnFrameAvailableListener(bridge, bridge.glHandler);
        bridge.surfaceTexture = surfaceTexture;
        // Set last; startStreaming() reads inputSurface only after the latch, as the camera's
        // target.
        bridge.inputSurface = new Surface(surfaceTexture);
    }

    private static int compile(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        if (compiled[0] == 0) {
            // The error names no shader and carries no info log.
            throw new IllegalStateException("A GL bridge shader did not compile.");
        }
        return shader;
    }

    /**
     * Each step checks its own field, so it copes with a setup that stopped partway.
     */
    private void tearDown() {
        // The camera's surface and the SurfaceTexture go first, so no new frame arrives while the
        // GL objects are deleted.
        if (bridge.inputSurface != null) {
            bridge.inputSurface.release();
            bridge.inputSurface = null;
        }
        if (bridge.surfaceTexture != null) {
            bridge.surfaceTexture.release();
            bridge.surfaceTexture = null;
        }
        // The texture and the program are deleted while the context is still current; the EGL
        // objects follow.
        if (bridge.texture != 0) {
            GLES20.glDeleteTextures(1, new int[] {bridge.texture}, 0);
        }
        if (bridge.program != 0) {
            GLES20.glDeleteProgram(bridge.program);
        }
        // Skipped when setUp() never got a display; resetting it makes a second teardown skip the
        // EGL calls.
        if (bridge.eglDisplay != EGL14.EGL_NO_DISPLAY) {
            EGL14.eglMakeCurrent(bridge.eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroySurface(bridge.eglDisplay, bridge.eglSurface);
            EGL14.eglDestroyContext(bridge.eglDisplay, bridge.eglContext);
            EGL14.eglTerminate(bridge.eglDisplay);
            bridge.eglDisplay = EGL14.EGL_NO_DISPLAY;
        }
    }
}
