package com.pelmeria.natcam.rendering;

/**
 * Work that a GLRenderContext runs on its own thread, with its context current
 */
public interface RenderContextDelegate {

    void onStart ();

    void onRender ();

    void onStop ();
}
