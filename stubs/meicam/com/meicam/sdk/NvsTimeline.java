// Stands in for the video editing SDK's NvsTimeline: the tracks of one edit and its output format.
package com.meicam.sdk;

import java.util.ArrayList;
import java.util.List;

public class NvsTimeline {
    final NvsVideoResolution videoResolution;
    final List<NvsVideoTrack> videoTracks = new ArrayList<>();
    final List<NvsAudioTrack> audioTracks = new ArrayList<>();

    NvsTimeline(NvsVideoResolution videoResolution) {
        this.videoResolution = videoResolution;
    }

    public NvsVideoTrack appendVideoTrack() {
        NvsVideoTrack track = new NvsVideoTrack();
        videoTracks.add(track);
        return track;
    }

    public NvsAudioTrack appendAudioTrack() {
        NvsAudioTrack track = new NvsAudioTrack();
        audioTracks.add(track);
        return track;
    }

    /** Microseconds; the video sets the length (audio past the video's end is not played). */
    public long getDuration() {
        long duration = 0;
        for (NvsVideoTrack track : videoTracks) duration = Math.max(duration, track.getDuration());
        return duration;
    }

    /** The video clip shown at a timeline position, or null. */
    NvsVideoClip videoClipAt(long position) {
        for (NvsVideoTrack track : videoTracks) {
            for (NvsClip clip : track.clips) {
                if (clip.inPoint <= position && (position < clip.outPoint || clip.outPoint == clip.inPoint)) {
                    return (NvsVideoClip) clip;
                }
            }
        }
        return null;
    }
}
