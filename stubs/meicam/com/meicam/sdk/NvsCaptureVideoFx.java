// Stands in for the video editing SDK's NvsCaptureVideoFx: an effect on the camera picture, kept
// with its parameters (this stand-in draws no picture).
package com.meicam.sdk;

import java.util.HashMap;
import java.util.Map;

public class NvsCaptureVideoFx {
    int index;
    private final Map<String, Double> floatValues = new HashMap<>();

    NvsCaptureVideoFx(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    public double getFloatVal(String paramName) {
        Double value = floatValues.get(paramName);
        return value == null ? 0 : value;
    }

    public void setFloatVal(String paramName, double value) {
        floatValues.put(paramName, value);
    }
}
