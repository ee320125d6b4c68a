// Stands in for the video editing SDK's NvsCaptureVideoFx: an effect on the camera picture, kept
// with the built-in effect name it was appended with and its parameters (this stand-in draws no picture).
package com.meicam.sdk;

import java.util.HashMap;
import java.util.Map;

public class NvsCaptureVideoFx {
    int index;
    final String name;
    private final Map<String, Double> floatValues = new HashMap<>();

    NvsCaptureVideoFx(int index, String name) {
        this.index = index;
        this.name = name;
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
