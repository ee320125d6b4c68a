// Stands in for the video editing SDK's NvsVideoTrack: video clips one after another.
package com.meicam.sdk;

public class NvsVideoTrack extends NvsTrack {

    /** null when the file does not exist. */
    public NvsVideoClip appendClip(String filePath) {
        NvsAVFileInfo info = NvsAVFileInfo.read(filePath);
        if (info == null) return null;
        return place(new NvsVideoClip(this, filePath, info.getDuration(), getDuration()));
    }

    public NvsVideoClip getClipByIndex(int clipIndex) {
        return clipIndex >= 0 && clipIndex < clips.size() ? (NvsVideoClip) clips.get(clipIndex) : null;
    }
}
