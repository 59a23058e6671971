package com.pelmeria.natcam.rendering;

import android.opengl.EGL14;
import android.opengl.EGLContext;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Runs work on the engine's render thread, where the engine's GL context is current
 */
public final class RenderDispatch {

    public interface RenderDelegate {
        void invoke ();
    }

    private static final ConcurrentLinkedQueue<RenderDelegate> queue = new ConcurrentLinkedQueue<>();
    private static volatile EGLContext context;

    /**
     * Queues work for the next render event
     */
    public static void Dispatch (RenderDelegate delegate) {
        queue.add(delegate);
    }

    /**
     * The engine's context, as seen at the last render event
     */
    public static EGLContext getContext () {
        return context;
    }

    /**
     * Called by the engine on its render thread every frame. Runs the queued work in the order it
     * came.
     */
    public static void onRenderEvent () {
        context = EGL14.eglGetCurrentContext();
        RenderDelegate delegate;
        while ((delegate = queue.poll()) != null)
            delegate.invoke();
    }
}
