/*
 * Base for the codec wrappers: it holds a MediaCodec, its output BufferInfo and a track index, and
 * runs a dedicated drain thread started in the constructor. Producers call encodeData to queue
 * input and requestDrain to ask for output. Requests are counted under drainFence, and the thread
 * pulls encoded packets and hands them to the Recorder as tracks and samples. requestDrain(true)
 * interrupts the thread, which then runs a last drain that waits for the end-of-stream packet,
 * releases the codec and tells the recorder this encoder is finished. The thread starts before
 * subclass constructors finish, so it only touches the codec once a drain is requested.
 */
package com.pelmeria.natcorder;

import android.media.MediaCodec;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Common framework for encoders
 */
public abstract class Encoder implements Runnable {

    /**
     * Stays -1 until a subclass records the first input timestamp; later timestamps are rebased
     * against it.
     */
    protected long initialTimestamp = -1;
    protected MediaCodec encoder;
    protected MediaCodec.BufferInfo bufferInfo;
    protected int trackIndex;
    protected WeakReference<Recorder> recorder;
    private int drainRequests;
    private final Object drainFence = new Object();
    /**
     * Ten milliseconds, used for both input and output dequeue waits.
     */
    private final int TIMEOUT_USEC = 10000;
    private final String encoderType;
    /**
     * True when the codec takes a Surface as input, so the end of the stream must be signalled
     * with signalEndOfInputStream.
     */
    protected final boolean finalDrainSignalsEOS;
    private final Thread drainThread;

    protected Encoder (boolean finalDrainSignalsEOS) {
        // Decided by instance type, so any subclass other than VideoEncoder is labelled Audio in
        // logs and in the thread name.
        this.encoderType = this instanceof VideoEncoder ? "Video" : "Audio";
        this.finalDrainSignalsEOS = finalDrainSignalsEOS;
        drainThread = new Thread(this, "NatCorder " + encoderType + " Encoding Thread");
        drainThread.start();
    }

    private void drainEncoder (final boolean endOfStream) {
        // If the encoder accepts a surface-based input, we need to signal EOS from the java-side
        if (endOfStream && finalDrainSignalsEOS)
            encoder.signalEndOfInputStream();

        ByteBuffer[] encoderOutputBuffers = encoder.getOutputBuffers();
        Recorder recorder = this.recorder.get();
        // With endOfStream false, the loop ends at the first timeout; with true, it ends only on
        // the end-of-stream flag or a null buffer.
        while (true) {
            int encoderStatus = encoder.dequeueOutputBuffer(bufferInfo, TIMEOUT_USEC);
            // If we reach the timeout and don't expect an end-of-stream, bail out
            if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER && !endOfStream)
                break;
            // Fetch new encoder output buffers
            else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED)
                encoderOutputBuffers = encoder.getOutputBuffers();
            // Register the output format as a track with the recorder
            else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED)
                trackIndex = recorder.addTrack(encoder.getOutputFormat());
            // Get encoded sample
            else if (encoderStatus >= 0) {
                // The output buffer array is refreshed whenever the codec reports that its buffers
                // changed, so the index stays valid.
                ByteBuffer encodedSample = encoderOutputBuffers[encoderStatus];
                if (encodedSample == null) {
                    Log.e("Unity", "NatCorder Error: " + encoderType + " encoder received null output buffer");
                    break;
                }
                // Discard codec config packet
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0)
                    bufferInfo.size = 0;
                // Write the packet to the muxer
                if (bufferInfo.size != 0) {
                    ((Buffer) encodedSample).position(bufferInfo.offset);
                    ((Buffer) encodedSample).limit(bufferInfo.offset + bufferInfo.size);
                    // Position and limit now frame just this packet; the recorder drops it if the
                    // muxer has not started yet.
                    recorder.writeSampleData(trackIndex, encodedSample, bufferInfo);
                }
                // Released even for config or empty packets so the codec gets every output buffer
                // back and does not stall.
                encoder.releaseOutputBuffer(encoderStatus, false);
                // Stop if this is the final packet
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
                    break;
            }
        }
    }

    /**
     * Safe to call twice: the null check skips the codec calls after the first release.
     */
    private void stop () {
        Log.d("Unity", "NatCorder: " + encoderType + " encoder stopping");
        if (encoder != null) {
            encoder.stop();
            encoder.release();
            encoder = null;
        }
    }

    /**
     * Blocks, retrying at each timeout, until the codec hands out an input buffer, then copies in
     * the remaining bytes of data and queues size bytes. A size of zero or less queues an empty
     * end-of-stream input instead.
     */
    protected void encodeData (ByteBuffer data, int size, long timestamp) {
        final ByteBuffer[] inputBuffers = encoder.getInputBuffers();
        int bufferIndex = -1;
        while (bufferIndex < 0)
            bufferIndex = encoder.dequeueInputBuffer(TIMEOUT_USEC);
        ByteBuffer buffer = inputBuffers[bufferIndex];
        ((Buffer) buffer).clear();
        if (data != null)
            buffer.put(data);
        if (size > 0)
            encoder.queueInputBuffer(bufferIndex, 0, size, timestamp, 0);
        else // Write EOS marker
            encoder.queueInputBuffer(bufferIndex, 0, 0, timestamp, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
    }

    /**
     * A normal request bumps the counter and wakes the waiting thread. An end-of-stream request
     * interrupts the thread instead: run checks the flag before each wait, and the interrupt also
     * breaks a wait in progress.
     */
    protected void requestDrain (final boolean endOfStream) {
        if (!endOfStream) {
            synchronized (drainFence) {
                drainRequests++;
                drainFence.notifyAll();
            }
        }
        else drainThread.interrupt();
    }

    @Override
    public void run () {
        while (true) {
            boolean draining;
            synchronized (drainFence) {
                // One request is consumed per pass, so three requests yield three drains.
                draining = drainRequests > 0;
                if (drainRequests > 0) drainRequests--;
            }
            if (Thread.currentThread().isInterrupted()) {
                Log.d("Unity", "NatCorder: " + encoderType + " encoder detected EOS marker");
                // Byte-buffer input has queued its end-of-stream marker already, so the drain waits
                // for it too, unless an earlier drain took it.
                drainEncoder(finalDrainSignalsEOS || (bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0);
                // The codec is stopped and released only after the last drain; the recorder is
                // then told so it can close the file once every encoder is done.
                stop();
                recorder.get().finishEncoder(this);
                break;
            }
            else if (draining)
                drainEncoder(false);
            else
                synchronized (drainFence) {
                    try {
                        drainFence.wait();
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag that the exception cleared, so the next pass
                        // takes the end-of-stream path.
                        Thread.currentThread().interrupt();
                    }
                }
        }
    }

    /**
     * Held weakly; it must be set before any input or drain, because both dereference it without a
     * null check.
     */
    public void setRecorder (Recorder recorder) {
        this.recorder = new WeakReference<>(recorder);
    }
}
