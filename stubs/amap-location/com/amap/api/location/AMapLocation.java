// Stands in for the AMap location SDK's AMapLocation: a fix (errorCode 0) with its place names,
// or a failure (errorCode not 0).
package com.amap.api.location;

public class AMapLocation {
    private final int errorCode;
    private final double latitude;
    private final double longitude;
    private final String city;
    private final String district;

    AMapLocation(int errorCode, double latitude, double longitude, String city, String district) {
        this.errorCode = errorCode;
        this.latitude = latitude;
        this.longitude = longitude;
        this.city = city;
        this.district = district;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /** "" when the place is not known. */
    public String getCity() {
        return city;
    }

    public String getDistrict() {
        return district;
    }
}
