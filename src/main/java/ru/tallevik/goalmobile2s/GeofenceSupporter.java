/*
 * Registers one geofence around a point saved in default shared preferences through Google Play
 * services and, optionally, periodic high-accuracy location updates, both delivered as
 * PendingIntents to GeofenceTransitionsIntentService. setupGeofence(true) reads the point, builds
 * and connects a GoogleApiClient and prepares the geofence list. The registration itself waits for
 * the asynchronous onConnected callback, which builds the intents and adds the requests only if
 * fine-location permission is granted. setupGeofence(false) removes both registrations and
 * disconnects. The client, the geofence list and both intents are instance fields, so disabling
 * affects only registrations made through the same instance.
 */
package ru.tallevik.goalmobile2s;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.List;

public class GeofenceSupporter implements GoogleApiClient.ConnectionCallbacks,
                                          GoogleApiClient.OnConnectionFailedListener {

    /**
     * Request code passed both to the Play services error dialog and to startResolutionForResult;
     * the Activity gets it back with the result of either.
     */
    private final static int REQUEST_GOOGLE_PLAY_SERVICES = 1972;
    /**
     * Read by getGeofencingRequest. It is created only in setupGeofence(true), together with a new
     * client, and holds exactly one geofence.
     */
    private List<Geofence> mGeofences;
    /**
     * Null until setupGeofence(true) starts a connection, and again after a disable. While it is
     * non-null, setupGeofence(true) builds no second client.
     */
    private GoogleApiClient mApiClient;
    /**
     * Assigned in onConnected and not cleared on disable, so it may outlive the connection it was
     * registered on.
     */
    private PendingIntent mGeofenceRequestIntent;
    /**
     * Assigned only when the fence_gps preference was true at connect time; otherwise it stays
     * null or keeps a value from an earlier connection.
     */
    private PendingIntent mLocationUpdateIntent;
    private LocationServices mLocationService;
    /**
     * Whether this is an Activity decides if errors are shown as a dialog or toast at all.
     */
    private Context mContext;
    private SharedPreferences prefs;

    /**
     * Set as the action of the location-update intent so that it differs from the geofence intent
     * sent to the same service.
     */
    public static final String UPDATE_LOCATION_ACTION = "ru.tallevik.goalmobile2s.updatelocation";

    public GeofenceSupporter(Context context) {
        mContext = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * With enable false, the removals still use mApiClient, so they must run before disconnect and
     * before the client is nulled. The intents may be left from an earlier session, so they run only
     * on a connected client: on a null one (a second disable) or one still connecting they throw.
     */
    public void setupGeofence(boolean enable) {
        if (!enable) {
            boolean connected = mApiClient!=null && mApiClient.isConnected();
            if (mGeofenceRequestIntent!=null && connected)
                LocationServices.GeofencingApi.removeGeofences(mApiClient, mGeofenceRequestIntent);
            if (mLocationUpdateIntent!=null && connected)
                LocationServices.FusedLocationApi.removeLocationUpdates(mApiClient, mLocationUpdateIntent);
            if (mApiClient!=null) {
                mApiClient.disconnect();
                mApiClient = null;
            }
            return;
        }
        // A stored 0 for either coordinate counts as "no point set", and no fence is created; the
        // radius defaults to 100 metres.
        float lat = prefs.getFloat("lat",0);
        float lng = prefs.getFloat("lng",0);
        float rad = prefs.getFloat("rad",100);

        if (lat !=0 && lng!=0) {
            // If Play services are missing, UI may be shown and mApiClient stays null, so a later
            // call retries. If a client already exists, the call does nothing even when the saved
            // point changed; a new point takes effect only after a disable.
            if (isGooglePlayServicesAvailable() && mApiClient == null) {
                mApiClient = new GoogleApiClient.Builder(mContext)
                        .addApi(LocationServices.API)
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this)
                        .build();
                // connect() returns at once; the geofence built below is only read later, in
                // onConnected.
                mApiClient.connect();
                mGeofences = new ArrayList<Geofence>();
                // The fence never expires and reports entering only.
                SimpleGeofence gf = new SimpleGeofence("alarm_fence",lat,lng,rad,Geofence.NEVER_EXPIRE,Geofence.GEOFENCE_TRANSITION_ENTER);
                mGeofences.add(gf.toGeofence());
            }
        }
    }

    /**
     * Returns true only for SUCCESS. Otherwise, if the context is an Activity, it shows the Play
     * services resolution dialog for user-resolvable errors or a toast for the rest; it returns
     * false either way, and from a non-Activity context it fails silently.
     */
    private boolean isGooglePlayServicesAvailable() {
        GoogleApiAvailability googleAvailability = GoogleApiAvailability.getInstance();
        int status = googleAvailability.isGooglePlayServicesAvailable(mContext);
        if(status == ConnectionResult.SUCCESS) {
            return true;
        } else {
            if (googleAvailability.isUserResolvableError(status)) {
                if (mContext instanceof Activity) {
                    googleAvailability.getErrorDialog((Activity)mContext, status,
                            REQUEST_GOOGLE_PLAY_SERVICES).show();
                }
            }
            else {
                if (mContext instanceof Activity) {
                    Toast toast =Toast.makeText(mContext, mContext.getString(R.string.gpservices_error),
                            Toast.LENGTH_LONG);
                    // The toast is shown at the top of the screen, 100 px down.
                    toast.setGravity(Gravity.TOP,0,100);
                    toast.show();
                }
            }

            return false;
        }
    }

    /**
     * Starts the resolution only when one exists and the context is an Activity; a failed launch,
     * or a result without a resolution, shows the error toast instead. Nothing retries here, and
     * mApiClient stays non-null, so setupGeofence(true) builds no new client until a disable.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        if (connectionResult.hasResolution()) {
            try {
                if (mContext instanceof Activity) {
                    connectionResult.startResolutionForResult(
                        (Activity) mContext,
                        REQUEST_GOOGLE_PLAY_SERVICES);
                }
            } catch (IntentSender.SendIntentException e) {
                if (mContext instanceof Activity) {
                    Toast toast =Toast.makeText(mContext, mContext.getString(R.string.gpservices_error),
                            Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.TOP,0,100);
                    toast.show();
                }
            }
        } else {
            connectionResult.getErrorCode();
            if (mContext instanceof Activity) {
                Toast toast =Toast.makeText(mContext, mContext.getString(R.string.gpservices_error),
                        Toast.LENGTH_LONG);
                toast.setGravity(Gravity.TOP,0,100);
                toast.show();
            }
        }
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        // The intents are built before the permission check, so even without permission a later
        // disable finds them set and calls removal on them.
        mGeofenceRequestIntent = getGeofenceTransitionPendingIntent();
        // fence_gps is read at connect time, not when setupGeofence is called.
        boolean bFused = prefs.getBoolean("fence_gps",false);
        if (bFused)
            mLocationUpdateIntent = getLocationUpdatePendingIntent();
        // Without fine-location permission nothing is registered and the connection stays open;
        // granting permission later does not register anything until a disable followed by
        // setupGeofence(true).
        if (ContextCompat.checkSelfPermission(mContext,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) { // permission failed at runtime
            return;
        } else {
            LocationServices.GeofencingApi.addGeofences(
                    mApiClient,
                    // The GeofenceRequest object.
                    getGeofencingRequest(),
                    // A pending intent that that is reused when calling removeGeofences(). This
                    // pending intent is used to generate an intent when a matched geofence
                    // transition is observed.
                    mGeofenceRequestIntent
            );
            if (bFused) {
                LocationServices.FusedLocationApi.requestLocationUpdates(
                        mApiClient, getLocationRequest(), mLocationUpdateIntent);
            }
        }
    }

    /**
     * Only geofences are removed here, and only while the client still counts as connected; a
     * removal on a disconnected client throws. Location updates stay requested.
     */
    @Override
    public void onConnectionSuspended(int i) {
        if (mGeofenceRequestIntent!=null && mApiClient.isConnected())
            LocationServices.GeofencingApi.removeGeofences(mApiClient, mGeofenceRequestIntent);
    }

    /**
     * INITIAL_TRIGGER_ENTER fires the fence at once if the device is already inside when it is
     * added. mGeofences is filled before connect, so it is set whenever onConnected runs.
     */
    private GeofencingRequest getGeofencingRequest() {
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
        builder.addGeofences(mGeofences);
        return builder.build();
    }

    /**
     * Asks for high-accuracy fixes every 30 s (30 * 1000 = 30000 ms) and accepts them as often as
     * every 10 s.
     */
    private LocationRequest getLocationRequest() {
        return LocationRequest
                .create()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setInterval(30 * 1000)
                .setFastestInterval(10*1000);
    }

    /**
     * Request code 0 with no action. FLAG_UPDATE_CURRENT keeps the same PendingIntent identity
     * across connections, so one built later still matches an earlier registration for removal.
     * FLAG_MUTABLE lets Play services fill in the event extras.
     */
    private PendingIntent getGeofenceTransitionPendingIntent() {
        Intent intent = new Intent(mContext, GeofenceTransitionsIntentService.class);
        return PendingIntent.getService(
                mContext,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

    }

    /**
     * Request code 1 and UPDATE_LOCATION_ACTION keep this PendingIntent separate from the geofence
     * one, so removing one registration leaves the other in place.
     */
    private PendingIntent getLocationUpdatePendingIntent() {
        Intent intent = new Intent(mContext, GeofenceTransitionsIntentService.class);
        intent.setAction(UPDATE_LOCATION_ACTION);
        return PendingIntent.getService(
                mContext,
                1,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
    }

}
