// Stands in for the video editing SDK's NvsClip: a media file placed on a track. Times are
// microseconds; trimIn/trimOut are points in the file, inPoint/outPoint points on the timeline.
package com.meicam.sdk;

public class NvsClip {
    private final String filePath;
    private final long fileDuration;
    final NvsTrack track;
    int index;
    long inPoint;
    long outPoint;
    long trimIn;
    long trimOut;
    float speed = 1f;

    NvsClip(NvsTrack track, String filePath, long fileDuration, long inPoint) {
        this.track = track;
        this.filePath = filePath;
        this.fileDuration = fileDuration;
        this.inPoint = inPoint;
        this.trimOut = fileDuration;
        this.outPoint = inPoint + fileDuration;
    }

    public String getFilePath() {
        return filePath;
    }

    public int getIndex() {
        return index;
    }

    public long getInPoint() {
        return inPoint;
    }

    public long getOutPoint() {
        return outPoint;
    }

    public long getTrimIn() {
        return trimIn;
    }

    public long getTrimOut() {
        return trimOut;
    }

    /** With affectSibling the clips after this one move with its new length. */
    public long changeTrimInPoint(long newTrimInPoint, boolean affectSibling) {
        trimIn = Math.max(0, Math.min(newTrimInPoint, trimOut));
        relength(affectSibling);
        return trimIn;
    }

    public long changeTrimOutPoint(long newTrimOutPoint, boolean affectSibling) {
        trimOut = Math.max(trimIn, Math.min(newTrimOutPoint, fileDuration));
        relength(affectSibling);
        return trimOut;
    }

    void relength(boolean affectSibling) {
        long newOutPoint = inPoint + (long) ((trimOut - trimIn) / speed);
        long delta = newOutPoint - outPoint;
        outPoint = newOutPoint;
        if (affectSibling) track.shiftAfter(this, delta);
    }
}
