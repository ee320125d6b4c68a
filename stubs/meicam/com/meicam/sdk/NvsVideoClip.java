// Stands in for the video editing SDK's NvsVideoClip: a video file on a video track, with its
// playback speed and an extra rotation (0-3, quarter turns) for the picture.
package com.meicam.sdk;

public class NvsVideoClip extends NvsClip {
    private int extraVideoRotation;

    NvsVideoClip(NvsTrack track, String filePath, long fileDuration, long inPoint) {
        super(track, filePath, fileDuration, inPoint);
    }

    /** The clip plays speed times as fast, so it lasts 1/speed as long on the timeline. */
    public void changeSpeed(float speed) {
        if (speed <= 0) return;
        this.speed = speed;
        relength(true);
    }

    public int getExtraVideoRotation() {
        return extraVideoRotation;
    }

    public void setExtraVideoRotation(int rotation) {
        extraVideoRotation = rotation;
    }
}
