package com.sydedex.api.common.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.transsion.core.CoreUtil;

/**
 * The last known location, read once on creation from the network, GPS or passive provider. Both
 * coordinates are 0 when there is none or the location permission is missing.
 */
public class LocationHelper {

    private double latitude;
    private double longitude;

    public LocationHelper() {
        try {
            LocationManager lm = (LocationManager) CoreUtil.getContext().getSystemService(Context.LOCATION_SERVICE);
            for (String provider : new String[]{LocationManager.NETWORK_PROVIDER,
                    LocationManager.GPS_PROVIDER, LocationManager.PASSIVE_PROVIDER}) {
                Location location = lm.getLastKnownLocation(provider);
                if (location != null) {
                    latitude = location.getLatitude();
                    longitude = location.getLongitude();
                    return;
                }
            }
        } catch (Throwable t) {
            Logger.sdkLogger.d("get location error: " + t);
        }
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
