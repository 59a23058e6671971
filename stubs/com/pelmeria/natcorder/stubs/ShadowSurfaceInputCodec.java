/*
 * Stand-in for the device's video and audio codecs: a Robolectric shadow of MediaCodec that adds
 * the surface input Robolectric lacks, and the device's AAC encoder. Not a real encoder: the codec
 * copies its input to its output.
 */
package com.pelmeria.natcorder.stubs;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

@Implements(MediaCodec.class)
public class ShadowSurfaceInputCodec extends ShadowMediaCodec {

    private static final String AAC = "audio/mp4a-latm";
    @RealObject private MediaCodec codec;

    /**
     * Lists an AAC encoder whose buffers hold bufferSize bytes
     */
    public static void addAacEncoder (int bufferSize) {
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
            .setName("aac.encoder")
            .setIsEncoder(true)
            .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(MediaFormat.createAudioFormat(AAC, 44100, 2))
                .setIsEncoder(true)
                .build())
            .build());
        ShadowMediaCodec.addEncoder(AAC, new CodecConfig(bufferSize, bufferSize, (in, out) -> out.put(in)));
    }

    @Implementation
    protected Surface createInputSurface () {
        return new Surface(new SurfaceTexture(0));
    }

    /**
     * Frames drawn into the surface never reach this codec, so only the end of stream is queued
     */
    @Implementation
    protected void signalEndOfInputStream () {
        final boolean interrupted = Thread.interrupted();
        final int index = codec.dequeueInputBuffer(-1);
        codec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        if (interrupted) Thread.currentThread().interrupt();
    }

    /**
     * A real codec ignores the calling thread's interrupt
     */
    @Implementation
    @Override
    protected int native_dequeueOutputBuffer (MediaCodec.BufferInfo info, long timeoutUs) {
        final boolean interrupted = Thread.interrupted();
        try {
            return super.native_dequeueOutputBuffer(info, timeoutUs);
        } finally {
            if (interrupted) Thread.currentThread().interrupt();
        }
    }
}
