/*
 * Tests the geofence path, from the fence GeofenceSupporter registers to the notification.
 * deliver() plays the Play services' part: it fills a transition and a marshalled fence into the
 * PendingIntent GeofenceSupporter made, and sends it. It then runs
 * GeofenceTransitionsIntentService on the started intent and reads back notification 1000. event()
 * copies a sample event under a name dated minutes ago, so freshness and the .mrk confirmation
 * mark can be varied. The last two tests check that a suspended or twice-disabled connection
 * throws nothing, and that the map screen stores the point and radius the fence is built from.
 */
package ru.tallevik.goalmobile2s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class GeofenceTest {
    private final GoalMobileApp app = (GoalMobileApp) RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /** Copies a sample event under a name dated minutesAgo; returns its base path. */
    private String event(int minutesAgo) throws Exception {
        // The multiplication is done in long. Names have second resolution, so distinct minutesAgo
        // values give distinct names, and Files.copy never meets an existing target.
        String name = new SimpleDateFormat("yy-MM-dd-HH-mm-ss").format(new Date(System.currentTimeMillis() - minutesAgo * 60000L));
        String base = new File(app.getExternalFilesDir(null), name + "_cam1_1").getPath();
        // All three parts of the sample are copied, so the copy is a complete event.
        for (String ext : new String[] {".mp4", ".jpg", ".xml"})
            Files.copy(new File("stubs/events/26-12-17-07-00-05_cam1_1" + ext).toPath(), new File(base + ext).toPath());
        return base;
    }

    /** Play services' part: it fills the transition and the fence into the PendingIntent the app registered. */
    private Notification deliver(int transition) throws Exception {
        GeofenceSupporter supporter = new GeofenceSupporter(app);
        // Only after onConnected does mGeofenceRequestIntent exist; it is private, hence the
        // reflection below.
        supporter.onConnected(null); // no location permission here: the PendingIntent is made, not handed to addGeofences
        Field registered = GeofenceSupporter.class.getDeclaredField("mGeofenceRequestIntent");
        registered.setAccessible(true);
        // The fence is parcelled and marshalled to bytes, the form the geofence list extra
        // carries.
        Parcel p = Parcel.obtain();
        ((Parcelable) new SimpleGeofence("alarm_fence", 55.75, 37.62, 300, Geofence.NEVER_EXPIRE,
                Geofence.GEOFENCE_TRANSITION_ENTER).toGeofence()).writeToParcel(p, 0);
        ArrayList<byte[]> fences = new ArrayList<>();
        fences.add(p.marshall());
        // The bytes are already copied out by marshall(), so the parcel can go back to the pool.
        p.recycle();
        Intent fillIn = new Intent()
                .putExtra("com.google.android.location.intent.extra.transition", transition)
                .putExtra("com.google.android.location.intent.extra.geofence_list", fences);
        ((PendingIntent) registered.get(supporter)).send(app, 0, fillIn);
        // The PendingIntent starts the transition service; Robolectric records the start instead
        // of running it.
        Intent started = shadowOf(app).getNextStartedService();
        // handleIntent runs the service's work synchronously, so any notification is posted before
        // it is read.
        Robolectric.buildIntentService(GeofenceTransitionsIntentService.class, started).create().handleIntent();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // null when the service posted nothing under id 1000.
        return shadowOf(nm).getNotification(1000);
    }

    @Test
    public void enteringWithFreshUnconfirmedEventNotifies() throws Exception {
        // The event is five minutes old and has no .mrk, which counts as fresh and unconfirmed.
        event(5);
        Notification n = deliver(Geofence.GEOFENCE_TRANSITION_ENTER);
        assertNotNull(n);
        assertEquals(app.getString(R.string.fence_enter), n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("ru.tallevik.goalmobile2sv.channel_fence", n.getChannelId());
    }

    @Test
    public void noNotificationForConfirmedOrOldEventOrOtherTransition() throws Exception {
        String seen = event(5);
        // A .mrk beside the event marks it as confirmed, so entering the fence stays silent.
        new File(seen + ".mrk").createNewFile();
        assertNull(deliver(Geofence.GEOFENCE_TRANSITION_ENTER));

        // With fence_time "10", the 20-minute-old event is too old. The confirmed five-minute
        // event is still present and stays silent.
        prefs.edit().putString("fence_time", "10").commit();
        event(20);
        assertNull(deliver(Geofence.GEOFENCE_TRANSITION_ENTER));

        // A one-minute-old event is fresh, yet exit and dwell transitions still post nothing.
        event(1);
        assertNull(deliver(Geofence.GEOFENCE_TRANSITION_EXIT));
        assertNull(deliver(Geofence.GEOFENCE_TRANSITION_DWELL));
    }

    @Test
    public void suspendedOrRepeatedlyDisabledFenceThrowsNothing() throws Exception {
        GeofenceSupporter supporter = new GeofenceSupporter(app);
        Field client = GeofenceSupporter.class.getDeclaredField("mApiClient");
        client.setAccessible(true);
        supporter.onConnected(null); // an earlier session's PendingIntent stays
        client.set(supporter, new GoogleApiClient.Builder(app).addApi(LocationServices.API).build()); // not connected (yet)
        supporter.onConnectionSuspended(GoogleApiClient.ConnectionCallbacks.CAUSE_SERVICE_DISCONNECTED);
        supporter.setupGeofence(false);
        supporter.setupGeofence(false);
        // Disabling clears the client reference, and doing so a second time does not throw.
        assertNull(client.get(supporter));
    }

    @Test
    public void mapFromSettingsStoresRadiusAndPointForTheGeofence() {
        // setup() runs the full lifecycle, so the preference screen is inflated.
        Preferences settings = Robolectric.buildActivity(Preferences.class).setup().get();
        PreferenceCategory fence = (PreferenceCategory) settings.findPreference("fence_category");
        Intent open = null;
        // The last preference in the category that carries an intent is kept; it must open
        // MapActivity.
        for (int i = 0; i < fence.getPreferenceCount(); i++) {
            Preference p = fence.getPreference(i);
            if (p.getIntent() != null) open = p.getIntent();
        }
        assertEquals(MapActivity.class.getName(), open.getComponent().getClassName());

        // Without Play services no map arrives; the bar and the fragment's report still work.
        MapActivity map = Robolectric.buildActivity(MapActivity.class, open).setup().get();
        ((SeekBar) map.findViewById(R.id.radius)).setProgress(4);
        // Seek bar progress 4 reads 500 m, and the same value is expected as "rad" below.
        assertEquals("500м", ((TextView) map.findViewById(R.id.radius_value)).getText().toString());
        MyMapFragment frag = (MyMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.container);
        // The map click stands for the user's choice of point and is expected to store lat and lng
        // in the default preferences.
        frag.onMapClick(new LatLng(55.75, 37.62));

        // GeofenceSupporter.setupGeofence builds its fence from these values
        Geofence g = new SimpleGeofence("alarm_fence", prefs.getFloat("lat", 0), prefs.getFloat("lng", 0),
                prefs.getFloat("rad", 100), Geofence.NEVER_EXPIRE, Geofence.GEOFENCE_TRANSITION_ENTER).toGeofence();
        // lat and lng are stored as floats, hence the 1e-5 tolerance.
        assertEquals(55.75, g.getLatitude(), 1e-5);
        assertEquals(37.62, g.getLongitude(), 1e-5);
        assertEquals(500f, g.getRadius(), 0);
        assertEquals(Geofence.NEVER_EXPIRE, g.getExpirationTime());
        assertEquals(Geofence.GEOFENCE_TRANSITION_ENTER, g.getTransitionTypes());
    }
}
