// Stands in for the video editing SDK's NvsVolume (a track's left and right gain).
package com.meicam.sdk;

public class NvsVolume {
    public float leftVolume;
    public float rightVolume;

    NvsVolume(float leftVolume, float rightVolume) {
        this.leftVolume = leftVolume;
        this.rightVolume = rightVolume;
    }
}
