// Stands in for the video editing SDK's NvsAudioClip: an audio file on an audio track.
package com.meicam.sdk;

public class NvsAudioClip extends NvsClip {
    NvsAudioClip(NvsTrack track, String filePath, long fileDuration, long inPoint) {
        super(track, filePath, fileDuration, inPoint);
    }
}
