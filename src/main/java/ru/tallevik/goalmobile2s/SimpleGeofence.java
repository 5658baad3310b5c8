/*
 * Holds the fixed values of one circular geofence and turns them into a Play services Geofence
 * through Geofence.Builder.
 */
package ru.tallevik.goalmobile2s;

import com.google.android.gms.location.Geofence;

/**
 * A circular geofence: centre, radius in metres, expiry in milliseconds and the transition types.
 */
public class SimpleGeofence {
    private final String mId;
    private final double mLatitude;
    private final double mLongitude;
    private final float mRadius;
    private final long mExpirationDuration;
    private final int mTransitionType;

    public SimpleGeofence(String geofenceId, double latitude, double longitude, float radius,
                          long expiration, int transition) {
        mId = geofenceId;
        mLatitude = latitude;
        mLongitude = longitude;
        mRadius = radius;
        mExpirationDuration = expiration;
        mTransitionType = transition;
    }

    /**
     * Each call builds a new Geofence, whose request id names it in later location requests; the
     * transition value is passed as given, so it can be a bitwise OR of the Geofence transition
     * constants.
     */
    public Geofence toGeofence() {
        return new Geofence.Builder()
                .setRequestId(mId)
                .setCircularRegion(mLatitude, mLongitude, mRadius)
                .setExpirationDuration(mExpirationDuration)
                .setTransitionTypes(mTransitionType)
                .build();
    }
}
