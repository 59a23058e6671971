package com.pelmeria.natcam.rendering;

/**
 * Wakes a GLRenderContext's thread for one render pass. A trigger that comes before the thread
 * waits is kept for it.
 */
public class RenderTrigger {

    private boolean triggered;

    public synchronized void trigger () {
        triggered = true;
        notifyAll();
    }

    synchronized void await () throws InterruptedException {
        while (!triggered)
            wait();
        triggered = false;
    }
}
