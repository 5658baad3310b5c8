/*
 * Shows a map fragment with a radius slider and keeps the chosen centre and radius in the default
 * shared preferences. On creation it reads the stored latitude, longitude and radius, sets the
 * slider from the radius, and attaches a MyMapFragment built from the stored point unless one is
 * already present. When the slider moves, the new radius goes to the fragment and is stored. When
 * the fragment reports a moved centre through onLatLngChanged, the coordinates are stored.
 */
package ru.tallevik.goalmobile2s;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

public class MapActivity  extends FragmentActivity implements MyMapFragment.OnLatLngChangedListener {

    public static final String PREF_LAT = "lat";
    public static final String PREF_LNG = "lng";
    public static final String PREF_RAD = "rad";

    private static final String MAPFRAGTAG = "MAPFRAGTAG";

    private SharedPreferences settings;

    private TextView mRadiusView;
    private SeekBar mRadiusBar;


    private MyMapFragment myMapFrag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.map);

        // Access the Shared Preferences
        settings = PreferenceManager.getDefaultSharedPreferences(this);
        float lat =  settings.getFloat(PREF_LAT, 0);
        float lng = settings.getFloat(PREF_LNG, 0 );
        // The radius defaults to 100 when none is stored, which maps to slider position 0.
        float rad = settings.getFloat(PREF_RAD, (float) 100.0 );

        mRadiusBar=(SeekBar)findViewById(R.id.radius);
        mRadiusView=(TextView)findViewById(R.id.radius_value);

        mRadiusBar.setProgress( TranslateRadiusToBarValue(rad));
        mRadiusView.setText(Integer.toString( (int)rad) + "м");

        // A fragment that the fragment manager kept across recreation is found by its tag and
        // reused, so only one map fragment is added.
        myMapFrag = (MyMapFragment) getSupportFragmentManager().findFragmentByTag(MAPFRAGTAG);
        if (myMapFrag == null) {
            // A stored point counts only when both coordinates are non-zero. If either is exactly
            // 0, the fragment is created with its no-argument default.
            if ( lat!=0 && lng!=0 ){
                // create last position
                myMapFrag = MyMapFragment.newInstance( lat, lng, rad );
            } else {
                // to default
                myMapFrag = MyMapFragment.newInstance(); //first start
            }
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.container, myMapFrag, MAPFRAGTAG)
                    .commit();
        }

        // The listener is registered after the initial setProgress, so restoring the slider
        // neither writes the radius back nor calls the fragment.
        mRadiusBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                double dist = TranslateBarToRadiusValue(progress);
                mRadiusView.setText( Integer.toString((int)dist) + "м");
                // myMapFrag is always set by now, either found by tag or newly created above.
                myMapFrag.ChangeRadius(dist);
                // We need an Editor object to make preference changes.
                SharedPreferences.Editor editor = settings.edit();
                editor.putFloat(PREF_RAD, (float) dist);
                // Commit the edits!
                editor.commit();

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    /**
     * Called by {@link MyMapFragment}
     */
    @Override
    public void onLatLngChanged(double lat, double lng) {

        // We need an Editor object to make preference changes.
        SharedPreferences.Editor editor = settings.edit();
        editor.putFloat(PREF_LAT, (float) lat);
        editor.putFloat(PREF_LNG, (float) lng);

        // Commit the edits!
        editor.commit();
    }


    private double TranslateBarToRadiusValue( int bar){
        // Each slider step adds 100: step 0 gives 100 and step 4 gives 500.
        return bar*100.0 + 100.0;
    }

    private int TranslateRadiusToBarValue( double radius){
        // This is the inverse of the mapping above, truncated by the int cast: 500 gives 4, and
        // 250 gives (150/100) = 1.5, which becomes 1.
        return (int) ((radius - 100.0 )/ 100.0);
    }

}
