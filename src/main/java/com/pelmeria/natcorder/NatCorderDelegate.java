package com.pelmeria.natcorder;

/**
 * Callbacks to the engine, which hands in its own implementation
 */
public interface NatCorderDelegate {

    /**
     * A frame was drawn into the encoder, with that frame's texture id
     */
    void onEncode (int frame);

    /**
     * The recording is finished, with the absolute path of the file
     */
    void onVideo (String path);
}
