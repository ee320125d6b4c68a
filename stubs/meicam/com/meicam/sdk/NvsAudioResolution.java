// Stands in for the video editing SDK's NvsAudioResolution (a timeline's audio format).
package com.meicam.sdk;

public class NvsAudioResolution {
    public int sampleRate;
    public int channelCount;
}
