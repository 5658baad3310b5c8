/*
 * Keeps a geofence centre and radius across the newInstance arguments, the saved state and map
 * clicks, and draws them once the map arrives asynchronously. onCreate restores the centre from
 * the saved state, or else from the arguments, and then requests the map. onMapReady installs the
 * click listener and, if a centre exists, draws the fence and moves the camera. A click replaces
 * the centre, redraws the fence and reports the point to the host, which is cast to the listener
 * in onAttach. The map, marker and circle are shared by showFence and ChangeRadius, and both touch
 * map objects only once those objects exist.
 */
package ru.tallevik.goalmobile2s;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Map of the geofence: a marker at the centre and the circle of the radius. A touch on the map
 * moves the centre and reports it to the host. Without Google Play services no map arrives and
 * only the reports and radius changes are kept.
 */
public class MyMapFragment extends SupportMapFragment
        implements OnMapReadyCallback, GoogleMap.OnMapClickListener {

    // Implemented by the hosting Activity
    public interface OnLatLngChangedListener {
        void onLatLngChanged(double lat, double lng);
    }

    /**
     * The same keys serve the arguments and the saved state, so onCreate reads both bundles the
     * same way.
     */
    private static final String ARG_LAT = "lat";
    private static final String ARG_LNG = "lng";
    private static final String ARG_RAD = "rad";

    private LatLng mCenter;
    /**
     * This default stays when no bundle carries a radius, and the first circle is drawn with it.
     */
    private double mRadius = 100.0;
    private GoogleMap mMap;
    private Marker mMarker;
    private Circle mCircle;
    private OnLatLngChangedListener mCallback;

    public static MyMapFragment newInstance() {
        return new MyMapFragment();
    }

    public static MyMapFragment newInstance(double lat, double lng, double rad) {
        MyMapFragment f = new MyMapFragment();
        Bundle args = new Bundle();
        args.putDouble(ARG_LAT, lat);
        args.putDouble(ARG_LNG, lng);
        args.putDouble(ARG_RAD, rad);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the attaching Context does not implement
        // OnLatLngChangedListener.
        mCallback = (OnLatLngChangedListener) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The saved state holds the point chosen since the arguments were set.
        Bundle b = savedInstanceState != null ? savedInstanceState : getArguments();
        // Only the latitude key is tested; if a bundle lacks longitude, getDouble returns its 0.0
        // default.
        if (b != null && b.containsKey(ARG_LAT)) {
            mCenter = new LatLng(b.getDouble(ARG_LAT), b.getDouble(ARG_LNG));
            mRadius = b.getDouble(ARG_RAD, mRadius);
        }
        getMapAsync(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // When no centre exists nothing is written, so on recreation onCreate keeps the default
        // radius.
        if (mCenter != null) {
            outState.putDouble(ARG_LAT, mCenter.latitude);
            outState.putDouble(ARG_LNG, mCenter.longitude);
            outState.putDouble(ARG_RAD, mRadius);
        }
    }

    @Override
    public void onMapReady(GoogleMap map) {
        mMap = map;
        mMap.setOnMapClickListener(this);
        if (mCenter != null) {
            showFence();
            // The zoom level 15 is applied only on first display; later clicks redraw the fence
            // without moving the camera.
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mCenter, 15));
        }
    }

    @Override
    public void onMapClick(LatLng point) {
        mCenter = point;
        showFence();
        if (mCallback != null)
            mCallback.onLatLngChanged(point.latitude, point.longitude);
    }

    /**
     * Before the map is ready only mRadius changes, and showFence later draws the circle with it.
     */
    public void ChangeRadius(double rad) {
        mRadius = rad;
        if (mCircle != null)
            mCircle.setRadius(rad);
    }

    private void showFence() {
        if (mMap == null)
            return;
        // The marker and circle are always created together, so a non-null marker means the else
        // branch also has a circle; 0x30FF0000 is an ARGB red with alpha 0x30 of 0xFF, a
        // translucent fill.
        if (mMarker == null) {
            mMarker = mMap.addMarker(new MarkerOptions().position(mCenter));
            mCircle = mMap.addCircle(new CircleOptions().center(mCenter).radius(mRadius)
                    .strokeColor(Color.RED).strokeWidth(2).fillColor(0x30FF0000));
        } else {
            mMarker.setPosition(mCenter);
            mCircle.setCenter(mCenter);
        }
    }
}
