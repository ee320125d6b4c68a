// Stands in for the video editing SDK's NvsAudioTrack: audio clips appended one after another or
// added at a timeline position.
package com.meicam.sdk;

public class NvsAudioTrack extends NvsTrack {

    /** null when the file does not exist. */
    public NvsAudioClip appendClip(String filePath) {
        return addClip(filePath, getDuration());
    }

    /** The part of the file from trimIn to trimOut (microseconds), after the last clip. */
    public NvsAudioClip appendClip(String filePath, long trimIn, long trimOut) {
        NvsAudioClip clip = appendClip(filePath);
        if (clip == null) return null;
        clip.changeTrimOutPoint(trimOut, false);
        clip.changeTrimInPoint(trimIn, false);
        return clip;
    }

    /** The whole file, starting at inPoint on the timeline. */
    public NvsAudioClip addClip(String filePath, long inPoint) {
        NvsAVFileInfo info = NvsAVFileInfo.read(filePath);
        if (info == null) return null;
        return place(new NvsAudioClip(this, filePath, info.getDuration(), inPoint));
    }

    public void removeAllClips() {
        clips.clear();
    }

    /** With keepSpace the later clips stay where they are, else they move up into the gap. */
    public boolean removeClip(int clipIndex, boolean keepSpace) {
        if (clipIndex < 0 || clipIndex >= clips.size()) return false;
        remove(clipIndex, keepSpace);
        return true;
    }

    public NvsAudioClip getClipByTimelinePosition(long timelinePos) {
        for (NvsClip clip : clips) {
            if (clip.inPoint <= timelinePos && timelinePos < clip.outPoint) return (NvsAudioClip) clip;
        }
        return null;
    }
}
