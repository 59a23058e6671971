/*
 * Turns arrays of float PCM samples into AAC-LC packets through a MediaCodec that is fed from byte
 * buffers. Each encodeSamples call converts the samples to 16-bit shorts in one reused direct
 * buffer. It rebases the timestamp against the first one seen, queues the buffer through the
 * shared encodeData path and wakes the base class drain thread. Passing null as the samples queues
 * an empty end-of-stream input and interrupts the drain thread, which then finishes the stream.
 * setRecorder must be called before the first encodeSamples call, because the recorder is
 * dereferenced there.
 */
package com.pelmeria.natcorder;

import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.util.Log;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Audio encoder
 */
public class AudioEncoder extends Encoder {

    private static final String MIME_TYPE       = "audio/mp4a-latm";
    private static final int BIT_RATE           = 64000;
    /**
     * Null sentinel: encodeSamples compares the array by reference against it to detect the end of
     * the stream.
     */
    public static final float[] ENCODER_EOS     = null;
    private ByteBuffer sampleBuffer;
    /**
     * The last rebased timestamp, kept so the end-of-stream input can be stamped just after it.
     */
    private long currentTimestamp;

    public AudioEncoder (int sampleRate, int frameSize, int channelCount) {
        // false because input comes from byte buffers, so the end of the stream is queued as an
        // input flag rather than signalled on a surface.
        super(false);
        // Get a codec
        MediaCodecInfo codecInfo = getAudioCodec(MIME_TYPE);
        if (codecInfo == null) {
            Log.e("Unity", "NatCorder Error: Audio encoder was unable to find an appropriate codec for " + MIME_TYPE);
            return;
        }
        // Create format
        final MediaFormat format = MediaFormat.createAudioFormat(MIME_TYPE, sampleRate, channelCount);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_CHANNEL_MASK, channelCount == 2 ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO);
        format.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
        format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, channelCount);
        Log.d("Unity", "NatCorder: Preparing audio encoder with format: " + format);
        // Create encoder
        try {
            encoder = MediaCodec.createEncoderByType(MIME_TYPE);
        } catch (IOException ex) {
            Log.e("Unity", "NatCorder Error: Failed to create audio encoder with error: " + ex.getLocalizedMessage());
            return;
        }
        encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        bufferInfo = new MediaCodec.BufferInfo();
        // Sized for one frame of interleaved 16-bit samples: a frameSize of 1024 with 2 channels
        // gives 4096 bytes, and a longer sample array makes putShort overflow the buffer.
        sampleBuffer = ByteBuffer.allocateDirect(frameSize * channelCount * 2).order(ByteOrder.nativeOrder());
        trackIndex = -1;
        encoder.start();
    }

    /**
     * Returns the first encoder in the codec list that lists the type, compared ignoring case, or
     * null when none does; decoders are skipped.
     */
    private MediaCodecInfo getAudioCodec (String type) {
        for (int i = 0; i < MediaCodecList.getCodecCount(); i++) {
            final MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
            if (!codecInfo.isEncoder())
                continue;
            final String[] types = codecInfo.getSupportedTypes();
            for (final String codecType : types) if (codecType.equalsIgnoreCase(type))
                return codecInfo;
        }
        return null;
    }

    public void encodeSamples (float[] samples, long timestamp) {
        if (samples == ENCODER_EOS) {
            // An input of size 0 makes encodeData set the end-of-stream flag, and the +1 places it
            // after the last real sample.
            encodeData(null, 0, currentTimestamp + 1);
            requestDrain(true);
        }
        else {
            // Put
            ((Buffer) sampleBuffer).clear();
            // Samples are expected in [-1, 1], where 1.0 maps to Short.MAX_VALUE.
            for (int i = 0; i < samples.length; i++)
                sampleBuffer.putShort((short)(Short.MAX_VALUE * samples[i]));
            ((Buffer) sampleBuffer).flip();
            // Update timestamp
            initialTimestamp = initialTimestamp == -1L ? timestamp : initialTimestamp;
            // Divided by 1000 before use as a presentation time; for example, an input 2,000,000
            // units after the first becomes 2000.
            currentTimestamp = (timestamp - initialTimestamp) / 1000;
            // Encode
            encodeData(sampleBuffer, sampleBuffer.limit(), currentTimestamp);
            // Marks the recorder's first frame, which is what lets isReady turn true while a video
            // encoder waits.
            recorder.get().onFrame();
        }

        // Runs after both branches; after an end-of-stream interrupt, the drain thread ignores
        // this count and takes its final path instead.
        requestDrain(false);
    }
}
