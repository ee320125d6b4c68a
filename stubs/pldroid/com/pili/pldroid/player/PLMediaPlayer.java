// Stands in for the PLDroid player's PLMediaPlayer. There is no decoder here: the player keeps its
// state and its position on the clock, reads the source's duration and picture size with Android's
// MediaMetadataRetriever, and calls the prepared/info/completion/seek/error listeners
// asynchronously on the main thread, as the player does. Times are milliseconds.
package com.pili.pldroid.player;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

/**
 * Imitates the player's states, timing and callbacks only. Unlike the PLDroid player, which fails
 * on a source it can't play, this stub brings any URL, or any existing file, to PREPARED even when
 * its metadata can't be read; it then reports zero duration and size and keeps counting time.
 */
public class PLMediaPlayer {
    private static final int MEDIA_INFO_VIDEO_RENDERING_START = 3;
    private static final int MEDIA_ERROR_UNKNOWN = -1;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private PlayerState state = PlayerState.IDLE;
    private String dataSource;
    private int preparation; // tells a finished preparation from a later one
    private long duration;
    private int videoWidth;
    private int videoHeight;
    private long position;
    private long playingSince;
    private float speed = 1f;
    private boolean looping;
    private boolean renderingStarted;
    private Surface surface;
    private PLOnPreparedListener onPreparedListener;
    private PLOnInfoListener onInfoListener;
    private PLOnErrorListener onErrorListener;
    private PLOnCompletionListener onCompletionListener;
    private PLOnSeekCompleteListener onSeekCompleteListener;

    /**
     * The context and options are ignored here, whereas the PLDroid player is set up by the
     * AVOptions passed to it.
     */
    public PLMediaPlayer(Context context, AVOptions options) {
    }

    public PlayerState getPlayerState() {
        return state;
    }

    public void setDataSource(String path) {
        dataSource = path;
        state = PlayerState.IDLE;
    }

    public void setOnPreparedListener(PLOnPreparedListener listener) {
        onPreparedListener = listener;
    }

    public void setOnInfoListener(PLOnInfoListener listener) {
        onInfoListener = listener;
    }

    public void setOnErrorListener(PLOnErrorListener listener) {
        onErrorListener = listener;
    }

    public void setOnCompletionListener(PLOnCompletionListener listener) {
        onCompletionListener = listener;
    }

    public void setOnSeekCompleteListener(PLOnSeekCompleteListener listener) {
        onSeekCompleteListener = listener;
    }

    /** Reads the source off the main thread; onPrepared, or onError for a missing file. */
    public void prepareAsync() {
        String source = dataSource;
        int current = ++preparation;
        state = PlayerState.PREPARING;
        new Thread(() -> {
            boolean missing = source == null || (!source.contains("://") && !new File(source).exists());
            long[] info = missing ? null : readMetadata(source);
            handler.post(() -> {
                if (current != preparation || state != PlayerState.PREPARING) return;
                if (info == null) {
                    state = PlayerState.IDLE;
                    if (onErrorListener != null) onErrorListener.onError(MEDIA_ERROR_UNKNOWN, null);
                    return;
                }
                duration = info[0];
                videoWidth = (int) info[1];
                videoHeight = (int) info[2];
                position = 0;
                renderingStarted = false;
                state = PlayerState.PREPARED;
                if (onPreparedListener != null) onPreparedListener.onPrepared(0);
            });
        }).start();
    }

    /** Duration, width, height; zeros for what the source does not tell. */
    private static long[] readMetadata(String source) {
        long[] info = new long[3];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (source.contains("://")) retriever.setDataSource(source, new HashMap<String, String>());
            else retriever.setDataSource(source);
            info[0] = number(retriever, MediaMetadataRetriever.METADATA_KEY_DURATION);
            info[1] = number(retriever, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            info[2] = number(retriever, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
        } catch (RuntimeException unreadable) {
            // played with an unknown length
        } finally {
            try {
                retriever.release();
            } catch (IOException | RuntimeException ignored) {
            }
        }
        return info;
    }

    private static long number(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        try {
            return value == null ? 0 : Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public void start() {
        if (state != PlayerState.PREPARED && state != PlayerState.PAUSED && state != PlayerState.COMPLETED) return;
        if (state == PlayerState.COMPLETED) position = 0;
        playingSince = SystemClock.uptimeMillis();
        state = PlayerState.PLAYING;
        scheduleCompletion();
        if (!renderingStarted) {
            renderingStarted = true;
            handler.post(() -> {
                if (onInfoListener != null && state == PlayerState.PLAYING) onInfoListener.onInfo(MEDIA_INFO_VIDEO_RENDERING_START, 0, null);
            });
        }
    }

    public void pause() {
        if (state != PlayerState.PLAYING) return;
        position = getCurrentPosition();
        state = PlayerState.PAUSED;
        handler.removeCallbacks(completion);
    }

    public void stop() {
        handler.removeCallbacksAndMessages(null);
        preparation++;
        position = 0;
        if (state != PlayerState.DESTROYED) state = PlayerState.IDLE;
    }

    public void release() {
        stop();
        state = PlayerState.DESTROYED;
        surface = null;
    }

    public void seekTo(long msec) {
        position = Math.max(0, duration > 0 ? Math.min(msec, duration) : msec);
        if (state == PlayerState.PLAYING) {
            playingSince = SystemClock.uptimeMillis();
            scheduleCompletion();
        }
        handler.post(() -> {
            if (onSeekCompleteListener != null && state != PlayerState.DESTROYED) onSeekCompleteListener.onSeekComplete();
        });
    }

    public long getCurrentPosition() {
        if (state != PlayerState.PLAYING) return position;
        long now = position + (long) ((SystemClock.uptimeMillis() - playingSince) * speed);
        return duration > 0 ? Math.min(now, duration) : now;
    }

    public long getDuration() {
        return duration;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    public boolean isLooping() {
        return looping;
    }

    public void setLooping(boolean looping) {
        this.looping = looping;
    }

    public void setPlaySpeed(float speed) {
        if (speed <= 0) return;
        if (state == PlayerState.PLAYING) {
            position = getCurrentPosition();
            playingSince = SystemClock.uptimeMillis();
        }
        this.speed = speed;
        if (state == PlayerState.PLAYING) scheduleCompletion();
    }

    /**
     * The surface is only held until release. Nothing is drawn on it, unlike the PLDroid player,
     * which renders the video onto the surface it is given.
     */
    public void setSurface(Surface surface) {
        this.surface = surface;
    }

    /** A source of unknown length plays on until stopped. */
    private void scheduleCompletion() {
        handler.removeCallbacks(completion);
        if (duration > 0) handler.postDelayed(completion, Math.max(1, (long) ((duration - position) / speed)));
    }

    private final Runnable completion = new Runnable() {
        @Override
        public void run() {
            if (state != PlayerState.PLAYING) return;
            if (looping) {
                position = 0;
                playingSince = SystemClock.uptimeMillis();
                scheduleCompletion();
                return;
            }
            position = duration;
            state = PlayerState.COMPLETED;
            if (onCompletionListener != null) onCompletionListener.onCompletion();
        }
    };
}
