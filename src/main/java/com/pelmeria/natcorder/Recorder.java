/*
 * Collects the encoders of one recording and writes their output into a single MP4 file through
 * MediaMuxer. startRecording creates the muxer, and each encoder then registers its output format
 * with addTrack. Once there are as many tracks as encoders, the muxer starts and writeSampleData
 * passes packets through. finishEncoder removes encoders as they end; when none remain, it stops
 * and releases the muxer and reports the file path to the delegate. The methods are synchronized
 * because the encoders' drain threads call in concurrently.
 */
package com.pelmeria.natcorder;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Recorder that manages video and audio encoders
 */
public class Recorder {

    /**
     * Directory for new recordings; it must be set before startRecording.
     */
    public static String documentsPath;
    private final NatCorderDelegate delegate;
    private   final List<Encoder> encoders;
    private volatile boolean recordingStopping;
    private volatile boolean firstFrame;
    private volatile boolean muxerStarted;
    private MediaMuxer muxer;
    private File outputFile;
    private List<Integer> tracks;

    public Recorder (NatCorderDelegate delegate, Encoder ... encoders) {
        this.delegate = delegate;
        this.encoders = new ArrayList<Encoder>();
        this.tracks = new ArrayList<>();
        // Null encoders are skipped, so the number of tracks the muxer waits for counts only
        // non-null ones.
        for (Encoder encoder : encoders) if (encoder != null) {
            encoder.setRecorder(this);
            this.encoders.add(encoder);
        }

    }

    public synchronized int addTrack (MediaFormat format) {
        if (muxerStarted) {
            Log.e("Unity", "NatCorder Error: Attempted to add track while muxer is running");
            return -1;
        }
        final int track = muxer.addTrack(format);
        tracks.add(track);
        Log.d("Unity", "NatCorder: Recorder added track " + track + " with format: " + format);
        // The muxer waits for every track: with a video and an audio encoder, the second addTrack
        // call starts it.
        if (tracks.size() == encoders.size()) {
            muxer.start();
            muxerStarted = true;
            Log.d("Unity", "NatCorder: Recorder started recording");
        }
        return track;
    }

    public synchronized void finishEncoder (Encoder encoder) {
        encoders.remove(encoder);
        // Release muxer if there are no encoders remaining
        if (encoders.size() <= 0) {
            // stop applies only once the muxer has started, while release runs in either case.
            if (muxerStarted)
                muxer.stop();
            muxer.release();
            muxer = null;
            tracks.clear(); tracks = null;
            muxerStarted = false;
            Log.d("Unity", "NatCorder: Released recorder");
            delegate.onVideo(outputFile.getAbsolutePath());
        }
    }

    public synchronized boolean isReady () {
        // With one encoder the recorder is ready at once; with two, it is ready only after
        // onFrame, which AudioEncoder calls on its first samples.
        return encoders.size() < 2 || firstFrame;
    }

    public synchronized boolean isRecording () {
        return muxer != null && !recordingStopping;
    }

    public synchronized void onFrame () {
        firstFrame = true;
    }

    public synchronized void recordingWillStop () {
        this.recordingStopping = true;
    }

    public synchronized boolean startRecording () {
        // Initialize FS path
        final String outputName = "recording_" + new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss_SSS").format(new Date()) + ".mp4";
        outputFile = new File(documentsPath, outputName);
        try {
            muxer = new MediaMuxer(outputFile.toString(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            return true;
        }
        catch (IOException ex) {
            Log.e("Unity", "NatCorder Error: Failed to create video muxer with error: " + ex.getLocalizedMessage());
            return false;
        }
    }

    public synchronized void writeSampleData (int trackIndex, ByteBuffer byteBuf, MediaCodec.BufferInfo bufferInfo) {
        // Packets that arrive before the muxer starts are dropped.
        if (muxerStarted) muxer.writeSampleData(trackIndex, byteBuf, bufferInfo);
    }
}
