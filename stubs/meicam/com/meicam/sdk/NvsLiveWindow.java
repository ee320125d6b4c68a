// Stands in for the video editing SDK's NvsLiveWindow, the view the engine renders the camera or
// a timeline into. This stand-in renders nothing; the view keeps its fill mode.
package com.meicam.sdk;

import android.content.Context;
import android.view.View;

public class NvsLiveWindow extends View {
    public static final int FILLMODE_PRESERVEASPECTFIT = 1;

    private int fillMode;

    public NvsLiveWindow(Context context) {
        super(context);
    }

    public int getFillMode() {
        return fillMode;
    }

    public void setFillMode(int fillMode) {
        this.fillMode = fillMode;
    }
}
