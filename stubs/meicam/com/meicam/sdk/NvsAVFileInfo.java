// Stands in for the video editing SDK's NvsAVFileInfo: what Android's MediaMetadataRetriever
// reads from a media file (duration in microseconds, first video stream's size and rotation).
package com.meicam.sdk;

import android.media.MediaMetadataRetriever;

import java.io.File;
import java.io.IOException;

public class NvsAVFileInfo {
    private long duration;
    private int width;
    private int height;
    private int rotation;

    /** null when the file does not exist; zeros for what the file does not tell. */
    static NvsAVFileInfo read(String path) {
        if (path == null || !new File(path).exists()) return null;
        NvsAVFileInfo info = new NvsAVFileInfo();
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            info.duration = number(retriever, MediaMetadataRetriever.METADATA_KEY_DURATION) * 1000;
            info.width = (int) number(retriever, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            info.height = (int) number(retriever, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            // 0, 1, 2, 3 for 0, 90, 180, 270 degrees
            info.rotation = (int) (number(retriever, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION) / 90);
        } catch (RuntimeException unreadable) {
            // not a media file the platform can read: no duration, no picture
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

    public long getDuration() {
        return duration;
    }

    public NvsSize getVideoStreamDimension(int streamIndex) {
        return new NvsSize(width, height);
    }

    public int getVideoStreamRotation(int streamIndex) {
        return rotation;
    }
}
