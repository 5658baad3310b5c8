/*
 * Exercises the settings screens under Robolectric: Preferences in full and reduced form, chosen
 * by the "aay" extra, and PreferencesLiveCams. Tests check what each item stores in the default
 * SharedPreferences and what BusinessLogic reads back. Helpers open a screen and drain the main
 * looper, click items through the hidden performClick, and press buttons on list dialogs. They
 * also reach the sub-dialogs those open through ShadowDialog.getLatestDialog. Many tests check
 * BusinessLogic twice: through bl() right after a change, and through reread(), which reloads it
 * so only stored values count. Network items run against shadows or a loopback HttpServer.
 */
package ru.tallevik.goalmobile2s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiSsid;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.DialogPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TimePicker;

import com.sun.net.httpserver.HttpServer;

import net.bgreco.DirectoryPicker;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

    /**
     * Keys the full screen must show and the reduced screen must not; both tests iterate over the
     * whole array.
     */
    private static final String[] FULL_ONLY = {"choose_folder", "max_events", "delayed_notification", "col_h",
            "col_v", "conn_timeout", "read_timeout", "deactivation_timeout", "fresh_events_timeshift",
            "archive_timeshift", "reset", "save_config", "load_config", "filter", "registration_token"};

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The same preferences file the screens write to and BusinessLogic reads.
     */
    private final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);

    private static void idle() {
        // Dialogs, toasts and activity results are posted to the main looper; draining it lets
        // assertions see their effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static BusinessLogic bl() {
        return GoalMobileApp.getInstance().getBusinessLogic();
    }

    /** A new BusinessLogic reads what is stored, as after a restart. */
    private static BusinessLogic reread() {
        GoalMobileApp.getInstance().reload();
        return bl();
    }

    private static <T extends PreferenceActivity> T open(Class<T> cls, Intent intent) {
        T a = Robolectric.buildActivity(cls, intent).setup().get();
        idle();
        return a;
    }

    private static Preferences full() {
        return open(Preferences.class, new Intent(RuntimeEnvironment.getApplication(), Preferences.class));
    }

    private static void click(PreferenceActivity a, Preference p) {
        // performClick(PreferenceScreen) is not public, so reflection calls it; this is the path a
        // tap in the list takes, opening a dialog or toggling a box.
        ReflectionHelpers.callInstanceMethod(p, "performClick",
                ClassParameter.from(PreferenceScreen.class, a.getPreferenceScreen()));
        idle();
    }

    private static void edit(PreferenceActivity a, String key, String text) {
        ((EditTextPreference) a.findPreference(key)).setText(text);
    }

    private static void box(PreferenceActivity a, String key, boolean on) {
        ((CheckBoxPreference) a.findPreference(key)).setChecked(on);
    }

    /** Opens a dialog preference's dialog. */
    private static Dialog dialogOf(PreferenceActivity a, String key) {
        DialogPreference p = (DialogPreference) a.findPreference(key);
        click(a, p);
        // The dialog exists only after the click above; getDialog returns that shown dialog.
        return p.getDialog();
    }

    private static void press(Dialog d, int which) {
        ((AlertDialog) d).getButton(which).performClick();
        idle();
    }

    private static void pressId(Dialog d, int id) {
        d.findViewById(id).performClick();
        idle();
    }

    private static void type(Dialog d, int id, String text) {
        ((EditText) d.findViewById(id)).setText(text);
    }

    /** A scan result as the platform fills it (SSID and WifiSsid). */
    private static ScanResult scan(String ssid, int ap) {
        // The last BSSID digit comes from ap, so two results may share an SSID yet differ as
        // access points.
        ScanResult r = ShadowScanResult.newInstance(ssid, "00:11:22:33:44:0" + ap, "", -50, 2412);
        r.setWifiSsid(WifiSsid.fromUtf8Text(ssid));
        return r;
    }

    @Test
    public void fullScreenOpensWithItemsAndTheReadersDefaults() {
        // Captured before any screen has stored its defaults, so these are the values
        // BusinessLogic uses with nothing stored.
        BusinessLogic fresh = bl();
        Preferences a = full();
        for (String k : FULL_ONLY)
            assertNotNull(k, a.findPreference(k));
        // the screen stored its XML defaults; BusinessLogic reads from them what it uses with none stored
        assertEquals("10000", sp.getString("read_timeout", null));
        BusinessLogic b = reread();
        assertEquals(fresh.getReadTimeout(), b.getReadTimeout());
        assertEquals(fresh.getConnectionTimeout(), b.getConnectionTimeout());
        assertEquals(fresh.getDeactivation(), b.getDeactivation());
        // Activation is compared for the levels 1 to 3.
        for (int i = 1; i <= 3; i++)
            assertEquals(fresh.getActivation(i), b.getActivation(i));
        assertEquals(fresh.getNotifyPeriod(), b.getNotifyPeriod());

        // a change reaches BusinessLogic at once
        box(a, "debug_mode", true);
        // Neither change is followed by reread(), so bl() must already hold the new values.
        edit(a, "archive_timeshift", "25");
        assertTrue(bl().getDebugMode());
        assertEquals(25, bl().getArchiveTimeshift());
    }

    @Test
    public void reducedScreenOpensWithoutTheFullScreensItems() {
        // Stored and reloaded before the screen opens, so the object choice has both entries to
        // offer.
        sp.edit().putString("guarded_list", "Офис;Дача").commit();
        reread();
        // With aay true the screen opens in its reduced form.
        Preferences a = open(Preferences.class, new Intent(app, Preferences.class).putExtra("aay", true));
        for (String k : FULL_ONLY)
            assertNull(k, a.findPreference(k));
        for (String k : new String[]{"guarded_obj", "sound2", "sound5", "sound6", "sound7", "sound8", "sound9"})
            assertNotNull(k, a.findPreference(k));
        ((ListPreference) a.findPreference("guarded_obj")).setValue("Дача");
        assertEquals("Дача", bl().getCurrentGuardedObject());
    }

    @Test
    public void liveCamsScreenClampsColumnsAndClearsTheArchiveBinding() {
        // A non-empty map is stored and reloaded so clear_map has something to remove.
        sp.edit().putString("live2arch", "{\"a\":\"b\"}").commit();
        reread();
        PreferencesLiveCams a = open(PreferencesLiveCams.class, new Intent(app, PreferencesLiveCams.class));
        EditTextPreference colV = (EditTextPreference) a.findPreference("col_v");
        // Worked case: "9" exceeds the column limit and comes back as "5" in the item, storage and
        // BusinessLogic.
        colV.setText("9");
        assertEquals("5", colV.getText());
        assertEquals(5, bl().getLiveCamColV());
        box(a, "nosignal_cams", true);
        assertTrue(bl().getShowNosignalCams());
        click(a, a.findPreference("clear_map"));
        assertTrue(bl().getLive2ArchMap().isEmpty());
        assertEquals("{}", sp.getString("live2arch", ""));
    }

    @Test
    public void numericItemsAreClamped() {
        Preferences a = full();
        // Each row is key, typed text and expected stored text. For example, "5000" items cap at
        // "1000", "-3" rises to "0", non-numeric "x" gives "5", and empty text gives the item's
        // default.
        String[][] cases = {{"max_events", "3", "5"}, {"max_events", "5000", "1000"}, {"max_events", "x", "5"},
                {"delayed_notification", "200", "120"}, {"delayed_notification", "-3", "0"},
                {"col_h", "0", "1"}, {"col_h", "7", "5"}, {"col_v", "4", "4"},
                {"check_period", "", "15"}, {"period", "", "30"}};
        for (String[] c : cases) {
            EditTextPreference p = (EditTextPreference) a.findPreference(c[0]);
            p.setText(c[1]);
            // The row is the failure message, so a failing case names its key and input.
            assertEquals(c[0] + "=" + c[1], c[2], sp.getString(c[0], null));
            assertEquals(c[2], p.getText());
        }
        assertEquals(5, bl().getLiveCamColH());
        assertEquals(4, bl().getLiveCamColV());
        // The last row stored "30" under "period", which after a reload becomes the notify period.
        assertEquals(30, reread().getNotifyPeriod());
    }

    @Test
    public void guardedListIsStoredJoinedAndOfferedToTheObjectChoice() {
        Preferences a = full();
        Dialog d = dialogOf(a, "guarded_list");
        // The add button opens a name dialog whose view is an EditText.
        pressId(d, R.id.add_btn);
        Dialog name = ShadowDialog.getLatestDialog();
        ((EditText) shadowOf((AlertDialog) name).getView()).setText("Дача");
        press(name, AlertDialog.BUTTON_POSITIVE);
        press(d, AlertDialog.BUTTON_POSITIVE);
        // The list already held "Офис"; the new name is appended and the list is stored joined by
        // ';'.
        assertEquals("Офис;Дача", sp.getString("guarded_list", ""));
        // The object choice is refilled with both names as soon as the list dialog takes OK.
        assertEquals(2, ((ListPreference) a.findPreference("guarded_obj")).getEntryValues().length);
        ((ListPreference) a.findPreference("guarded_obj")).setValue("Дача");
        assertEquals("Дача", bl().getCurrentGuardedObject());
        assertEquals(Arrays.asList("Офис", "Дача"), reread().getGuardedObjects());
    }

    @Test
    public void serverAndBrokerListsAreStoredAsJsonAndUsedAtOnce() throws Exception {
        Preferences a = full();
        Dialog d = dialogOf(a, "live_video_list");
        pressId(d, R.id.add_btn);
        Dialog s = ShadowDialog.getLatestDialog();
        type(s, R.id.server_url, "127.0.0.1");
        type(s, R.id.server_port, ""); // an empty port keeps the dialog's default
        type(s, R.id.server_user, "u");
        type(s, R.id.server_pw, "p");
        press(s, AlertDialog.BUTTON_POSITIVE);
        press(d, AlertDialog.BUTTON_POSITIVE);
        // Index 0 is the entry already present; the added server, index 1, gets port 3107 because
        // its port field was left empty.
        assertEquals("127.0.0.1:3107", bl().getLiveVideoServers().get(1).toString());

        d = dialogOf(a, "url_list");
        ListView list = d.findViewById(R.id.urllist);
        // The first broker is selected so the modify button edits it.
        list.performItemClick(list, 0, 0);
        pressId(d, R.id.mod_btn);
        s = ShadowDialog.getLatestDialog();
        type(s, R.id.server_url, "localhost");
        type(s, R.id.server_port, "x"); // a non-numeric port keeps the server's port
        press(s, AlertDialog.BUTTON_POSITIVE);
        press(d, AlertDialog.BUTTON_POSITIVE);
        // The typed host replaces the old one while the non-numeric port leaves 1883.
        assertEquals("localhost:1883", bl().getCurrentBrokerServer().toString());
        // a broker with no video server of its host gets one on port 3107
        assertEquals(3, new JSONArray(sp.getString("live_video_list", "")).length());

        // After a reload the broker, the added server's user and the generated localhost server
        // are all read back from storage.
        BusinessLogic b = reread();
        assertEquals("localhost:1883", b.getCurrentBrokerServer().toString());
        assertEquals("u", b.getLiveVideoServers().get(1).getUser());
        assertEquals("localhost:3107", b.getLiveVideoServers().get(2).toString());
    }

    @Test
    public void testServersAreStoredAndTestedAgainstALocalServer() throws Exception {
        // Port 0 takes a free loopback port; only /ok has a handler, so /none gets HttpServer's
        // 404.
        HttpServer srv = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // 200 with length -1 sends no body, and close ends the exchange.
        srv.createContext("/ok", x -> { x.sendResponseHeaders(200, -1); x.close(); });
        srv.start();
        try {
            String ok = "127.0.0.1:" + srv.getAddress().getPort() + "/ok";
            String bad = "127.0.0.1:" + srv.getAddress().getPort() + "/none";
            Preferences a = full();
            Dialog d = dialogOf(a, "test_list");
            for (String url : new String[]{ok, bad}) {
                pressId(d, R.id.add_btn);
                Dialog name = ShadowDialog.getLatestDialog();
                ((EditText) shadowOf((AlertDialog) name).getView()).setText(url);
                press(name, AlertDialog.BUTTON_POSITIVE);
            }
            pressId(d, R.id.test_btn);
            // Testing runs off the main thread, so this polls up to 200 times 50 ms, 10 s in all,
            // until both toasts have been shown.
            for (int i = 0; i < 200 && ShadowToast.shownToastCount() < 2; i++) {
                Thread.sleep(50);
                idle();
            }
            // test2 prefixes a server that answered; test3 prefixes one that did not.
            assertTrue(ShadowToast.showedToast(app.getString(R.string.test2) + " " + ok));
            assertTrue(ShadowToast.showedToast(app.getString(R.string.test3) + " " + bad));
            press(d, AlertDialog.BUTTON_POSITIVE);
            // Both entries are stored in the order added, joined by ';'.
            assertEquals(ok + ";" + bad, sp.getString("test_list", ""));
            assertEquals(Arrays.asList(ok, bad), reread().getTestServers());
        } finally {
            srv.stop(0);
        }
    }

    @Test
    public void homeNetsComeFromTheScanAndMatchTheConnectedNet() throws Exception {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // Two access points share the name Home, and the spinner's count of 2 shows the same SSID
        // is offered once.
        shadowOf(wm).setScanResults(Arrays.asList(scan("Home", 5), scan("Home", 6), scan("Cafe", 7)));
        Preferences a = full();
        Dialog d = dialogOf(a, "home_nets_list");
        pressId(d, R.id.add_btn);
        Dialog n = ShadowDialog.getLatestDialog();
        Spinner nets = n.findViewById(R.id.net_spinner);
        assertEquals(2, nets.getCount());
        // OK with the spinner's first entry stores Home, which the next lines check.
        press(n, AlertDialog.BUTTON_POSITIVE);
        press(d, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Home", new JSONArray(sp.getString("home_nets_list", "")).getJSONObject(0).getString("ssid"));
        BusinessLogic b = reread();
        assertEquals("Home", b.getHomeNets().get(0).getSsid());

        // isAtHome needs athome_mode on, an active connected Wi-Fi network, and that network's
        // SSID matching a stored home net; the next lines set up each of these.
        sp.edit().putBoolean("athome_mode", true).commit();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiInfo wi = ShadowWifiInfo.newInstance();
        shadowOf(wi).setSSID("Home");
        shadowOf(wm).setConnectionInfo(wi);
        assertTrue(b.isAtHome(app));
    }

    @Test
    public void subDialogsTakeOkWithNoGuardedObjectAndBackReleasesTheScan() {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wm).setScanResults(Arrays.asList(scan("Home", 5)));
        Preferences a = full();
        // With no guarded object, the guard choice in each sub-dialog is empty, and OK must still
        // store an entry.
        bl().getGuardedObjects().clear(); // as after deleting every object and cancelling that dialog
        for (String key : new String[]{"home_nets_list", "live_video_list"}) {
            Dialog d = dialogOf(a, key);
            ListView list = d.findViewById(R.id.urllist);
            pressId(d, R.id.add_btn);
            // Add takes OK with nothing chosen or typed; then the first entry is selected and
            // modified the same way.
            press(ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
            list.performItemClick(list, 0, 0);
            pressId(d, R.id.mod_btn);
            press(ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
            press(d, AlertDialog.BUTTON_POSITIVE);
        }
        // The empty parentheses are the home net's empty guard.
        assertEquals("Home ()", bl().getHomeNets().get(0).toString());
        assertEquals("", bl().getLiveVideoServers().get(1).getGuard());

        // the back key cancels a home-net sub-dialog; its scan receiver goes with it
        Dialog d = dialogOf(a, "home_nets_list");
        ListView list = d.findViewById(R.id.urllist);
        // Both the add and the modify sub-dialog are checked, each closed by back instead of a
        // button.
        for (int btn : new int[]{R.id.add_btn, R.id.mod_btn}) {
            list.performItemClick(list, 0, 0);
            pressId(d, btn);
            ShadowDialog.getLatestDialog().onBackPressed();
            idle();
            // Once the sub-dialog is cancelled, no receiver for scan results stays registered.
            assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)));
        }
    }

    @Test
    public void rtspSourcesKeepThePlayerChoice() throws Exception {
        // A camera guarded by Офис is put into BusinessLogic so the RTSP dialog has a camera to
        // bind to.
        BusinessLogic.LiveVideoCamInfo cam = bl().new LiveVideoCamInfo("127.0.0.1:3107", "m", "h1", "Cam1@D.S");
        cam.setGuard("Офис");
        bl().updateLiveVideoCams(new ArrayList<>(Arrays.asList(cam)), new ArrayList<>());
        Preferences a = full();
        Dialog d = dialogOf(a, "rtsp_sources");
        pressId(d, R.id.add_btn);
        Dialog s = ShadowDialog.getLatestDialog();
        Spinner player = s.findViewById(R.id.player_spinner);
        // Two player choices are offered; picking index 1 stores "player" as false, read back as a
        // non-hardware player.
        assertEquals(2, player.getCount());
        player.setSelection(1);
        type(s, R.id.source_url, "127.0.0.1:8554/cam1");
        press(s, AlertDialog.BUTTON_POSITIVE);
        press(d, AlertDialog.BUTTON_POSITIVE);
        assertFalse(new JSONArray(sp.getString("rtsp_sources", "")).getJSONObject(0).getBoolean("player"));
        BusinessLogic.RtspSourceInfo src = reread().getRtspSources().get(0);
        assertEquals("127.0.0.1:8554/cam1", src.getUrl());
        assertFalse(src.getIsHwPlayer());
    }

    @Test
    public void nightTimeReachesBusinessLogicAsHourOfDay() {
        Preferences a = full();
        // Start 12:00 and end 23:59, entered on each dialog's TimePicker in 24-hour values.
        int[][] times = {{12, 0}, {23, 59}};
        String[] keys = {"night_time_start", "night_time_end"};
        for (int i = 0; i < 2; i++) {
            Dialog d = dialogOf(a, keys[i]);
            TimePicker tp = (TimePicker) shadowOf((AlertDialog) d).getView();
            tp.setHour(times[i][0]);
            tp.setMinute(times[i][1]);
            press(d, AlertDialog.BUTTON_POSITIVE);
        }
        // The summary shows the end time in 24-hour form.
        assertEquals("23:59", a.findPreference("night_time_end").getSummary().toString());
        // 12:00..23:59 is the afternoon; read as 12-hour times it would be the morning
        boolean afternoon = Calendar.getInstance().get(Calendar.HOUR_OF_DAY) >= 12;
        // The window covers 12:00 to 23:59, so night time holds exactly when the current hour is
        // 12 or later, both live and after a reload.
        assertEquals(afternoon, bl().isNightTime());
        assertEquals(afternoon, reread().isNightTime());
    }

    @Test
    public void folderPickerFillsTheFolder() {
        Preferences a = full();
        Dialog d = dialogOf(a, "choose_folder");
        pressId(d, R.id.cfbtn);
        // The folder button starts the picker for a result; its intent is replayed into a real
        // DirectoryPicker.
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        DirectoryPicker picker = Robolectric.buildActivity(DirectoryPicker.class, pick).setup().get();
        picker.getListView().performItemClick(null, 0, 0);
        Intent result = shadowOf(picker).getResultIntent();
        // The picker's result, with the folder in the chosenDir extra, is handed back to the
        // screen before its dialog takes OK.
        shadowOf(a).receiveResult(pick, shadowOf(picker).getResultCode(), result);
        idle();
        press(d, AlertDialog.BUTTON_POSITIVE);
        String dir = result.getStringExtra("chosenDir");
        assertTrue(new File(dir).isDirectory());
        assertEquals(dir, sp.getString("choose_folder", ""));
        assertEquals(dir, a.findPreference("choose_folder").getSummary().toString());
    }

    @Test
    public void savedSettingsFileLoadedBackRestoresTheSettings() throws Exception {
        // A string and a long with no item on this screen are stored directly, so the file must
        // carry both types.
        sp.edit().putString("test_list", "127.0.0.1:1").putLong("night_time_start", 1234567L).commit();
        Preferences a = full();
        edit(a, "col_h", "3");
        box(a, "only_lan", false);
        File f = new File(app.getFilesDir(), "config.txt");

        click(a, a.findPreference("save_config"));
        Intent save = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.getAction());
        // The file Uri stands where the system picker would return the chosen document; the save
        // writes to it at once.
        shadowOf(a).receiveResult(save, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        assertTrue(f.length() > 0);

        // Every saved value is changed afterwards, so only loading the file can bring them back.
        edit(a, "col_h", "5");
        box(a, "only_lan", true);
        sp.edit().putString("test_list", "").putLong("night_time_start", 1L).commit();

        click(a, a.findPreference("load_config"));
        Intent load = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, load.getAction());
        shadowOf(a).receiveResult(load, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        idle();
        assertEquals(app.getString(R.string.load_config_ok), ShadowToast.getTextOfLatestToast());
        assertEquals("3", sp.getString("col_h", ""));
        // The long comes back as a long, 1234567, not as text.
        assertEquals(1234567L, sp.getLong("night_time_start", 0));
        assertEquals(3, bl().getLiveCamColH());
        assertFalse(bl().getOnlyLan());
        assertEquals(Arrays.asList("127.0.0.1:1"), bl().getTestServers());
    }

    @Test
    public void resetRestoresTheDefaultsAndClosesTheScreen() {
        Preferences a = full();
        ((ListPreference) a.findPreference("filter")).setValue("Обратить внимание");
        box(a, "wifi3", true);
        box(a, "only_lan", false);
        box(a, "use_proxy", true);
        box(a, "sound_time", false);
        edit(a, "read_timeout", "5000");
        press(dialogOf(a, "reset"), AlertDialog.BUTTON_POSITIVE);
        assertEquals("Все события", sp.getString("filter", ""));
        assertFalse(sp.getBoolean("use_proxy", true));
        assertTrue(sp.getBoolean("sound_time", false));
        assertEquals("Все события", bl().GetFilterValue());
        // getWiFi(2) is checked against the wifi3 box switched on above.
        assertFalse(bl().getWiFi(2));
        assertTrue(bl().getOnlyLan());
        // The read timeout set to "5000" comes back as 60000 after the reset.
        assertEquals(60000, bl().getReadTimeout());
        // The reset also finishes the screen.
        assertTrue(a.isFinishing());
    }

    @Test
    public void tokenIsSharedAndSoundsOpenTheirChannels() {
        sp.edit().putString("registration_token", "tok-1").commit();
        Preferences a = full();
        click(a, a.findPreference("registration_token"));
        // The token item starts a chooser wrapping a send intent in EXTRA_INTENT, with the token
        // as its text.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("tok-1", send.getStringExtra(Intent.EXTRA_TEXT));
        for (String k : new String[]{"sound", "sound3", "sound4", "sound_fence", "sound_night"}) {
            click(a, a.findPreference(k));
            Intent it = shadowOf(a).getNextStartedActivity();
            assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, it.getAction());
            // sound -> ...channel, sound3 -> ...channel3, sound_fence -> ...channel_fence
            assertEquals("ru.tallevik.goalmobile2sv.channel" + k.substring(5), it.getStringExtra(Settings.EXTRA_CHANNEL_ID));
        }
    }

    @Test
    public void everyItemOfTheThreeScreensOpensAndStores() {
        // false opens the full screen and true the reduced one.
        for (boolean aay : new boolean[]{false, true})
            sweep(open(Preferences.class, new Intent(app, Preferences.class).putExtra("aay", aay)), null);
        sweep(open(PreferencesLiveCams.class, new Intent(app, PreferencesLiveCams.class)), null);
    }

    /** Clicks every enabled item: boxes toggle and store, dialogs open and take OK (reset has its test). */
    private void sweep(PreferenceActivity a, PreferenceGroup g) {
        // A null group starts the walk at the screen's root.
        if (g == null) g = a.getPreferenceScreen();
        for (int i = 0; i < g.getPreferenceCount(); i++) {
            Preference p = g.getPreference(i);
            if (p instanceof PreferenceGroup) sweep(a, (PreferenceGroup) p);
            // Groups are walked into but not clicked; disabled items are skipped; ResetPreference
            // is skipped because its OK would reset and finish the screen.
            if (p instanceof PreferenceGroup || !p.isEnabled() || p instanceof ResetPreference) continue;
            // before is false for anything but a box; for a box it is also getBoolean's default,
            // for a key not yet stored.
            boolean before = p instanceof CheckBoxPreference && ((CheckBoxPreference) p).isChecked();
            click(a, p);
            if (p instanceof CheckBoxPreference)
                assertEquals(p.getKey(), !before, sp.getBoolean(p.getKey(), before));
            if (p instanceof DialogPreference) {
                assertTrue(p.getKey(), ((DialogPreference) p).getDialog().isShowing());
                // OK closes the dialog, so the next dialog item's sub-dialogs are the latest ones.
                press(((DialogPreference) p).getDialog(), AlertDialog.BUTTON_POSITIVE);
            }
        }
    }
}
