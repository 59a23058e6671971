/*
 * Creates, uses and destroys an EGL display, context and window surface, all on the one thread
 * that start launches. run picks an 8-bit RGBA, ES 3, recordable config and creates a context that
 * shares objects with the given context. It makes the surface current, then calls the delegate's
 * onStart, one onRender per trigger, and onStop. stop only clears the flag, so the loop ends after
 * the pass in progress; outside a pass, the thread stays in await until the next trigger.
 * setPresentationTime and swapBuffers use this thread's surface, so they belong in the delegate's
 * callbacks.
 */
package com.pelmeria.natcam.rendering;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.view.Surface;

/**
 * GL context on a thread of its own, drawing into a surface. It shares objects with the given
 * context, so that context's textures can be read.
 */
public class GLRenderContext implements Runnable {

    /**
     * The EGL_ANDROID_recordable attribute, which EGL14 does not define. Asking for it selects a
     * config whose surfaces can feed a video encoder's input surface.
     */
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;
    private final EGLContext sharedContext;
    private final Surface surface;
    private final RenderTrigger trigger;
    private RenderContextDelegate delegate;
    /**
     * Written by the caller of start and stop, and read by the render thread.
     */
    private volatile boolean running;
    private EGLDisplay display;
    private EGLContext context;
    private EGLSurface eglSurface;

    public GLRenderContext (EGLContext shared, Surface surface, RenderTrigger trigger) {
        this.sharedContext = shared;
        this.surface = surface;
        this.trigger = trigger;
    }

    public void start (RenderContextDelegate delegate) {
        this.delegate = delegate;
        running = true;
        new Thread(this, "NatCorder Render Context Thread").start();
    }

    /**
     * Called from onRender: the loop ends after the current pass
     */
    public void stop () {
        running = false;
    }

    public void setPresentationTime (long nanoseconds) {
        EGLExt.eglPresentationTimeANDROID(display, eglSurface, nanoseconds);
    }

    public void swapBuffers () {
        EGL14.eglSwapBuffers(display, eglSurface);
    }

    @Override
    public void run () {
        // Recordable ES 3 config
        display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        final int[] version = new int[2];
        // Stores the major version in version[0] and the minor version in version[1].
        EGL14.eglInitialize(display, version, 0, version, 1);
        final int[] configAttributes = {
            EGL14.EGL_RED_SIZE, 8,
            EGL14.EGL_GREEN_SIZE, 8,
            EGL14.EGL_BLUE_SIZE, 8,
            EGL14.EGL_ALPHA_SIZE, 8,
            EGL14.EGL_RENDERABLE_TYPE, EGLExt.EGL_OPENGL_ES3_BIT_KHR,
            EGL_RECORDABLE_ANDROID, 1,
            EGL14.EGL_NONE
        };
        final EGLConfig[] configs = new EGLConfig[1];
        final int[] configCount = new int[1];
        EGL14.eglChooseConfig(display, configAttributes, 0, configs, 0, 1, configCount, 0);
        final int[] contextAttributes = { EGL14.EGL_CONTEXT_CLIENT_VERSION, 3, EGL14.EGL_NONE };
        // Sharing with sharedContext lets this context sample the textures that context created.
        context = EGL14.eglCreateContext(display, configs[0], sharedContext, contextAttributes, 0);
        eglSurface = EGL14.eglCreateWindowSurface(display, configs[0], surface, new int[] { EGL14.EGL_NONE }, 0);
        EGL14.eglMakeCurrent(display, eglSurface, eglSurface, context);
        // Render
        delegate.onStart();
        try {
            while (running) {
                trigger.await();
                delegate.onRender();
            }
        } catch (InterruptedException ex) {
            // Restores the interrupt flag, then falls through so that onStop and the EGL teardown
            // still run.
            Thread.currentThread().interrupt();
        }
        // onStop runs while the context is still current, so the delegate can free its GL objects
        // here.
        delegate.onStop();
        // Release
        EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
        EGL14.eglDestroySurface(display, eglSurface);
        EGL14.eglDestroyContext(display, context);
        EGL14.eglReleaseThread();
    }
}
