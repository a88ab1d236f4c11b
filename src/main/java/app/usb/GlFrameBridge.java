/*
 * The high-speed path's GL bridge. The camera draws into inputSurface, whose SurfaceTexture feeds an
 * external texture on the GL thread; only every frameInterval-th frame is drawn to the encoder's
 * input surface, with the camera frame's timestamp.
 */
package app.usb;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.concurrent.CountDownLatch;

public final class GlFrameBridge implements SurfaceTexture.OnFrameAvailableListener {
    /** A full-screen quad: x, y, then s, t for each corner. */
    private static final float[] QUAD = {-1, -1, 0, 0, 1, -1, 1, 0, -1, 1, 0, 1, 1, 1, 1, 1};

    public final Surface encoderSurface;
    public final int width;
    public final int height;
    public final int frameInterval;
    public HandlerThread glThread;
    public Handler glHandler;
    /** The surface the camera draws into, made by GlBridgeTask kind 0. */
    public Surface inputSurface;

    EGLDisplay eglDisplay = EGL14.EGL_NO_DISPLAY;
    EGLContext eglContext = EGL14.EGL_NO_CONTEXT;
    EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;
    SurfaceTexture surfaceTexture;
    int texture;
    int program;
    /** The uTransform uniform; the rest of the drawing state is set once by GlBridgeTask kind 0. */
    int transformLocation;
    final FloatBuffer quad = ByteBuffer.allocateDirect(QUAD.length * 4)
            .order(ByteOrder.nativeOrder()).asFloatBuffer().put(QUAD);
    private final float[] transform = new float[16];
    private long frameCount;

    public GlFrameBridge(Surface encoderSurface, int width, int height, int frameInterval) {
        this.encoderSurface = encoderSurface;
        this.width = width;
        this.height = height;
        this.frameInterval = frameInterval;
    }

    @Override
    public void onFrameAvailable(SurfaceTexture texture) {
        if (surfaceTexture == null) {
            return;
        }
        texture.updateTexImage();
        if (frameCount++ % frameInterval != 0) {
            return;
        }
        texture.getTransformMatrix(transform);
        GLES20.glUniformMatrix4fv(transformLocation, 1, false, transform, 0);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        EGLExt.eglPresentationTimeANDROID(eglDisplay, eglSurface, texture.getTimestamp());
        EGL14.eglSwapBuffers(eglDisplay, eglSurface);
    }

    /** Frees the texture, the surfaces and the EGL context on the GL thread, then ends the thread. */
    public void release() {
        if (glThread == null) {
            return;
        }
        CountDownLatch done = new CountDownLatch(1);
        if (glHandler.post(new GlBridgeTask(this, null, done, 1))) {
            try {
                done.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        glThread.quitSafely();
        glThread = null;
    }
}
