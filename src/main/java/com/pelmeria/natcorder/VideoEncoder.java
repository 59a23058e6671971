/*
 * Encodes texture frames into H.264 through a MediaCodec input Surface drawn by a GL render
 * context. The constructor configures the codec and dispatches creation of a GLRenderContext,
 * whose onStart callback builds the blit encoder. encodeFrame queues frame ids with timestamps and
 * triggers a render. onRender then blits each queued frame to the surface with a rebased
 * presentation time and asks the base drain thread for output. Queuing ENCODER_EOS stops the
 * context, whose onStop releases GL and surface resources and interrupts the drain thread to
 * finish the stream.
 */
package com.pelmeria.natcorder;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import com.pelmeria.natcam.rendering.GLBlitEncoder;
import com.pelmeria.natcam.rendering.GLRenderContext;
import com.pelmeria.natcam.rendering.RenderContextDelegate;
import com.pelmeria.natcam.rendering.RenderDispatch;
import com.pelmeria.natcam.rendering.RenderTrigger;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Video encoder
 */
public class VideoEncoder extends Encoder implements RenderContextDelegate, Runnable {

    private static final String MIME_TYPE = "video/avc";
    /**
     * Sentinel frame id that ends the stream when it reaches the front of the queue.
     */
    public static final int ENCODER_EOS = -1;
    private GLBlitEncoder blitEncoder;
    private GLRenderContext videoRenderer;
    private RenderTrigger frameTrigger;
    private Surface surface;
    private final NatCorderDelegate delegate;
    /**
     * Shared between the dispatched callback that adds frames and onRender, which takes them; both
     * sides hold frameFence.
     */
    private ArrayList<Frame> frameQueue = new ArrayList<>();
    private final Object frameFence = new Object();

    public VideoEncoder (NatCorderDelegate delegate, int width, int height, int framerate, int bitrate, int keyframeInterval) {
        // true because Surface input needs signalEndOfInputStream on the final drain.
        super(true);
        this.delegate = delegate;
        final MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, framerate);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, keyframeInterval);
        Log.d("Unity", "NatCorder: Preparing video encoder with format: " + format);
        // Create encoder
        try {
            encoder = MediaCodec.createEncoderByType(MIME_TYPE);
        } catch (IOException ex) {
            Log.e("Unity", "NatCorder Error: Failed to create video encoder with error: " + ex.getLocalizedMessage());
            return;
        }
        encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        // The input surface has to be created after configure and before start.
        surface = encoder.createInputSurface();
        bufferInfo = new MediaCodec.BufferInfo();
        // Start
        encoder.start();
        trackIndex = -1;
        RenderDispatch.Dispatch(new RenderDispatch.RenderDelegate() {
            @Override
            public void invoke() {
                frameTrigger = new RenderTrigger();
                videoRenderer = new GLRenderContext(RenderDispatch.getContext(), surface, frameTrigger);
                videoRenderer.start(VideoEncoder.this);
            }
        });
    }

    public void encodeFrame (final int frame, final long timestamp) {
        RenderDispatch.Dispatch(new RenderDispatch.RenderDelegate() {
            @Override
            public void invoke() {
                if (blitEncoder != null) blitEncoder.complete();
                synchronized (frameFence) {
                    frameQueue.add(new Frame(frame, timestamp));
                }
                // frameTrigger is null until the constructor's dispatched callback creates the
                // context; frames queued before then wait for a later trigger.
                if (frameTrigger != null) frameTrigger.trigger();
            }
        });
    }

    @Override
    public void onRender () {
        // Frames stay queued until the recorder is ready, for example until audio has delivered
        // its first samples when both encoders exist.
        if (!recorder.get().isReady()) return;
        while (true) {
            final Frame frame;
            synchronized (frameFence) {
                if (frameQueue.size() == 0) return;
                frame = frameQueue.get(0);
                frameQueue.remove(0);
                // The first frame taken fixes initialTimestamp, so frames stamped 5000 and 5033
                // get presentation times 0 and 33.
                initialTimestamp = initialTimestamp == -1 ? frame.timestamp : initialTimestamp;

            }
            // Frames queued after the sentinel are never encoded.
            if (frame.frame == ENCODER_EOS) {
                videoRenderer.stop();
                break;
            }
            blitEncoder.blit(frame.frame);
            videoRenderer.setPresentationTime(frame.timestamp - initialTimestamp);
            videoRenderer.swapBuffers();
            delegate.onEncode(frame.frame);
            // One drain request is made for each frame written to the surface.
            requestDrain(false);
        }
    }

    @Override
    public void onStart() {
        blitEncoder = GLBlitEncoder.blitEncoder();
    }

    @Override
    public void onStop() {
        blitEncoder.release();
        surface.release();
        // Interrupts the drain thread, which then signals the end of the input stream and drains
        // through to the end-of-stream packet.
        requestDrain(true);
    }

    private class Frame {
        final int frame;
        final long timestamp;

        public Frame (int frame, long timestamp) {
            this.frame = frame;
            this.timestamp = timestamp;
        }
    }
}
