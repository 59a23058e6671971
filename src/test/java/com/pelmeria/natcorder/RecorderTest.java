/*
 * Drives Recorder with VideoEncoder and AudioEncoder under Robolectric, with
 * ShadowSurfaceInputCodec copying the codec input to its output. A background thread calls
 * RenderDispatch.onRenderEvent every few milliseconds, standing in for the engine so dispatched
 * work runs. Delegate callbacks land in blocking queues, and the tests poll these with timeouts to
 * check the order of frames, the single onVideo, the written bytes, the state changes and the
 * logged errors.
 */
package com.pelmeria.natcorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;

import com.pelmeria.natcam.rendering.RenderDispatch;
import com.pelmeria.natcorder.stubs.ShadowSurfaceInputCodec;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RecorderTest {

    /**
     * Gives an AAC buffer of FRAME_SIZE * CHANNELS * 2 = 16 bytes, which holds one frame of 8
     * samples of 16 bits each.
     */
    private static final int FRAME_SIZE = 4;
    private static final int CHANNELS = 2;
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Callbacks come from encoder threads, so the tests read them through queues with timeouts.
     */
    private final LinkedBlockingQueue<Integer> encoded = new LinkedBlockingQueue<>();
    private final LinkedBlockingQueue<String> videos = new LinkedBlockingQueue<>();
    private final NatCorderDelegate delegate = new NatCorderDelegate() {
        @Override
        public void onEncode (int frame) {
            encoded.add(frame);
        }

        @Override
        public void onVideo (String path) {
            videos.add(path);
        }
    };
    private volatile boolean rendering = true;
    private Thread renderThread;

    @Before
    public void setUp () {
        // Recorder writes its file into documentsPath; the temporary folder is removed after each
        // test.
        Recorder.documentsPath = folder.getRoot().getAbsolutePath();
        // Pumps onRenderEvent about every 2 ms until tearDown clears rendering.
        renderThread = new Thread(() -> {
            while (rendering) {
                RenderDispatch.onRenderEvent();
                try { Thread.sleep(2); } catch (InterruptedException ex) { return; }
            }
        });
        renderThread.start();
    }

    @After
    public void tearDown () throws InterruptedException {
        rendering = false;
        // The join ensures no pump thread is left running into the next test.
        renderThread.join();
    }

    /**
     * Stops early if no frame comes within 5 s, so a failing test reports the frames it got
     * instead of hanging.
     */
    private List<Integer> takeFrames (int count) throws InterruptedException {
        final List<Integer> frames = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            final Integer frame = encoded.poll(5, TimeUnit.SECONDS);
            if (frame == null) break;
            frames.add(frame);
        }
        return frames;
    }

    private String takeVideo () throws InterruptedException {
        final String path = videos.poll(5, TimeUnit.SECONDS);
        assertNotNull("onVideo was not called", path);
        return path;
    }

    @Test
    public void videoFramesAreEncodedInOrderAndTheFileIsReported () throws InterruptedException {
        final VideoEncoder video = new VideoEncoder(delegate, 64, 32, 30, 100000, 1);
        final Recorder recorder = new Recorder(delegate, video);
        assertTrue(recorder.startRecording());
        // Sends frames 7, 8 and 9 at 7, 8 and 9 million time units.
        for (int frame = 7; frame <= 9; frame++)
            video.encodeFrame(frame, frame * 1000000L);
        // With video only, this end of stream alone is expected to finish the file and call
        // onVideo.
        video.encodeFrame(VideoEncoder.ENCODER_EOS, 10000000L);
        final File file = new File(takeVideo());
        assertEquals(Arrays.asList(7, 8, 9), takeFrames(3));
        assertTrue(file.isAbsolute());
        assertTrue(file.exists());
        assertEquals(folder.getRoot().getAbsoluteFile(), file.getParentFile());
        assertTrue(file.getName(), file.getName().matches("recording_[0-9_]+\\.mp4"));
        // A second onVideo within 200 ms fails the test.
        assertNull(videos.poll(200, TimeUnit.MILLISECONDS));
    }

    @Test
    public void audioSamplesAreWrittenAsSixteenBitPcm () throws Exception {
        recordAudioAndCheckThePcm();
    }

    private void recordAudioAndCheckThePcm () throws Exception {
        ShadowSurfaceInputCodec.addAacEncoder(FRAME_SIZE * CHANNELS * 2);
        final AudioEncoder audio = new AudioEncoder(44100, FRAME_SIZE, CHANNELS);
        final Recorder recorder = new Recorder(delegate, null, audio);
        assertTrue(recorder.startRecording());
        // Eight floats fill one 16-byte buffer. Each float becomes sample * 32767 truncated toward
        // zero: 0.5 gives 16383 (16383.5), 0.25 gives 8191, and 0.001 gives 32.
        audio.encodeSamples(new float[] { 1f, -1f, 0.5f, -0.5f, 0f, 0.25f, 0.001f, -0.001f }, 5000L);
        // Two samples fill less than a buffer, and 0.75 gives 24575. They are still expected in
        // the file.
        audio.encodeSamples(new float[] { 0.75f, -0.75f }, 25000L);
        audio.encodeSamples(AudioEncoder.ENCODER_EOS, 45000L);
        final byte[] written = Files.readAllBytes(new File(takeVideo()).toPath());
        // Ten shorts of 2 bytes each give 20 bytes. Because the codec copies its input, the file
        // is expected to hold exactly this raw PCM in native byte order.
        final ByteBuffer expected = ByteBuffer.allocate(20).order(ByteOrder.nativeOrder());
        for (short sample : new short[] { 32767, -32767, 16383, -16383, 0, 8191, 32, -32, 24575, -24575 })
            expected.putShort(sample);
        assertArrayEquals(expected.array(), written);
    }

    /**
     * A codec that gives out its output only a while after its last input, as a real encoder may
     */
    @Implements(MediaCodec.class)
    public static class ShadowSlowCodec extends ShadowSurfaceInputCodec {
        /**
         * Set on the thread that queues input and read on the thread that dequeues output.
         */
        private volatile long readyAt;

        @Implementation
        @Override
        protected void native_queueInputBuffer (int index, int offset, int size, long presentationTimeUs, int flags) {
            // Holds back all output until 200 ms after the latest input.
            readyAt = System.nanoTime() + 200000000L;
            super.native_queueInputBuffer(index, offset, size, presentationTimeUs, flags);
        }

        @Implementation
        @Override
        protected int native_dequeueOutputBuffer (MediaCodec.BufferInfo info, long timeoutUs) {
            if (System.nanoTime() < readyAt) return MediaCodec.INFO_TRY_AGAIN_LATER;
            return super.native_dequeueOutputBuffer(info, timeoutUs);
        }
    }

    /**
     * Passes only if output that the codec releases after the end of stream still reaches the
     * file.
     */
    @Test
    @Config(shadows = ShadowSlowCodec.class)
    public void audioStillHeldByTheCodecAtTheEndIsWritten () throws Exception {
        recordAudioAndCheckThePcm();
    }

    @Test
    public void videoWaitsForTheFirstAudioAndOneFileIsReported () throws InterruptedException {
        ShadowSurfaceInputCodec.addAacEncoder(FRAME_SIZE * CHANNELS * 2);
        final VideoEncoder video = new VideoEncoder(delegate, 64, 32, 30, 100000, 1);
        final AudioEncoder audio = new AudioEncoder(44100, FRAME_SIZE, CHANNELS);
        final Recorder recorder = new Recorder(delegate, video, audio);
        assertTrue(recorder.startRecording());
        video.encodeFrame(1, 0L);
        video.encodeFrame(2, 1000000L);
        // Video frames are expected to be held, not drawn, until audio has been encoded.
        assertNull("drawn before any audio", encoded.poll(300, TimeUnit.MILLISECONDS));
        // One frame of silence (8 zero samples) releases the held frames.
        audio.encodeSamples(new float[FRAME_SIZE * CHANNELS], 0L);
        video.encodeFrame(3, 2000000L);
        // Frames 1 and 2, sent before any audio, must still arrive, and in order.
        assertEquals(Arrays.asList(1, 2, 3), takeFrames(3));
        recorder.recordingWillStop();
        audio.encodeSamples(AudioEncoder.ENCODER_EOS, 3000000L);
        video.encodeFrame(VideoEncoder.ENCODER_EOS, 3000000L);
        assertTrue(new File(takeVideo()).exists());
        // The two ends of stream must still yield a single file.
        assertNull(videos.poll(300, TimeUnit.MILLISECONDS));
    }

    @Test
    public void recordingStateFollowsStartAndStop () {
        ShadowSurfaceInputCodec.addAacEncoder(FRAME_SIZE * CHANNELS * 2);
        final Recorder recorder = new Recorder(delegate, new AudioEncoder(44100, FRAME_SIZE, CHANNELS));
        assertFalse(recorder.isRecording());
        assertTrue(recorder.startRecording());
        assertTrue(recorder.isRecording());
        recorder.recordingWillStop();
        // Recording is expected to read false right after recordingWillStop, before any end of
        // stream.
        assertFalse(recorder.isRecording());
    }

    @Test
    public void errorsAreRefusedAndLogged () {
        // No AAC encoder is listed yet in this test, so construction is expected to log the codec
        // error.
        new AudioEncoder(44100, FRAME_SIZE, CHANNELS);
        assertTrue(loggedError("unable to find an appropriate codec"));
        ShadowSurfaceInputCodec.addAacEncoder(FRAME_SIZE * CHANNELS * 2);
        final Recorder recorder = new Recorder(delegate, new AudioEncoder(44100, FRAME_SIZE, CHANNELS));
        // A folder that does not exist makes the muxer fail, so startRecording returns false.
        Recorder.documentsPath = new File(folder.getRoot(), "missing").getAbsolutePath();
        assertFalse(recorder.startRecording());
        assertTrue(loggedError("Failed to create video muxer"));
        Recorder.documentsPath = folder.getRoot().getAbsolutePath();
        // After a failed start, the same recorder is expected to start once the path is valid.
        assertTrue(recorder.startRecording());
        final MediaFormat format = MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, CHANNELS);
        // The first track gets index 0 and the muxer runs; the second addTrack returns -1 and logs
        // an error.
        assertEquals(0, recorder.addTrack(format));
        assertEquals(-1, recorder.addTrack(format));
        assertTrue(loggedError("add track while muxer is running"));
    }

    /**
     * Errors are expected under the log tag Unity.
     */
    private static boolean loggedError (String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity"))
            if (item.type == Log.ERROR && item.msg.contains(text)) return true;
        return false;
    }
}
