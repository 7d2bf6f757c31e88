/*
 * Stand-in for the Baidu location SDK (a device): hands the device's last known location from
 * android.location.LocationManager to the registered listeners on start() and requestLocation().
 */
package com.baidu.location;

public class BDLocation {
    private final double latitude;
    private final double longitude;

    BDLocation(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
