// Stands in for the video editing SDK's NvsStreamingContext, the engine that runs the camera
// preview and recording, plays timelines and compiles them to a file. There is no renderer here:
// the engine keeps its state and answers through the callbacks the app registers, on the main
// thread, as the engine does. Playback runs on the clock (a position every frame, EOF at the end);
// recording creates the file the caller names; it names 10 built-in filters of its own, and a
// capture effect keeps the name it was appended with; compiling writes the output file from the bytes
// of the timeline's video clip files, one after another, on a worker thread.
package com.meicam.sdk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One shared instance, created by init, keeps a single state value for playback, camera and
 * compiling. Each start calls stop first, so at most one of them runs at a time. Callbacks are
 * posted to the main looper after the state has changed.
 */
public class NvsStreamingContext {
    public static final int STREAMING_ENGINE_STATE_CAPTURERECORDING = 2;
    public static final int STREAMING_ENGINE_STATE_PLAYBACK = 3;
    private static final int STATE_STOPPED = 0;
    private static final int STATE_CAPTUREPREVIEW = 1;
    private static final int STATE_COMPILE = 5;
    private static final long FRAME_MS = 40; // 25 fps

    public interface PlaybackCallback {
        void onPlaybackPreloadingCompletion(NvsTimeline timeline);

        void onPlaybackStopped(NvsTimeline timeline);

        void onPlaybackEOF(NvsTimeline timeline);
    }

    public interface PlaybackCallback2 {
        void onPlaybackTimelinePosition(NvsTimeline timeline, long position);
    }

    public interface CompileCallback {
        void onCompileProgress(NvsTimeline timeline, int progress);

        void onCompileFinished(NvsTimeline timeline);

        void onCompileFailed(NvsTimeline timeline);
    }

    public interface CaptureDeviceCallback {
        void onCaptureDeviceCapsReady(int captureDeviceIndex);

        void onCaptureDevicePreviewResolutionReady(int captureDeviceIndex);

        void onCaptureDevicePreviewStarted(int captureDeviceIndex);

        void onCaptureDeviceError(int captureDeviceIndex, int errorCode);

        void onCaptureDeviceStopped(int captureDeviceIndex);

        void onCaptureDeviceAutoFocusComplete(int captureDeviceIndex, boolean succeeded);

        void onCaptureRecordingFinished(int captureDeviceIndex);

        void onCaptureRecordingError(int captureDeviceIndex);
    }

    public static class CaptureDeviceCapability {
        public boolean supportFlash;
        public boolean supportAutoFocus;
        public boolean supportZoom;
    }

    private static NvsStreamingContext instance;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private PlaybackCallback playbackCallback;
    private PlaybackCallback2 playbackCallback2;
    private CompileCallback compileCallback;
    private CaptureDeviceCallback captureDeviceCallback;
    private int state = STATE_STOPPED;

    private NvsTimeline playing;
    private long playStart;
    private long playEnd;
    private long playStartedAt;

    private int captureDevice = -1;
    private boolean flashOn;
    private final List<NvsCaptureVideoFx> captureFxs = new ArrayList<>();

    private NvsStreamingContext(Context context) {
        this.context = context;
    }

    /** The licence file is not read: this stand-in has no licence of its own to check. */
    public static NvsStreamingContext init(Context context, String licenseFilePath) {
        if (instance == null) instance = new NvsStreamingContext(context.getApplicationContext());
        return instance;
    }

    /** null until init. */
    public static NvsStreamingContext getInstance() {
        return instance;
    }

    public void setPlaybackCallback(PlaybackCallback callback) {
        playbackCallback = callback;
    }

    public void setPlaybackCallback2(PlaybackCallback2 callback) {
        playbackCallback2 = callback;
    }

    public void setCompileCallback(CompileCallback callback) {
        compileCallback = callback;
    }

    public void setCaptureDeviceCallback(CaptureDeviceCallback callback) {
        captureDeviceCallback = callback;
    }

    public int getStreamingEngineState() {
        return state;
    }

    /**
     * The frame rate and audio format are dropped here; only the video resolution is kept, and it
     * is used just for the size of blank grabbed pictures.
     */
    public NvsTimeline createTimeline(NvsVideoResolution videoEditRes, NvsRational videoFps, NvsAudioResolution audioEditRes) {
        return new NvsTimeline(videoEditRes);
    }

    public boolean removeTimeline(NvsTimeline timeline) {
        if (timeline != null && timeline == playing) stop();
        return timeline != null;
    }

    public NvsAVFileInfo getAVFileInfo(String avFilePath) {
        return NvsAVFileInfo.read(avFilePath);
    }

    /**
     * Nothing is connected or drawn; only a null argument gives false.
     */
    public boolean connectTimelineWithLiveWindow(NvsTimeline timeline, NvsLiveWindow liveWindow) {
        return timeline != null && liveWindow != null;
    }

    public boolean connectCapturePreviewWithLiveWindow(NvsLiveWindow liveWindow) {
        return liveWindow != null;
    }

    // ---- playback

    /** endTime -1 plays to the end of the timeline; times are microseconds. */
    public boolean playbackTimeline(NvsTimeline timeline, long startTime, long endTime, int videoSizeMode, boolean preload, int flags) {
        if (timeline == null) return false;
        stop();
        long duration = timeline.getDuration();
        playing = timeline;
        playStart = Math.max(0, Math.min(startTime, duration));
        playEnd = endTime < 0 ? duration : Math.min(endTime, duration);
        playStartedAt = SystemClock.uptimeMillis();
        state = STREAMING_ENGINE_STATE_PLAYBACK;
        if (preload) {
            handler.post(() -> {
                if (playing == timeline && playbackCallback != null) playbackCallback.onPlaybackPreloadingCompletion(timeline);
            });
        }
        handler.postDelayed(playbackTick, FRAME_MS);
        return true;
    }

    private final Runnable playbackTick = new Runnable() {
        @Override
        public void run() {
            NvsTimeline timeline = playing;
            if (timeline == null) return;
            // The position follows the wall clock from the start call, ticking at a fixed 25 fps
            // whatever the timeline's frame rate.
            long position = Math.min(playEnd, playStart + (SystemClock.uptimeMillis() - playStartedAt) * 1000);
            if (playbackCallback2 != null) playbackCallback2.onPlaybackTimelinePosition(timeline, position);
            if (playing != timeline) return;
            if (position < playEnd) {
                handler.postDelayed(this, FRAME_MS);
            } else {
                playing = null;
                state = STATE_STOPPED;
                if (playbackCallback != null) playbackCallback.onPlaybackEOF(timeline);
            }
        }
    };

    public boolean seekTimeline(NvsTimeline timeline, long timestamp, int videoSizeMode, int flags) {
        if (timeline == null) return false;
        stop();
        return true;
    }

    /** A frame of the video clip at that timeline position, or a blank picture of the timeline's size. */
    public Bitmap grabImageFromTimeline(NvsTimeline timeline, long timestamp, NvsRational proxyScale) {
        NvsVideoClip clip = timeline == null ? null : timeline.videoClipAt(timestamp);
        if (clip != null) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(clip.getFilePath());
                long fileTime = clip.trimIn + (long) ((timestamp - clip.inPoint) * clip.speed);
                // This is the nearest sync frame of the raw file, without the timeline's effects
                // or extra rotation; proxyScale is ignored.
                Bitmap frame = retriever.getFrameAtTime(fileTime, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                if (frame != null) return frame;
            } catch (RuntimeException unreadable) {
                // blank picture below
            } finally {
                try {
                    retriever.release();
                } catch (IOException | RuntimeException ignored) {
                }
            }
        }
        NvsVideoResolution resolution = timeline == null ? null : timeline.videoResolution;
        int width = resolution != null && resolution.imageWidth > 0 ? resolution.imageWidth : 720;
        int height = resolution != null && resolution.imageHeight > 0 ? resolution.imageHeight : 1280;
        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }

    /** Stops playback, the camera preview and recording. */
    public void stop() {
        handler.removeCallbacks(playbackTick);
        if (state == STREAMING_ENGINE_STATE_PLAYBACK) {
            NvsTimeline timeline = playing;
            playing = null;
            state = STATE_STOPPED;
            handler.post(() -> {
                if (playbackCallback != null) playbackCallback.onPlaybackStopped(timeline);
            });
        } else if (state == STREAMING_ENGINE_STATE_CAPTURERECORDING || state == STATE_CAPTUREPREVIEW) {
            stopRecording();
            int device = captureDevice;
            state = STATE_STOPPED;
            flashOn = false;
            handler.post(() -> {
                if (captureDeviceCallback != null) captureDeviceCallback.onCaptureDeviceStopped(device);
            });
        }
    }

    // ---- compile

    public void setCustomCompileVideoHeight(int videoHeight) {
    }

    /**
     * startTime, endTime and both grades are ignored, and whole files are joined whatever their
     * trims, speeds or audio tracks.
     */
    public boolean compileTimeline(NvsTimeline timeline, long startTime, long endTime, String outputFilePath, int videoResolutionGrade, int videoBitrateGrade, int flags) {
        if (timeline == null || outputFilePath == null || state == STATE_COMPILE) return false;
        stop();
        state = STATE_COMPILE;
        List<String> sources = new ArrayList<>();
        for (NvsVideoTrack track : timeline.videoTracks) {
            for (NvsClip clip : track.clips) sources.add(clip.getFilePath());
        }
        new Thread(() -> {
            boolean written = !sources.isEmpty();
            try (OutputStream out = new FileOutputStream(outputFilePath)) {
                for (int i = 0; i < sources.size() && written; i++) {
                    try (InputStream in = new FileInputStream(sources.get(i))) {
                        byte[] buffer = new byte[64 * 1024];
                        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
                    }
                    int progress = (i + 1) * 100 / sources.size();
                    handler.post(() -> {
                        if (compileCallback != null) compileCallback.onCompileProgress(timeline, progress);
                    });
                }
            } catch (IOException e) {
                written = false;
            }
            if (!written) new File(outputFilePath).delete();
            boolean finished = written;
            handler.post(() -> {
                state = STATE_STOPPED;
                if (compileCallback == null) return;
                if (finished) compileCallback.onCompileFinished(timeline);
                else compileCallback.onCompileFailed(timeline);
            });
        }).start();
        return true;
    }

    // ---- camera

    public int getCaptureDeviceCount() {
        return Camera.getNumberOfCameras();
    }

    public CaptureDeviceCapability getCaptureDeviceCapability(int captureDeviceIndex) {
        if (captureDeviceIndex < 0 || captureDeviceIndex >= getCaptureDeviceCount()) return null;
        PackageManager packageManager = context.getPackageManager();
        CaptureDeviceCapability capability = new CaptureDeviceCapability();
        // Flash and autofocus come from the whole phone's system features, not from the given
        // camera, and supportZoom always stays false.
        capability.supportFlash = packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
        capability.supportAutoFocus = packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS);
        return capability;
    }

    public boolean startCapturePreview(int captureDeviceIndex, int videoResGrade, int flags, NvsRational aspectRatio) {
        if (captureDeviceIndex < 0 || captureDeviceIndex >= getCaptureDeviceCount()) return false;
        stop();
        captureDevice = captureDeviceIndex;
        state = STATE_CAPTUREPREVIEW;
        handler.post(() -> {
            if (captureDeviceCallback == null || captureDevice != captureDeviceIndex) return;
            captureDeviceCallback.onCaptureDeviceCapsReady(captureDeviceIndex);
            captureDeviceCallback.onCaptureDevicePreviewResolutionReady(captureDeviceIndex);
            captureDeviceCallback.onCaptureDevicePreviewStarted(captureDeviceIndex);
        });
        return true;
    }

    public boolean isFlashOn() {
        return flashOn;
    }

    public void toggleFlash(boolean on) {
        CaptureDeviceCapability capability = getCaptureDeviceCapability(captureDevice);
        if (state != STATE_STOPPED && capability != null && capability.supportFlash) flashOn = on;
    }

    /** Creates the file the recording goes to; false when the camera preview is not running. */
    public boolean startRecording(String outputFilePath, int flags) {
        // Only an empty file is created; no picture or sound is ever written to it.
        if (state != STATE_CAPTUREPREVIEW || outputFilePath == null) return false;
        try {
            File file = new File(outputFilePath);
            if (!file.exists() && !file.createNewFile()) return false;
        } catch (IOException e) {
            return false;
        }
        state = STREAMING_ENGINE_STATE_CAPTURERECORDING;
        return true;
    }

    public void stopRecording() {
        if (state != STREAMING_ENGINE_STATE_CAPTURERECORDING) return;
        state = STATE_CAPTUREPREVIEW;
        int device = captureDevice;
        handler.post(() -> {
            if (captureDeviceCallback != null) captureDeviceCallback.onCaptureRecordingFinished(device);
        });
    }

    public NvsCaptureVideoFx appendBeautyCaptureVideoFx() {
        return appendBuiltinCaptureVideoFx("Beauty");
    }

    public NvsCaptureVideoFx appendBuiltinCaptureVideoFx(String videoFxName) {
        NvsCaptureVideoFx fx = new NvsCaptureVideoFx(captureFxs.size(), videoFxName);
        captureFxs.add(fx);
        return fx;
    }

    public boolean removeCaptureVideoFx(int captureVideoFxIndex) {
        if (captureVideoFxIndex < 0 || captureVideoFxIndex >= captureFxs.size()) return false;
        captureFxs.remove(captureVideoFxIndex);
        for (int i = 0; i < captureFxs.size(); i++) captureFxs.get(i).index = i;
        return true;
    }

    public boolean removeAllCaptureVideoFx() {
        captureFxs.clear();
        return true;
    }

    /** The built-in filters, named by this stand-in; appending one keeps its name (nothing is drawn). */
    public List<String> getAllBuiltinVideoFxNames() {
        return Arrays.asList("Golden", "Pastel", "Sepia", "Rose", "Cookie", "Mint", "Pure", "Soft", "Sweet", "Fresh");
    }
}
