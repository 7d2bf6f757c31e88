/*
 * Stand-in for the Baidu location SDK (a device): hands the device's last known location from
 * android.location.LocationManager to the registered listeners on start() and requestLocation().
 */
package com.baidu.location;

public interface BDLocationListener {
    void onReceiveLocation(BDLocation location);
}
