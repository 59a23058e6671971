/*
 * Stand-in for the game engine that loads the plug-in: it pumps the render events, creates the
 * encoders and the recorder as the engine does, feeds frames and audio, and prints the result.
 * Start it with: mvn -q test -Dtest=EngineExample
 */
package com.pelmeria.natcorder.stubs;

import com.pelmeria.natcam.rendering.RenderDispatch;
import com.pelmeria.natcorder.AudioEncoder;
import com.pelmeria.natcorder.NatCorderDelegate;
import com.pelmeria.natcorder.Recorder;
import com.pelmeria.natcorder.VideoEncoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class EngineExample {

    private static final int FRAMES = 5;
    private static final long FRAME_NSEC = 33333333L;
    private volatile boolean rendering = true;
    private volatile String path;

    @Test
    public void record () throws InterruptedException {
        ShadowLog.stream = System.out;
        ShadowSurfaceInputCodec.addAacEncoder(1024 * 2 * 2);
        final Thread renderThread = new Thread(() -> {
            while (rendering) {
                // Calls onRenderEvent every 5 ms on a plain thread, whereas the engine calls it
                // each frame on its render thread with its own GL context current.
                RenderDispatch.onRenderEvent();
                try { Thread.sleep(5); } catch (InterruptedException ex) { return; }
            }
        }, "Engine Render Thread");
        renderThread.start();
        final File folder = new File("target/recordings");
        folder.mkdirs();
        Recorder.documentsPath = folder.getAbsolutePath();
        final CountDownLatch finished = new CountDownLatch(1);
        final NatCorderDelegate delegate = new NatCorderDelegate() {
            @Override
            public void onEncode (int frame) {
                System.out.println("Engine: encoded frame " + frame);
            }

            @Override
            public void onVideo (String path) {
                EngineExample.this.path = path;
                finished.countDown();
            }
        };
        final VideoEncoder video = new VideoEncoder(delegate, 640, 360, 30, 5000000, 3);
        final AudioEncoder audio = new AudioEncoder(44100, 1024, 2);
        final Recorder recorder = new Recorder(delegate, video, audio);
        System.out.println("Engine: recording started: " + recorder.startRecording());
        for (int i = 0; i < FRAMES; i++) {
            final float[] samples = new float[1024 * 2];
            for (int s = 0; s < samples.length; s++)
                samples[s] = (float)Math.sin((i * samples.length + s) * 0.05);
            audio.encodeSamples(samples, i * FRAME_NSEC);
            System.out.println("Engine: sending frame " + (i + 1));
            video.encodeFrame(i + 1, i * FRAME_NSEC);
            Thread.sleep(FRAME_NSEC / 1000000);
        }
        recorder.recordingWillStop();
        video.encodeFrame(VideoEncoder.ENCODER_EOS, FRAMES * FRAME_NSEC);
        audio.encodeSamples(AudioEncoder.ENCODER_EOS, FRAMES * FRAME_NSEC);
        final boolean done = finished.await(10, TimeUnit.SECONDS);
        rendering = false;
        if (!done)
            throw new AssertionError("Engine: no recording came back");
        System.out.println("Engine: recording at " + path + " (" + new File(path).length() + " bytes)");
    }
}
