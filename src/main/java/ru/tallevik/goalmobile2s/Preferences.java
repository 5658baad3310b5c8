/*
 * Shows one of two preference screens, chosen by the boolean "aay" intent extra, and passes each
 * edited setting to the application's business logic through a SharedPreferences change listener.
 * onCreate loads the screen, wires click handlers (config export and import through the document
 * picker, sharing the registration token, opening notification channel settings on API 26+ or
 * recording custom sounds below it) and builds the listener. onResume registers the listener and
 * stops a running MQTTService; onPause unregisters it and restarts the service if it had been
 * running. The recorder, media player and recording flag are shared by the click handlers and the
 * lifecycle methods.
 */
package ru.tallevik.goalmobile2s;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Uses the deprecated PreferenceActivity API (addPreferencesFromResource, findPreference), hence
 * the suppressed warnings; the class is also the recorder's error and info listener, attached in
 * onResume.
 */
@SuppressWarnings("deprecation")
public class Preferences extends PreferenceActivity
      implements MediaRecorder.OnErrorListener, MediaRecorder.OnInfoListener {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Kept so the listener's rotate_widget branch can pass a Context to the widget update.
    context = this;
    // Cleared here and set for real in onResume from the service's running state.
    bRestartService = false;
    // The "aay" layout holds fewer preferences, so every lookup of a key that only exists in the
    // full layout sits behind a !bAAY check; a missing key would give a null preference.
    boolean bAAY = getIntent().getBooleanExtra( "aay", false );
    bRecordingCustomSound = false;
    // Created once per activity and released in onDestroy; it plays back a custom sound right
    // after it is recorded.
    mediaPlayer = new MediaPlayer();
    addPreferencesFromResource( bAAY ? R.layout.aay_preferences : R.layout.preferences);
    prefs = PreferenceManager.getDefaultSharedPreferences(this);
    if (!bAAY) {
      cf_pref = (ChooseFolderPreference) findPreference("choose_folder");
      cf_pref.SetPrefActivity(this);
      // The layout's summary is saved before it is replaced, so the listener can restore it when
      // the folder path is cleared.
      defSummary = cf_pref.getSummary().toString();
      // An empty string means no folder has been chosen, so the layout's summary stays.
      String path = prefs.getString("choose_folder", "");
      if (!path.equals(""))
        cf_pref.setSummary(path);
      Preference button = findPreference("save_config");
      button.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

        public boolean onPreferenceClick(Preference preference) {
          // The user picks where to create the file; the chosen Uri comes back in onActivityResult
          // under SAVE_CONFIG.
          Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
          // Filter to only show results that can be "opened", such as a
          // file (as opposed to a list of contacts or timezones)
          intent.addCategory(Intent.CATEGORY_OPENABLE);
          intent.setType("text/plain");
          intent.putExtra(Intent.EXTRA_TITLE, "config");

          startActivityForResult(intent, SAVE_CONFIG);

          return true;
        }
      });
      button = findPreference("load_config");
      button.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
        public boolean onPreferenceClick(Preference preference) {
          // The user picks an existing text document; the Uri comes back in onActivityResult under
          // LOAD_CONFIG.
          Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
          // Filter to only show results that can be "opened", such as a
          // file (as opposed to a list of contacts or timezones)
          i.addCategory(Intent.CATEGORY_OPENABLE);

          i.setType("text/plain");

          startActivityForResult(i, LOAD_CONFIG);

          return true;
        } // onPreferenceClick
      });
    } // !bAAY
    guard_pref = (ListPreference) findPreference("guarded_obj");
    // Summary shows the stored guarded object, or the default name when nothing is stored yet.
    String first_guarded_object = prefs.getString("guarded_obj", "Офис" );
    guard_pref.setSummary(first_guarded_object);
    if (!bAAY) {
      filter_pref = ( ListPreference ) findPreference( "filter" );
      // The stored value is read and set back through the preference; the change listener is not
      // registered yet, so this does not reach the business logic.
      String filter_value = filter_pref.getValue();
      filter_pref.setValue( filter_value );

      delayed_notif = ( EditTextPreference ) findPreference( "delayed_notification" );
      max_events = ( EditTextPreference ) findPreference( "max_events" );
      col_h = ( EditTextPreference ) findPreference( "col_h" );
      col_v = ( EditTextPreference ) findPreference( "col_v" );
      Preference registration_token_pref = findPreference( "registration_token" );
      // Read once here; the click handler shares this captured string, not a fresh read.
      String registration_token = prefs.getString( "registration_token", "" );
      // The summary shows fixed text, not the token itself.
      registration_token_pref.setSummary( R.string.registration_token_sum );
      // Clicking sends the token as plain text through the system share chooser.
      registration_token_pref.setOnPreferenceClickListener((Preference preference) -> {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.registration_token));
        intent.putExtra(Intent.EXTRA_TEXT, registration_token);
        startActivity(Intent.createChooser(intent, getString(R.string.registration_token_send)));
        return true;
      });
    } // !bAAY
    // From API 26 sounds are configured per notification channel, so each sound preference opens
    // that channel's system settings; older devices instead get the custom-sound recording
    // handlers.
    if (Build.VERSION.SDK_INT >= 26) {
      // The full layout handles sound, sound3, sound4, sound_fence and sound_night; the reduced
      // layout handles sound2 and sound5 to sound9, each with its own channel ID.
      if (!bAAY) {
        Preference pr = findPreference("sound");
        pr.setOnPreferenceClickListener( (Preference preference) -> {
          Intent intent = new Intent();
          intent.setAction(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
          intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
          intent.putExtra(Settings.EXTRA_CHANNEL_ID, "ru.tallevik.goalmobile2sv.channel");
          startActivity(intent);
          // Returning false reports the click as not handled by this listener.
          return false;
        } );
        pr = findPreference("sound3");
        pr.setOnPreferenceClickListener( (Preference preference) -> {
          Intent intent = new Intent();
          intent.setAction(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
          intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
          intent.putExtra(Settings.EXTRA_CHANNEL_ID, "ru.tallevik.goalmobile2sv.channel3");
          startActivity(intent);
          return false;
        } );
        pr = findPreference("sound4");
        pr.setOnPreferenceClickListener( (Preference preference) -> {
          Intent intent = new Intent();
          intent.setAction(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
          intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
          intent.putExtra(Settings.EXTRA_CHANNEL_ID, "ru.tallevik.goalmobile2sv.channel4");
          startActivity(intent);
          return false;
        } );
        pr = findPreference("sound_fence");
        pr.setOnPreferenceClickListener( (Preference preference) -> {
          Intent it = new Intent();
          it.setAction(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
          it.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
          it.putExtra(Settings.EXTRA_CHANNEL_ID, "ru.tallevik.goalmobile2sv.channel_fence");
          startActivity(it);
          return false;
        } );
        pr = findPreference("sound_night");
        pr.setOnPreferenceClickListener( (Preference preference) -> {
          Intent it = new Intent();
          it.setAction(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
          it.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
          it.putExtra(Settings.EXTRA_CHANNEL_ID, "ru.tallevik.goalmobile2sv.channel_night");
          startActivity(it);
          return false;
        } );
      } else {
        // Reduced ("aay") layout: its sound keys map to channel2 and channel5 to channel9.
        Preference pr = findPreference("sound2");
        pr.setOnPreferenceClickListener( (Preference preference) -> {
          Intent intent = new Intent();
          intent.setAction(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
          intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
          intent.putExtra(Settings.EXTRA_CHANNEL_ID, "ru.tallevik.goalmobile2sv.channel2");
          startActivity(intent);
          return false;
        } );
        pr = findPreference("sound5");
        pr.setOnPreferenceClickListener( (Preference preference) -> {
          Intent intent = new Intent();
          intent.setAction(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
          intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
          intent.putExtra(Settings.EXTRA_CHANNEL_ID, "ru.tallevik.goalmobile2sv.channel5");
          startActivity(intent);
          return false;
        } );
        pr = findPreference("sound6");
        pr.setOnPreferenceClickListener( (Preference preference) -> {
          Intent intent = new Intent();
          intent.setAction(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
          intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
          intent.putExtra(Settings.EXTRA_CHANNEL_ID, "ru.tallevik.goalmobile2sv.channel6");
          startActivity(intent);
          return false;
        } );
        pr = findPreference("sound7");
        pr.setOnPreferenceClickListener( (Preference preference) -> {
          Intent intent = new Intent();
          intent.setAction(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
          intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
          intent.putExtra(Settings.EXTRA_CHANNEL_ID, "ru.tallevik.goalmobile2sv.channel7");
          startActivity(intent);
          return false;
        } );
        pr = findPreference("sound8");
        pr.setOnPreferenceClickListener( (Preference preference) -> {
          Intent intent = new Intent();
          intent.setAction(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
          intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
          intent.putExtra(Settings.EXTRA_CHANNEL_ID, "ru.tallevik.goalmobile2sv.channel8");
          startActivity(intent);
          return false;
        } );
        pr = findPreference("sound9");
        pr.setOnPreferenceClickListener( (Preference preference) -> {
          Intent intent = new Intent();
          intent.setAction(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
          intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
          intent.putExtra(Settings.EXTRA_CHANNEL_ID, "ru.tallevik.goalmobile2sv.channel9");
          startActivity(intent);
          return false;
        } );
      }
    } else {
      // Each name is a base key; the helper looks up name + "_custom" and skips keys the current
      // layout lacks, so one list serves both layouts.
      setupAudioRecordingPreference("sound");
      setupAudioRecordingPreference("sound2");
      setupAudioRecordingPreference("sound3");
      setupAudioRecordingPreference("sound4");
      setupAudioRecordingPreference("sound5");
      setupAudioRecordingPreference("sound6");
      setupAudioRecordingPreference("sound7");
      setupAudioRecordingPreference("sound8");
      setupAudioRecordingPreference("sound9");
    }
    // Needs guard_pref, assigned above, to fill the guarded object list.
    setupGuardedObjects();
    // Built here but registered only in onResume, so it reacts to changes made while the screen is
    // visible. Several branches write a corrected value back, which fires this listener again for
    // the same key.
    prefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
      public void onSharedPreferenceChanged(SharedPreferences prefs, String key ) {
        if ( key.equals("choose_folder")) {
          String path = prefs.getString("choose_folder", "");
          // An empty path restores the default summary saved in onCreate.
          if (path.equals(""))
            cf_pref.setSummary(defSummary);
          else
            cf_pref.setSummary(path);
        }
        else if ( key.equals("filter")) {
          String filter_val = prefs.getString("filter", "Все события");
          GoalMobileApp.getInstance().getBusinessLogic().SetFilterValue(filter_val);
        }
        else if ( key.equals("guarded_obj")) {
          String guard_obj = prefs.getString("guarded_obj", "Офис");
          GoalMobileApp.getInstance().getBusinessLogic().updateCurrentGuardedObject(guard_obj);
          guard_pref.setSummary(guard_obj);
        }
        else if ( key.equals("guarded_list")) {
          // The list of guarded objects changed, so the choices offered by guard_pref are rebuilt.
          setupGuardedObjects();
        }
        else if ( key.equals("max_events")) {
          String value = prefs.getString("max_events", "5");
          // Unparsable text leaves 1, which the clamp raises to 5; e.g. "abc" becomes 5 and "2000"
          // becomes 1000.
          int v = 1;
          try {
            v = Integer.parseInt(value);
          } catch ( NumberFormatException ignored ) {} // suppress nfe
          int parsed = v;
          if ( v < 5 ) v = 5;
          if ( v > 1000 ) v = 1000;
          // Only an out-of-range or unparsable value is written back; the repeated callback then
          // finds the value in range and stops.
          if ( v != parsed ) {
            value = Integer.toString(v);
            // max_events is only kept in range here; it is not passed to the business logic in
            // this branch.
            max_events.setText(value);
          }
        }
        else if ( key.equals("delayed_notification")) {
          String value = prefs.getString("delayed_notification", "");
          // Empty or unparsable text leaves -1, clamped to 0; "150" becomes 120.
          int v = -1;
          try {
            v = Integer.parseInt(value);
          } catch ( NumberFormatException nfe ) {} // suppress nfe
          int parsed = v;
          if ( v < 0 ) v = 0;
          if ( v > 120 ) v = 120;
          if ( v != parsed ) {
            value = Integer.toString(v);
            delayed_notif.setText(value);
          }
        }
        else if ( key.equals("col_h")) {
          String value = prefs.getString("col_h", "2");
          // Unparsable text leaves 0, clamped to 1; the allowed range is 1 to 5 columns.
          int v = 0;
          try {
            v = Integer.parseInt(value);
          } catch ( NumberFormatException ignored ) {} // suppress nfe
          int parsed = v;
          if (v < 1) v = 1;
          if (v > 5) v = 5;
          if ( v != parsed ) {
            value = Integer.toString(v);
            Preferences.this.col_h.setText(value);
          }
          // Called on every change, including the callback caused by the write-back, with the
          // clamped value.
          GoalMobileApp.getInstance().getBusinessLogic().setLiveCamColH(v);
        }
        else if ( key.equals("col_v")) {
          String value = prefs.getString("col_v", "2");
          int v = 0;
          try {
            v = Integer.parseInt(value);
          } catch ( NumberFormatException ignored ) {} // suppress nfe
          int parsed = v;
          if (v < 1) v = 1;
          if (v > 5) v = 5;
          if ( v != parsed ) {
            value = Integer.toString(v);
            Preferences.this.col_v.setText(value);
          }
          GoalMobileApp.getInstance().getBusinessLogic().setLiveCamColV(v);
        }
        else if ( key.equals("rotate_widget")) {
          // After the setting changes, the widget is rebuilt from the first .jpg file that
          // MakeFileList returns; with no files the widget is not refreshed here.
          boolean val = prefs.getBoolean("rotate_widget", false);
          GoalMobileApp.getInstance().getBusinessLogic().setRotateWidget(val);
          List<File> files = JpegViewActivity.MakeFileList(".jpg");
          if (files.size() > 0) {
            String path = files.get(0).getAbsolutePath();
            // The path is stored without its extension, e.g. "/d/cam1.jpg" becomes "/d/cam1".
            MobileAppWidget.mPath = path.substring(0, path.lastIndexOf('.'));
            MobileAppWidget.mbShowAttention = true;
            MobileAppWidget.buildViewsAndUpdateWidget(Preferences.this.context);
          }
        }
        else if ( key.equals("conn_timeout")) {
          // Unparsable text falls back to 60000; the parsed number is always written back in
          // canonical form, e.g. "0050" becomes "50". No range is enforced.
          String str = prefs.getString("conn_timeout", "60000");
          int timeout = 60000;
          try {
            timeout = Integer.parseInt(str);
          } catch ( NumberFormatException ignored ) {} // suppress nfe
          str = Integer.toString(timeout);
          ((EditTextPreference) findPreference("conn_timeout")).setText(str);
          GoalMobileApp.getInstance().getBusinessLogic().setConnectionTimeout(timeout);
        }
        else if ( key.equals("read_timeout")) {
          // Same parse, fallback and write-back as conn_timeout.
          String str = prefs.getString("read_timeout", "60000");
          int timeout = 60000;
          try {
            timeout = Integer.parseInt(str);
          } catch ( NumberFormatException ignored ) {} // suppress nfe
          str = Integer.toString(timeout);
          ((EditTextPreference) findPreference("read_timeout")).setText(str);
          GoalMobileApp.getInstance().getBusinessLogic().setReadTimeout(timeout);
        }
        else if ( key.equals("fresh_events")) {
          boolean val = prefs.getBoolean("fresh_events", false);
          GoalMobileApp.getInstance().getBusinessLogic().setFreshEventsMode(val);
        }
        else if ( key.equals("activation")) {
          boolean val = prefs.getBoolean("activation", false);
          // Key suffixes map to indices: "activation" to 1, "activation3" to 2, "activation4" to
          // 3; the wifi keys below follow the same mapping.
          GoalMobileApp.getInstance().getBusinessLogic().setActivation(1, val);
        }
        else if ( key.equals("activation3")) {
          boolean val = prefs.getBoolean("activation3", false);
          GoalMobileApp.getInstance().getBusinessLogic().setActivation(2, val);
        }
        else if ( key.equals("activation4")) {
          boolean val = prefs.getBoolean("activation4", false);
          GoalMobileApp.getInstance().getBusinessLogic().setActivation(3, val);
        }
        else if ( key.equals("wifi")) {
          boolean val = prefs.getBoolean("wifi", false);
          GoalMobileApp.getInstance().getBusinessLogic().setWiFi(1, val);
        }
        else if ( key.equals("wifi3")) {
          boolean val = prefs.getBoolean("wifi3", false);
          GoalMobileApp.getInstance().getBusinessLogic().setWiFi(2, val);
        }
        else if ( key.equals("wifi4")) {
          boolean val = prefs.getBoolean("wifi4", false);
          GoalMobileApp.getInstance().getBusinessLogic().setWiFi(3, val);
        }
        else if ( key.equals("deactivation")) {
          boolean val = prefs.getBoolean("deactivation", false);
          GoalMobileApp.getInstance().getBusinessLogic().setDeactivation(val);
        }
        else if ( key.equals("deactivation_timeout")) {
          // Unparsable text falls back to 10 and the parsed number is written back.
          String str = prefs.getString("deactivation_timeout", "10");
          int val = 10;
          try {
            val = Integer.parseInt(str);
          } catch ( NumberFormatException ignored ) {} // suppress nfe
          str = Integer.toString(val);
          ((EditTextPreference) findPreference("deactivation_timeout")).setText(str);
          GoalMobileApp.getInstance().getBusinessLogic().setDeactivationTimeout(val);
        }
        else if ( key.equals("fresh_events_timeshift")) {
          // Unparsable text falls back to 0; the parsed number is written back.
          String str = prefs.getString("fresh_events_timeshift", "0");
          int val = 0;
          try {
            val = Integer.parseInt(str);
          } catch ( NumberFormatException ignored ) {} // suppress nfe
          str = Integer.toString(val);
          ((EditTextPreference) findPreference("fresh_events_timeshift")).setText(str);
          GoalMobileApp.getInstance().getBusinessLogic().setFreshEventsTimeshift(val);
        }
        else if ( key.equals("archive_timeshift")) {
          // Unparsable text falls back to 10; the parsed number is written back.
          String str = prefs.getString("archive_timeshift", "10");
          int val = 10;
          try {
            val = Integer.parseInt(str);
          } catch ( NumberFormatException ignored ) {} // suppress nfe
          str = Integer.toString(val);
          ((EditTextPreference) findPreference("archive_timeshift")).setText(str);
          GoalMobileApp.getInstance().getBusinessLogic().setArchiveTimeshift(val);
        }
        else if ( key.equals("short_names")) {
          boolean val = prefs.getBoolean("short_names", false);
          GoalMobileApp.getInstance().getBusinessLogic().setShortNames(val);
        }
        else if ( key.equals("debug_mode")) {
          boolean val = prefs.getBoolean("debug_mode", false);
          GoalMobileApp.getInstance().getBusinessLogic().setDebugMode(val);
        }
        else if ( key.equals("sensw")) {
          // Unlike most boolean settings here, this one defaults to true.
          boolean bNotifySenSw = prefs.getBoolean("sensw", true);
          GoalMobileApp.getInstance().getBusinessLogic().setNotifySenSw(bNotifySenSw);
        }
        else if ( key.equals("check_mode")) {
          boolean b = prefs.getBoolean("check_mode", false);
          GoalMobileApp.getInstance().getBusinessLogic().setTestEventServerMode(b);
        }
        else if ( key.equals("check_period")) {
          String str = prefs.getString("check_period", "15");
          int period = 15;
          try {
            period = Integer.parseInt(str);
          } catch ( NumberFormatException ignored ) {} // suppress nfe
          // The parsed number is written back, as BusinessLogic reads it at start without a check.
          ((EditTextPreference) findPreference("check_period")).setText(Integer.toString(period));
          // The floor applies only to the value passed on, so stored text "0" stays "0" while the
          // business logic receives 1.
          if ( period < 1 ) period = 1;
          GoalMobileApp.getInstance().getBusinessLogic().setTestEventServerPeriod(period);
        }
        else if ( key.equals("night_time_start")) {
          // Fallback time when the key is missing: today with HOUR and MINUTE zeroed. HOUR is the
          // 12-hour field, so the fallback is 00:00 before noon and 12:00 after it; only hour of
          // day and minute are passed on.
          Calendar c = new GregorianCalendar();
          c.set(Calendar.HOUR, 0);
          c.set(Calendar.MINUTE, 0);
          c.setTimeInMillis( prefs.getLong("night_time_start", c.getTimeInMillis()) );
          GoalMobileApp.getInstance().getBusinessLogic().setNightTimeStart( c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
        }
        else if ( key.equals("night_time_end")) {
          // Same conversion as night_time_start, for the end of the night period.
          Calendar c = new GregorianCalendar();
          c.set(Calendar.HOUR, 0);
          c.set(Calendar.MINUTE, 0);
          c.setTimeInMillis( prefs.getLong("night_time_end", c.getTimeInMillis()) );
          GoalMobileApp.getInstance().getBusinessLogic().setNightTimeEnd( c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
        }
        else if ( key.equals("period")) {
          // Unparsable text falls back to 30 seconds; there is no range check.
          int periodSeconds = 30;
          try {
            String value = prefs.getString( "period", "30" );
            periodSeconds = Integer.parseInt( value );
          } catch ( NumberFormatException ignored ) {}
          // The parsed number is written back, as BusinessLogic reads it at start without a check.
          ((EditTextPreference) findPreference("period")).setText(Integer.toString(periodSeconds));
          GoalMobileApp.getInstance().getBusinessLogic().setNotifyPeriod( periodSeconds );
        }
        else if ( key.equals("only_lan")) {
          boolean val = prefs.getBoolean("only_lan", true);
          GoalMobileApp.getInstance().getBusinessLogic().setOnlyLan(val);
        }
        else if ( key.equals("nosignal_cams")) {
          boolean b = prefs.getBoolean("nosignal_cams", false);
          GoalMobileApp.getInstance().getBusinessLogic().setShowNosignalCams(b);
        }
        else if ( key.equals("reset")) {
          // A change of the reset key closes the settings screen.
          finish();
        }
        else if ( key.equals("fence_enable")) {
          boolean val = prefs.getBoolean("fence_enable", false);
          GoalMobileApp.getInstance().getBusinessLogic().getGeofenceSupporter().setupGeofence(val);
        }
        else if ( key.equals("fence_gps")) {
          // The GPS option only matters while geofencing is on; turning it off and on again makes
          // the new option take effect.
          boolean fEnable = prefs.getBoolean("fence_enable", false );
          if ( fEnable ) {
            GoalMobileApp.getInstance().getBusinessLogic().getGeofenceSupporter().setupGeofence( false );
            GoalMobileApp.getInstance().getBusinessLogic().getGeofenceSupporter().setupGeofence( true );
          }
        }
      }
    };
  }

  /**
   * The recorder exists only between onResume and onPause, so recording works only while the
   * screen is visible.
   */
  @Override
  protected void onResume() {
    super.onResume();
    recorder = new MediaRecorder();
    recorder.setOnErrorListener(this);
    recorder.setOnInfoListener(this);

    prefs.registerOnSharedPreferenceChangeListener( prefsListener );
    // Whether the service was running is recorded before stopping it, so onPause knows whether to
    // restart it.
    bRestartService = MQTTService.s_bServiceRunning;
    if ( MQTTService.s_bServiceRunning  ) {
      stopService(new Intent(this, MQTTService.class));
    }
  }
  @Override
  protected void onPause() {
    super.onPause();
    // Frees the recorder; a later resume creates a new one.
    recorder.release();
    recorder = null;
    prefs.unregisterOnSharedPreferenceChangeListener( prefsListener );
    // The flag is cleared before the restart so the service is started at most once per pause.
    if ( bRestartService ) {
      Intent mq_intent = new Intent(this, MQTTService.class);
      bRestartService = false;
      startService( mq_intent );
    }
    // Stops any playback of a custom sound when the screen leaves the foreground.
    if ( mediaPlayer.isPlaying() ) mediaPlayer.stop();
  }
  @Override
  protected void onDestroy() {
    super.onDestroy();
    // The player created in onCreate is released only here.
    mediaPlayer.release();
  }

  /**
   * Request code for the folder chooser, whose result carries the chosen path in the "chosenDir"
   * extra.
   */
  final static int DIALOG_ID = 43522432;
  /**
   * Request codes for the document pickers started by the save and load buttons.
   */
  private final static int SAVE_CONFIG = 1001;
  private final static int LOAD_CONFIG = 1000;
  /**
   * Stays null on the reduced layout, where no folder preference exists.
   */
  private ChooseFolderPreference cf_pref = null;
  private String defSummary;
  SharedPreferences prefs;
  SharedPreferences.OnSharedPreferenceChangeListener prefsListener;
  Context context;
  private boolean bRestartService;

  /**
   * Dispatches results by request code; a result other than RESULT_OK is ignored.
   */
  @Override
  protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
    super.onActivityResult(requestCode, resultCode, data);
    if ( requestCode == DIALOG_ID && resultCode == Activity.RESULT_OK ) {
      String dirName = (String ) data.getExtras().get( "chosenDir" );
      // Passes the chosen folder to the preference, which stores it and so triggers the listener's
      // choose_folder branch.
      cf_pref.SetPath( dirName );
    }
    else if (requestCode == SAVE_CONFIG && resultCode == Activity.RESULT_OK ) {
      Uri uri = data.getData();
      Config config = new Config();
      // Writes the current settings to the document the user created.
      config.exportConfig( Preferences.this, uri );
    }
    else if (requestCode == LOAD_CONFIG && resultCode == Activity.RESULT_OK) {
      Uri uri = data.getData();
      // importConfig returns false on failure; only a successful import reloads the application
      // with the new settings.
      if (Config.importConfig( Preferences.this, uri ) ) {
        Toast.makeText( Preferences.this, R.string.load_config_ok, Toast.LENGTH_LONG).show();
        GoalMobileApp.getInstance().reload();
      }
      else
        Toast.makeText( Preferences.this, R.string.load_config_fail, Toast.LENGTH_LONG).show();
    }
  }
  /**
   * guard_pref is set on both layouts; the other five are set only on the full layout.
   */
  ListPreference guard_pref  = null;
  ListPreference filter_pref = null;
  EditTextPreference delayed_notif = null;
  EditTextPreference max_events = null;
  EditTextPreference col_h = null;
  EditTextPreference col_v = null;

  /**
   * Fills guard_pref from the business logic's guarded objects; shown names and stored values are
   * the same strings, so the selection stores the name itself. An empty list leaves no choices.
   */
  private void setupGuardedObjects() {
    ArrayList<String> objs = GoalMobileApp.getInstance().getBusinessLogic().getGuardedObjects();
    CharSequence[] entries = new CharSequence[objs.size()];
    CharSequence[] entryValues = new CharSequence[objs.size()];
    for ( int i = 0; i < objs.size(); i++ ) {
      entries[i] = objs.get(i);
      entryValues[i] = objs.get(i);
    }
    guard_pref.setEntries(entries);
    guard_pref.setEntryValues(entryValues);
  }
  /**
   * True from a successful recording start until stopAudioRecording; decides which branch a
   * custom-sound click takes.
   */
  private boolean bRecordingCustomSound;
  private MediaPlayer mediaPlayer;
  private MediaRecorder recorder = null;
  /**
   * Sets up the recorder in the order MediaRecorder needs (source, output format, file, encoder)
   * and starts it; recorder must be non-null, so this works only while resumed. The file goes to
   * the app's private files directory.
   */
  private boolean startAudioRecording( String filename ) {
    File audiofile = new File( getFilesDir().getAbsolutePath(), filename );
    recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
    recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
    recorder.setOutputFile(audiofile.getAbsolutePath() );
    recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
    // 163840 bits per second is 160 × 1024, i.e. 160 kbit/s, recorded in stereo.
    recorder.setAudioEncodingBitRate(163840);
    recorder.setAudioChannels(2);
    try {
      // If prepare or start fails, the recorder is reset, false is returned and
      // bRecordingCustomSound stays false, so the next click tries to record again.
      recorder.prepare();
      recorder.start();
    }
    catch ( Exception e ) {
      // Reset puts the recorder back in its initial state so it can be set up again.
      recorder.reset();
      return false;
    }
    try {
      bRecordingCustomSound = true;
    } catch ( Exception e ) {
    }
    return true;
  }
  /**
   * Clears the flag first so the next click starts a new recording even if stop fails.
   */
  private void stopAudioRecording() {
    bRecordingCustomSound = false;
    try {
      // stop can throw, for example when too little audio was captured; the exception is ignored
      // and the recorder is still reset.
      recorder.stop();
    } catch ( Exception e ) {}
    recorder.reset();
  }
  /**
   * Wires name + "_custom" as a toggle: the first click starts recording to name + ".mp3" and
   * changes the title, the next stops recording, stores the file name under the key name and plays
   * it back.
   */
  private void setupAudioRecordingPreference( final String name ) {
    final Preference customPref = findPreference( name + "_custom");
    if (customPref != null) {
      customPref.setOnPreferenceClickListener( new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
          if ( bRecordingCustomSound ) {
            customPref.setTitle( R.string.custom_sound );
            stopAudioRecording();
            SharedPreferences.Editor editor = prefs.edit();
            // Only the bare file name is stored; the file sits in getFilesDir().
            editor.putString( name, name + ".mp3" );
            editor.apply();
            if ( mediaPlayer.isPlaying() ) mediaPlayer.stop();
            File audiofile = new File(getFilesDir().getAbsolutePath(), name + ".mp3");
            try {
              // Reset first, since the player may still hold an earlier sound; playback errors are
              // only printed.
              mediaPlayer.reset();
              mediaPlayer.setDataSource(audiofile.getAbsolutePath());
              mediaPlayer.prepare();
              mediaPlayer.start();
            } catch ( Exception e ) {
              e.printStackTrace();
            }
          } else {
            // The title changes to its stop text only when recording really started.
            if ( startAudioRecording( name + ".mp3") ) {
              customPref.setTitle( R.string.custom_sound_stop );
            }
          }
          return false;
        }
      } );
    }
  }

  /**
   * Error and info callbacks of the recorder registered in onResume.
   */
  @Override public void onError( MediaRecorder mr, int what, int extra ) { }

  @Override public void onInfo( MediaRecorder mr, int what, int extra ) { }
}
