/*
 * Stand-in for the Baidu location SDK (a device): hands the device's last known location from
 * android.location.LocationManager to the registered listeners on start() and requestLocation().
 */
package com.baidu.location;

public class LocationClientOption {
    private String coorType;
    private int scanSpan;

    public void setCoorType(String coorType) {
        this.coorType = coorType;
    }

    public void setScanSpan(int scanSpan) {
        this.scanSpan = scanSpan;
    }
}
