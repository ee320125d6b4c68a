// Stands in for the video editing SDK's NvsTrack: the clips of one track in timeline order, and
// the track's volume gain.
package com.meicam.sdk;

import java.util.ArrayList;
import java.util.List;

public abstract class NvsTrack {
    final List<NvsClip> clips = new ArrayList<>();
    private final NvsVolume volume = new NvsVolume(1f, 1f);

    public int getClipCount() {
        return clips.size();
    }

    public void setVolumeGain(float leftVolumeGain, float rightVolumeGain) {
        volume.leftVolume = leftVolumeGain;
        volume.rightVolume = rightVolumeGain;
    }

    public NvsVolume getVolumeGain() {
        return new NvsVolume(volume.leftVolume, volume.rightVolume);
    }

    /** The end of the last clip on the timeline. */
    long getDuration() {
        long end = 0;
        for (NvsClip clip : clips) end = Math.max(end, clip.outPoint);
        return end;
    }

    /** Puts the clip in timeline order and renumbers the clips. */
    <C extends NvsClip> C place(C clip) {
        int at = 0;
        while (at < clips.size() && clips.get(at).inPoint <= clip.inPoint) at++;
        clips.add(at, clip);
        renumber();
        return clip;
    }

    void remove(int index, boolean keepSpace) {
        NvsClip removed = clips.remove(index);
        renumber();
        if (!keepSpace && index < clips.size()) shiftAfter(removed, removed.inPoint - removed.outPoint);
    }

    void shiftAfter(NvsClip clip, long delta) {
        for (NvsClip other : clips) {
            if (other != clip && other.inPoint >= clip.inPoint && delta != 0) {
                other.inPoint += delta;
                other.outPoint += delta;
            }
        }
    }

    private void renumber() {
        for (int i = 0; i < clips.size(); i++) clips.get(i).index = i;
    }
}
