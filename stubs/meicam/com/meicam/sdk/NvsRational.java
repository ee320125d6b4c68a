// Stands in for the video editing SDK's NvsRational (a fraction: frame rate, aspect ratio).
package com.meicam.sdk;

public class NvsRational {
    public int num;
    public int den;

    public NvsRational(int num, int den) {
        this.num = num;
        this.den = den;
    }
}
