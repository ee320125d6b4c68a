// Stands in for the AMap location SDK's AMapLocationClient. It hands on to Android: the newest
// last known location of the LocationManager's providers, and the Geocoder for the city
// (locality) and district (sub-locality). It answers once per startLocation, on the main thread,
// unless stopLocation or onDestroy comes first.
// errorCode: 0 a fix; 12 no location permission; 4 no location known yet.
package com.amap.api.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.List;

public class AMapLocationClient {
    private static final int NO_PERMISSION = 12;
    private static final int NO_LOCATION = 4;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AMapLocationClientOption option = new AMapLocationClientOption();
    private AMapLocationListener listener;

    public AMapLocationClient(Context context) {
        this.context = context.getApplicationContext();
    }

    public void setLocationOption(AMapLocationClientOption option) {
        this.option = option;
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    public void startLocation() {
        new Thread(() -> {
            AMapLocation location = locate();
            handler.post(() -> {
                if (listener != null) listener.onLocationChanged(location);
            });
        }).start();
    }

    // Drops an answer not yet delivered.
    public void stopLocation() {
        handler.removeCallbacksAndMessages(null);
    }

    public void onDestroy() {
        stopLocation();
        listener = null;
    }

    private AMapLocation locate() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location newest = null;
        try {
            for (String provider : manager.getAllProviders()) {
                Location known = manager.getLastKnownLocation(provider);
                if (known != null && (newest == null || known.getTime() > newest.getTime())) newest = known;
            }
        } catch (SecurityException e) {
            return new AMapLocation(NO_PERMISSION, 0, 0, "", "");
        }
        if (newest == null) return new AMapLocation(NO_LOCATION, 0, 0, "", "");
        String city = "";
        String district = "";
        try {
            List<Address> addresses = new Geocoder(context).getFromLocation(newest.getLatitude(), newest.getLongitude(), 1);
            if (addresses != null && !addresses.isEmpty()) {
                Address address = addresses.get(0);
                if (address.getLocality() != null) city = address.getLocality();
                if (address.getSubLocality() != null) district = address.getSubLocality();
            }
        } catch (IOException | RuntimeException noGeocoder) {
            // a fix without place names
        }
        return new AMapLocation(0, newest.getLatitude(), newest.getLongitude(), city, district);
    }
}
