// Stands in for the video editing SDK's NvsSize (a video stream's width and height).
package com.meicam.sdk;

public class NvsSize {
    public int width;
    public int height;

    NvsSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
