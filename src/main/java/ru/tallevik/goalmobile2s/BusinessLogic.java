/*
 * Keeps the app's runtime settings and working lists in memory and seeds them once, in the
 * constructor, from the default SharedPreferences. Callers then read and change that state through
 * getters and setters, and these never write back to preferences; the constructor itself stores
 * only the "sensw" and "rtsp_sources" defaults. Camera, switch and switch-state lists are built by
 * pull-parsing XML streams from servers. Event servers are tracked three ways: reachability per
 * host with a delayed notification flag, time since each URL's last event, and a map of recently
 * seen notifiers. Connectivity checks cover the current Wi-Fi against saved home networks and HTTP
 * probes of test servers. The live-server, camera and broker lists each have their own lock
 * object, while the event-server map and current file share the instance monitor.
 */
package ru.tallevik.goalmobile2s;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.Gravity;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.core5.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Holds one shared state object whose nested classes are non-static inner classes, so creating any
 * of them needs an enclosing BusinessLogic instance, and EventServerActivity reads this instance's
 * test period directly.
 */
public class BusinessLogic {
    private FileLogger fileLogger;
    public static final String ACTION_TIMEOUT = "ru.tallevik.goalmobile2s.ACTION_TIMEOUT";
    public static final int LIVE_VIDEO_TIMEOUT = 10000;
    public static final int TOAST_VOFFSET = 100;
    public static final int TOAST_GRAVITY = Gravity.TOP; // всплывающие объявления показываются вверху

    /**
     * Replaced as a whole by updateLiveVideoServers; guarded by liveVideoServersLock for the
     * constructor, update and JSON export.
     */
    private ArrayList<LiveVideoServerInfo> liveVideoServers;
    /**
     * Each of the three monitors guards a different list: liveVideoServersLock the DVR server
     * list, liveVideoCamsLock both camera lists together, brokerServersLock the broker list and
     * curBroker.
     */
    private final Object liveVideoServersLock, liveVideoCamsLock, brokerServersLock;
    private int connectionTimeout;  // таймаут соединения
    private int readTimeout;  // таймаут чтения данных
    /**
     * Grid size of the live camera view in columns and rows, both read from preferences with a
     * default of 2.
     */
    private int nLiveCamColH, nLiveCamColV;

    private ArrayList<LiveVideoCamInfo> liveVideoCams;
    private ArrayList<ArchiveCamera> archiveVideoCams;
    private boolean bRotateWidget;
    /**
     * Both timeshifts come from string preferences parsed as integers; archiveTimeshift defaults
     * to 10 and freshEventsTimeshift to 0.
     */
    private boolean bFreshEventsMode = false;
    private int freshEventsTimeshift = 0;
    private int archiveTimeshift = 0;
    private boolean bShortNames = false;
    private boolean bDebugMode = false;
    /**
     * Defaults to true when the "sensw" preference has never been saved, and that default is
     * written back at construction.
     */
    private boolean m_bNotifySenSw;

    // Broker mode servers section
    private ArrayList<LiveVideoServerInfo> brokerServers;
    /**
     * Index into brokerServers; getCurrentBrokerServer clamps it to the last valid index, and
     * updateCurrentBrokerServer stores any value unchecked.
     */
    private int curBroker;

    private ArrayList<String> guardedObjects; // список объектов охраны
    private ArrayList<String> testServers; // список серверов для проверки связи
    /**
     * SSID plus guarded-object pairs that isAtHome matches against the current Wi-Fi connection.
     */
    private ArrayList<HomeNetInfo> homeNets;

    private String curObject; // объект охраны, по которому приходят сигналы
    private String curFile; // имя файла для проигрывания

    private ArrayList<EventServerState> eventServersState; // список узлов EventServer с указанием их статуса
    private int notificationCounter; // счётчик уведомлений в статус-строке

    // период проверки активности EventServer-ов (в минутах)
    private long eventServerTestPeriod;

    /**
     * Three entries indexed by event severity minus one, backed by the preferences "activation",
     * "activation3" and "activation4".
     */
    private boolean[] bActivation; // активировать/деактивировать классы событий
    private boolean bDeactivation;

    /**
     * Parsed from the "deactivation_timeout" preference with a default of 10.
     */
    private int deactivationTimeout;

    private boolean bTestEventServerStatus; // флаг периодической проверки доступности EventServer-ов
    private boolean bOnlyLan;
    private boolean bShowNosignalCams;
    private NightTime nightTimeStart, nightTimeEnd; // время суток "ночь"

    /**
     * Same severity-minus-one indexing as bActivation, backed by "wifi", "wifi3" and "wifi4".
     */
    private boolean[] bWiFi; // контролировать/не контролировать доступность сети WiFi

    private String filterValue; // строка фильтра - список фильтруемых классов

    private ArrayList<EventServerActivity> eventServersActivity; // список узлов с указанием времени последнего события от узла

    /**
     * Maps a live camera's moniker hash to its archive moniker hash; loaded with Gson from the
     * "live2arch" JSON preference and applied in parseLiveVideoCamXml.
     */
    Map<String, String> mLive2ArchMap;

    private ArrayList<RtspSourceInfo> rtspSources;
    private ArrayList<SwitchInfo> switches;
    private int notifyPeriod; // период уведомлений

    /**
     * Keyed by the notifier string passed to updateEventServers; every accessor is synchronized on
     * this instance.
     */
    private HashMap<String, EventServer> event_servers; // перечень EventServer-ов, которые присылают нам события

    private GeofenceSupporter mGeofence;
    private SensorEventsDatabase mSensorEventsDb;
    /**
     * Null until setCheckStartDate is called; nothing else in the class reads it.
     */
    private Date mCheckStartDate;

    /**
     * Field defaults assigned here are mostly overwritten below from preferences, so the values
     * that count are the preference defaults. A stored numeric preference that is not a valid
     * integer string makes Integer.parseInt throw NumberFormatException and the constructor fails.
     */
    public BusinessLogic() {
        bDeactivation = true;
        deactivationTimeout = 10;
        fileLogger = new FileLogger("gm2log");
        mCheckStartDate = null;

        // The lock objects are created before their lists so that every later access to those
        // lists, even here, can take the matching monitor.
        liveVideoServersLock = new Object();
        liveVideoCamsLock = new Object();
        brokerServersLock = new Object();

        synchronized (liveVideoServersLock) {
            liveVideoServers = new ArrayList<LiveVideoServerInfo>();
        }

        synchronized (liveVideoCamsLock) {
            liveVideoCams = new ArrayList<LiveVideoCamInfo>();
            archiveVideoCams = new ArrayList<ArchiveCamera>();
        }

        synchronized (brokerServersLock) {
            brokerServers = new ArrayList<LiveVideoServerInfo>();
        }

        rtspSources = new ArrayList<RtspSourceInfo>();
        guardedObjects = new ArrayList<String>(); // изначально здесь пусто
        testServers = new ArrayList<String>(); // изначально здесь пусто
        homeNets = new ArrayList<HomeNetInfo>(); // изначально здесь пусто

        switches = new ArrayList<SwitchInfo>();

        eventServersState = new ArrayList<EventServerState>(); // изначально здесь пусто
        eventServersActivity = new ArrayList<EventServerActivity>(); // изначально здесь пусто

        event_servers = new HashMap<String, EventServer>(); // изначально здесь пусто

        mLive2ArchMap = new HashMap<String, String>();
        notificationCounter = 0;
        bActivation = new boolean[3];
        bActivation[2] = true; // изначально активируем всё
        bActivation[1] = true;
        bActivation[0] = true;
        bWiFi = new boolean[3];
        bWiFi[2] = false; // изначально считаем, что WiFi выключен
        bWiFi[1] = false;
        bWiFi[0] = false;

        // Reads preferences through the application singleton's context, so GoalMobileApp must be
        // fully initialised before this constructor runs.
        Context cntx = GoalMobileApp.getInstance().getApplicationContext();
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(cntx);
        // Timeouts are stored as strings in milliseconds; "10000" gives 10 seconds for both
        // connection and read.
        connectionTimeout = Integer.parseInt(sp.getString("conn_timeout", "10000")); // 10 сек
        readTimeout = Integer.parseInt(sp.getString("read_timeout", "10000")); // 10 сек
        nLiveCamColH = Integer.parseInt(sp.getString("col_h", "2"));
        nLiveCamColV = Integer.parseInt(sp.getString("col_v", "2"));
        bRotateWidget = sp.getBoolean("rotate_widget", false);
        bFreshEventsMode = sp.getBoolean("fresh_events", false);
        // These reads replace the all-true and all-false array defaults set just above, so only
        // the preference defaults matter.
        bActivation[0] = sp.getBoolean("activation", true);
        bActivation[1] = sp.getBoolean("activation3", true);
        bActivation[2] = sp.getBoolean("activation4", true);
        bDeactivation = sp.getBoolean("deactivation", true);
        bWiFi[0] = sp.getBoolean("wifi", false);
        bWiFi[1] = sp.getBoolean("wifi3", false);
        bWiFi[2] = sp.getBoolean("wifi4", false);
        // по умолчанию показываются все события
        filterValue = sp.getString("filter", "Все события");

        // An absent preference yields "{}", which parses to an empty map.
        String live2arch_json = sp.getString("live2arch", "{}");
        Gson gson = new GsonBuilder().create();
        try {
            // Gson is given HashMap as the target class because that is the runtime class of the
            // initial map; on malformed JSON the catch keeps the empty HashMap created earlier.
            mLive2ArchMap = gson.fromJson(live2arch_json, mLive2ArchMap.getClass());
        } catch (JsonSyntaxException e) {
        }

        deactivationTimeout = Integer.parseInt(sp.getString("deactivation_timeout", "10"));
        bShortNames = sp.getBoolean("short_names", false);
        bDebugMode = sp.getBoolean("debug_mode", false);
        bTestEventServerStatus = sp.getBoolean("check_mode", false);
        bOnlyLan = sp.getBoolean("only_lan", true);
        bShowNosignalCams = sp.getBoolean("nosignal_cams", false);
        // The period is in minutes; values below 1 are raised to 1 here only, while
        // setTestEventServerPeriod applies no such floor.
        eventServerTestPeriod = Integer.parseInt(sp.getString("check_period", "15")); // в минутах
        if (eventServerTestPeriod < 1)
            eventServerTestPeriod = 1;
        // contains() separates "never saved" from "saved as false", so a user's explicit false is
        // kept while a missing value becomes true and is persisted asynchronously with apply().
        if (sp.contains("sensw")) {
            m_bNotifySenSw = sp.getBoolean("sensw", true);
        } else {
            // если настройка ещё не сохранялась, то включаем её по умолчанию и сохраняем
            SharedPreferences.Editor ed = sp.edit();
            ed.putBoolean("sensw", true);
            ed.apply();
            m_bNotifySenSw = true;
        }

        freshEventsTimeshift = Integer.parseInt(sp.getString("fresh_events_timeshift", "0"));
        archiveTimeshift = Integer.parseInt(sp.getString("archive_timeshift", "10"));

        // An empty or invalid JSON string yields an empty list, which the check below replaces
        // with a single default entry on port 80.
        String live_json = sp.getString("live_video_list", "");
        synchronized (liveVideoServersLock) {
            liveVideoServers = getLiveVideoServersFromJSONstring(live_json);
            if (liveVideoServers.size() == 0) {
                LiveVideoServerInfo lvi = new LiveVideoServerInfo("m.server.example", 80, "1", "1", "Офис");
                liveVideoServers.add(lvi);
            }
        }

        String url_json = sp.getString("url_list", "");
        synchronized (brokerServersLock) {
            brokerServers = getLiveVideoServersFromJSONstring(url_json);
            // Broker list gets the same fallback as the live servers, here a single default entry
            // on port 1883.
            if (brokerServers.size() == 0) {
                LiveVideoServerInfo lvi = new LiveVideoServerInfo("m.server.example", 1883, "1", "1", "Офис");
                brokerServers.add(lvi);
            }
        }

        // The guarded-object list is a semicolon-separated string, so "A;B" yields two objects.
        String guarded = sp.getString("guarded_list", "Офис");
        String[] guardArray = guarded.split(";");
        for (int i = 0; i < guardArray.length; i++)
            guardedObjects.add(guardArray[i]);
        // String.split drops trailing empty strings, so a stored ";" yields no entries and this
        // fallback adds the default object.
        if (guardedObjects.size() == 0)
            guardedObjects.add("Офис");

        // curObject must be set before the RTSP default below, because that default takes its
        // guard from getCurrentGuardedObject.
        curObject = sp.getString("guarded_obj", "Офис");
        curBroker = 0;
        curFile = "";

        // The empty case is checked explicitly because "".split(";") would return one empty
        // element and add an empty server name.
        String test = sp.getString("test_list", "");
        if (!test.equals("")) {
            String[] testArray = test.split(";");
            for (int i = 0; i < testArray.length; i++)
                testServers.add(testArray[i]);
        }

        // Malformed entries are dropped by the JSON loaders, so both lists may end up empty.
        rtspSources = getRtspSourcesFromJSONstring(sp.getString("rtsp_sources", ""));
        homeNets = getHomeNetsFromJSONstring(sp.getString("home_nets_list", ""));

        // Checks by reflection whether the player class named in the string is on the classpath; a
        // default RTSP source is only seeded when it is.
        boolean bVitamio = true;
        try {
            Class.forName("io.vov.vitamio.LibsChecker");
        } catch (ClassNotFoundException e) {
            bVitamio = false;
        }

        // The default source is persisted with commit(), a synchronous write, so it is stored
        // before the constructor returns.
        if (rtspSources.size() == 0 && bVitamio) { // если список источников пуст, то заносим туда значение по умолчанию
            RtspSourceInfo rtsp = new RtspSourceInfo("След@Плата2.Видеосервер DEMO-PC", "290dd314", "m2.server.example:554/v2", "1", "1", false, getCurrentGuardedObject());
            rtspSources.add(rtsp);
            SharedPreferences.Editor ed = sp.edit();
            ed.putString("rtsp_sources", getRtspSourcesAsJSONstring());
            ed.commit();
        }


        // вспомогательные объекты
        Calendar calendar = new GregorianCalendar();
        // Midnight of the current day serves as the default for both night bounds; only hour and
        // minute are read back, so seconds and the date don't matter.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        long defaultTime = calendar.getTimeInMillis();

        // Stored night bounds are epoch milliseconds, and only their local hour and minute are
        // kept. With both defaults at 00:00 the bounds are equal, so isNightTime returns false
        // until the user sets a range.
        calendar.setTimeInMillis(sp.getLong("night_time_start", defaultTime));
        setNightTimeStart(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
        calendar.setTimeInMillis(sp.getLong("night_time_end", defaultTime));
        setNightTimeEnd(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));

        // Notification period read from the "period" string preference, default 30.
        notifyPeriod = Integer.parseInt(sp.getString("period", "30"));

        // Both helpers are built with the application context taken above.
        mGeofence = new GeofenceSupporter(cntx);
        mSensorEventsDb = new SensorEventsDatabase(cntx);
    }

    // установка таймаута соединения
    public void setConnectionTimeout(int newTimeOut) {
        connectionTimeout = newTimeOut;
    }

    // установка таймаута чтения
    public void setReadTimeout(int newTimeOut) {
        readTimeout = newTimeOut;
    }

    public void setLiveCamColH(int colh) {
        nLiveCamColH = colh;
    }

    public void setLiveCamColV(int colv) {
        nLiveCamColV = colv;
    }

    // получение таймаута соединения
    public int getConnectionTimeout() {
        return connectionTimeout;
    }

    // получение таймаута чтения
    public int getReadTimeout() {
        return readTimeout;
    }

    public int getLiveCamColH() {
        return nLiveCamColH;
    }

    public int getLiveCamColV() {
        return nLiveCamColV;
    }

    // ротация иконки виджета
    public boolean rotateWidget() {
        return bRotateWidget;
    }

    public void setRotateWidget(boolean rotateWidget) {
        bRotateWidget = rotateWidget;
    }

    public boolean freshEventsMode() {
        return bFreshEventsMode;
    }

    public void setFreshEventsMode(boolean freshEventsMode) {
        bFreshEventsMode = freshEventsMode;
    }

    public int getFreshEventsTimeshift() {
        return freshEventsTimeshift;
    }

    public void setFreshEventsTimeshift(int secs) {
        freshEventsTimeshift = secs;
    }

    public int getArchiveTimeshift() {
        return archiveTimeshift;
    }

    public void setArchiveTimeshift(int secs) {
        archiveTimeshift = secs;
    }

    public boolean getShortNames() {
        return bShortNames;
    }

    public void setShortNames(boolean shortNames) {
        bShortNames = shortNames;
    }

    public boolean getDebugMode() {
        return bDebugMode;
    }

    public void setDebugMode(boolean debugMode) {
        bDebugMode = debugMode;
    }

    public boolean getNotifySenSw() {
        return m_bNotifySenSw;
    }

    public void setNotifySenSw(boolean bNotifySenSw) {
        m_bNotifySenSw = bNotifySenSw;
    }

    public void setTestEventServerMode(boolean bFlag) {
        bTestEventServerStatus = bFlag;
    }

    public boolean getTestEventServerMode() {
        return bTestEventServerStatus;
    }

    public void setOnlyLan(boolean bFlag) {
        bOnlyLan = bFlag;
    }

    public boolean getOnlyLan() {
        return bOnlyLan;
    }

    public void setShowNosignalCams(boolean bFlag) {
        bShowNosignalCams = bFlag;
    }

    public boolean getShowNosignalCams() {
        return bShowNosignalCams;
    }

    /**
     * Stores the value as given; IsInactive multiplies it by 60 seconds, so 0 makes every activity
     * entry count as inactive at once.
     */
    public void setTestEventServerPeriod(int period) {
        eventServerTestPeriod = period;
    }

    public long getTestEventServerPeriod() {
        return eventServerTestPeriod;
    }


    // режим активации для класса событий с заданным номером
    public boolean getActivation(int severity) {
        // severity is 1-based. Values 1, 2 and 3 map to the preferences "activation",
        // "activation3" and "activation4". Any other value throws ArrayIndexOutOfBoundsException.
        return bActivation[severity - 1];
    }

    /**
     * Uses the same 1-based severity as getActivation, so only 1 to 3 are valid and other values
     * throw ArrayIndexOutOfBoundsException.
     */
    public void setActivation(int severity, boolean mode) {
        bActivation[severity - 1] = mode;
    }

    // режим контроля WiFi для класса событий с заданным номером
    public boolean getWiFi(int severity) {
        // severity is 1-based. Values 1, 2 and 3 map to the preferences "wifi", "wifi3" and
        // "wifi4". Any other value throws ArrayIndexOutOfBoundsException.
        return bWiFi[severity - 1];
    }

    /**
     * Uses the same 1-based severity as getWiFi; only 1 to 3 are valid.
     */
    public void setWiFi(int severity, boolean mode) {
        bWiFi[severity - 1] = mode;
    }

    public boolean getDeactivation() {
        return bDeactivation;
    }

    public void setDeactivation(boolean mode) {
        bDeactivation = mode;
    }

    public int getDeactivationTimeout() {
        return deactivationTimeout;
    }

    public void setDeactivationTimeout(int timeout) {
        deactivationTimeout = timeout;
    }

    // период уведомлений
    public int getNotifyPeriod() {
        return notifyPeriod;
    }

    public void setNotifyPeriod(int notifyPeriod) {
        this.notifyPeriod = notifyPeriod;
    }

    public ArrayList<String> getGuardedObjects() {
        return guardedObjects;
    }

    /**
     * Keeps the caller's list object itself as the new guarded-object list.
     */
    public void updateGuardedObjects(ArrayList<String> guardedObjects) {
        this.guardedObjects = guardedObjects;
    }

    public String getCurrentGuardedObject() {
        return curObject;
    }

    // смена текущего объекта охраны
    public void updateCurrentGuardedObject(String newGuarded) {
        curObject = newGuarded;
    }

    public ArrayList<String> getTestServers() {
        return testServers;
    }

    public void updateTestServers(ArrayList<String> testServers) {
        this.testServers = testServers;
    }

    public void setNightTimeStart(int hours, int minutes) {
        nightTimeStart = new NightTime(hours, minutes);
    }

    public void setNightTimeEnd(int hours, int minutes) {
        nightTimeEnd = new NightTime(hours, minutes);
    }

    // проверяет, является ли текущее время - "ночным"
    boolean isNightTime() {
        // Compares only hour and minute, in minutes since midnight; equal bounds turn night mode
        // off.
        if (nightTimeStart.compareTo(nightTimeEnd) == 0)
            return false; // начало и конец ночного времени совпадают ==> ночи никогда не будет
        long curtime = System.currentTimeMillis();
        Calendar cal = new GregorianCalendar();
        cal.setTimeInMillis(curtime);
        // Seconds are dropped, so at 06:00:59 the current time still equals an end bound of 06:00
        // and counts as night.
        NightTime nt = new NightTime(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));

        // Both bounds are inclusive. For 01:00-05:00 (60-300 min), 05:00 counts as night. For
        // 23:00-06:00 (1380-360 min), 02:30 (150) passes the second test while 12:00 (720) fails
        // both.
        if (nightTimeEnd.compareTo(nightTimeStart) > 0)  // интервал не переходит через полночь
            return nt.compareTo(nightTimeStart) >= 0 && nt.compareTo(nightTimeEnd) <= 0;
        else // интервал переходит через полночь, например 23.00 - 06.00
            return nt.compareTo(nightTimeStart) >= 0 || nt.compareTo(nightTimeEnd) <= 0;
    }


    // брокеры
    public ArrayList<LiveVideoServerInfo> getBrokerServers() {
        // Returns the live list without a copy; iterate it while holding getBrokerServersLock to
        // match the monitor used by the update and export methods.
        return brokerServers;
    }

    public Object getBrokerServersLock() {
        return brokerServersLock;
    }

    /**
     * The previous list is emptied before the new one is installed, so anyone still holding the
     * old reference sees it empty.
     */
    public void updateBrokerServers(ArrayList<LiveVideoServerInfo> videoServers) {
        synchronized (brokerServersLock) {
            brokerServers.clear();
            brokerServers = videoServers;
        }
    }

    // текущий брокер; индекс ограничивается размером списка
    public LiveVideoServerInfo getCurrentBrokerServer() {
        // Clamps a stale index in place: with 3 brokers and curBroker 5, curBroker becomes 2 and
        // the third broker is returned. An empty list gives null.
        synchronized (brokerServersLock) {
            int nBrokerNum = brokerServers.size();
            if (nBrokerNum == 0)
                return null;
            else {
                if (curBroker >= nBrokerNum)
                    curBroker = nBrokerNum - 1;
                return brokerServers.get(curBroker);
            }
        }
    }

    public int getCurrentBrokerServerIndex() {
        synchronized (brokerServersLock) {
            return curBroker;
        }
    }

    /**
     * No range check is done; an index past the end is clamped later by getCurrentBrokerServer.
     */
    public void updateCurrentBrokerServer(int nNewIndex) {
        synchronized (brokerServersLock) {
            curBroker = nNewIndex;
        }
    }

    /**
     * Entries whose toJSON returns null are skipped, so the array may be shorter than the list;
     * the result is the same format that getLiveVideoServersFromJSONstring reads.
     */
    String getBrokerServersAsJSONstring() {
        JSONArray jsonArray = new JSONArray();
        synchronized (brokerServersLock) {
            for (int i = 0; i < brokerServers.size(); i++) {
                LiveVideoServerInfo lvsi = brokerServers.get(i);
                JSONObject jsonObject = lvsi.toJSON();
                if (jsonObject != null)
                    jsonArray.put(jsonObject);
            }
        }

        return jsonArray.toString();
    }

    // DVR сервер
    public ArrayList<LiveVideoServerInfo> getLiveVideoServers() {
        // Returns the shared list itself; callers that iterate it can hold getLiveVideoServersLock
        // to use the same monitor as the update and JSON code.
        return liveVideoServers;
    }

    public Object getLiveVideoServersLock() {
        return liveVideoServersLock;
    }

    /**
     * Clears the old list before swapping in the new reference; any holder of the old list sees it
     * emptied.
     */
    public void updateLiveVideoServers(ArrayList<LiveVideoServerInfo> videoServers) {
        synchronized (liveVideoServersLock) {
            liveVideoServers.clear();
            liveVideoServers = videoServers;
        }
    }

    /**
     * Needs all five keys; a missing or mistyped key makes the whole entry null, and the caller
     * skips it.
     */
    private LiveVideoServerInfo createLiveVideoServerInfoFromJSON(JSONObject jsonObject) {
        try {
            String host = jsonObject.getString("host");
            int port = jsonObject.getInt("port");
            String user = jsonObject.getString("user");
            String pw = jsonObject.getString("pw");
            String guard = jsonObject.getString("guard");

            LiveVideoServerInfo lvsi = new LiveVideoServerInfo(host, port, user, pw, guard);
            return lvsi;
        } catch (JSONException e) {
            return null;
        }
    }


    /**
     * Exports under liveVideoServersLock, skipping entries whose toJSON fails.
     */
    String getLiveVideoServersAsJSONstring() {
        JSONArray jsonArray = new JSONArray();
        synchronized (liveVideoServersLock) {
            for (int i = 0; i < liveVideoServers.size(); i++) {
                LiveVideoServerInfo lvsi = liveVideoServers.get(i);
                JSONObject jsonObject = lvsi.toJSON();
                if (jsonObject != null)
                    jsonArray.put(jsonObject);
            }
        }

        return jsonArray.toString();
    }


    /**
     * Accepts the array produced by the export methods and is used for both live and broker lists.
     * An empty or malformed string gives an empty list, and entries with missing keys are skipped.
     */
    ArrayList<LiveVideoServerInfo> getLiveVideoServersFromJSONstring(String json_string) {
        ArrayList<LiveVideoServerInfo> list = new ArrayList<LiveVideoServerInfo>();

        try {
            JSONArray jsonArray = new JSONArray(json_string);
            for (int i = 0; i < jsonArray.length(); i++) {
                // If an array element is not an object, the exception ends the loop and the
                // entries parsed before it are returned.
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                LiveVideoServerInfo lvsi = createLiveVideoServerInfoFromJSON(jsonObject);
                if (lvsi != null)
                    list.add(lvsi);
            }

        } catch (JSONException e) {
            return list;
        }

        return list;
    }


    // камеры
    public ArrayList<LiveVideoCamInfo> getLiveVideoCams() {
        // Both camera getters return the live lists; getLiveVideoCamsLock is the monitor that
        // updateLiveVideoCams uses.
        return liveVideoCams;
    }

    public ArrayList<ArchiveCamera> getArchiveVideoCams() {
        return archiveVideoCams;
    }

    public Object getLiveVideoCamsLock() {
        return liveVideoCamsLock;
    }

    /**
     * Swaps both camera lists under one lock so readers never see a new live list paired with an
     * old archive list; the old lists are cleared first.
     */
    public void updateLiveVideoCams(ArrayList<LiveVideoCamInfo> newLiveCams, ArrayList<ArchiveCamera> newArchCams) {
        synchronized (liveVideoCamsLock) {
            liveVideoCams.clear();
            liveVideoCams = newLiveCams;
            archiveVideoCams.clear();
            archiveVideoCams = newArchCams;
        }
    }

    // Парсинг списка камер, который приходит от DVR узла
    public void parseLiveVideoCamXml(InputStream is, String host,
                                     ArrayList<LiveVideoCamInfo> videoCams,
                                     ArrayList<ArchiveCamera> archiveCams) {

        // Walks the XML once, keeping the most recent server clsid and description and the
        // director (child) description, and emits one camera per video grandchild. Results are
        // appended to the caller's lists, which are not cleared here. A parse or I/O error stops
        // the walk but keeps what was added so far and still runs the archive linking below.
        String tag_txt = "";
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser xrp = factory.newPullParser();
            // The stream is decoded as UTF-8 regardless of any encoding declared in the document.
            xrp.setInput(is, "UTF-8");
            int eventType = xrp.getEventType();
            String clsid = "";
            String server_descr = "";
            String director_descr = "";

            // skipToTag searches forward through the whole stream, so each grandchild must list
            // description, moniker, moniker_hash, type and, for live cameras, videosignal in that
            // order; otherwise the search lands in a later element.
            while (eventType != XmlPullParser.END_DOCUMENT) {
                String xmlTagName = xrp.getName();

                if (eventType == XmlPullParser.START_TAG && xmlTagName != null) {
                    // clsid must come before description inside server, or the search for clsid
                    // would pass the server's description and pick up a later one.
                    if (xmlTagName.equals("server")) {
                        skipToTag(xrp, "clsid"); // идём к тегу clsid и запоминаем тип сервера
                        // nextText leaves the parser on the element's end tag, so the next
                        // skipToTag starts searching after it.
                        clsid = xrp.nextText();
                        skipToTag(xrp, "description"); // идём к тегу description и получаем его значение
                        server_descr = xrp.nextText();
                    } else if (xmlTagName.equals("child")) {
                        // идём к тегу description и получаем его значение
                        skipToTag(xrp, "description");
                        director_descr = xrp.nextText();
                    } else if (xmlTagName.equals("grandchild")) {
                        // идём к тегу description и получаем его значение
                        skipToTag(xrp, "description");
                        tag_txt = xrp.nextText();
                        String descr = tag_txt;

                        // идём к тегу moniker
                        skipToTag(xrp, "moniker");
                        String moniker = xrp.nextText();

                        // идём к тегу moniker_hash
                        skipToTag(xrp, "moniker_hash");
                        String moniker_hash = xrp.nextText();

                        // type
                        skipToTag(xrp, "type");
                        tag_txt = xrp.nextText();
                        if (tag_txt.equals("video")) {
                            // Exact, case-sensitive string match on the clsid of the last server
                            // element seen; that server's video entries become archive cameras and
                            // skip the videosignal check.
                            if (clsid.equals("{0B3EF755-295D-11D8-823E-0008C7B3416D}")) {
                                // камеры этого сервера относятся к архиву
                                ArchiveCamera archiveVideoCamera = new ArchiveCamera(moniker, moniker_hash, descr);
                                archiveCams.add(archiveVideoCamera);
                            } else {

                                // videosignal
                                skipToTag(xrp, "videosignal");
                                tag_txt = xrp.nextText();

                                // When bShowNosignalCams is true every live video entry is kept;
                                // otherwise only those whose videosignal text is exactly "true".
                                if (bShowNosignalCams || tag_txt.equals("true")) { // добавляем в список только те камеры, по которым есть видеоизображения
                                    descr = descr + "@" + director_descr + "." + server_descr;
                                    LiveVideoCamInfo li = new LiveVideoCamInfo(host, moniker, moniker_hash, descr);
                                    videoCams.add(li);
                                }
                            }
                        }
                    }

                }
                // Advances to the next event after handling the current one; a missing tag inside
                // skipToTag leaves the parser at END_DOCUMENT, where nextText throws and the catch
                // ends parsing.
                eventType = xrp.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Linking runs only if at least one archive camera was parsed. Each live camera whose
        // moniker hash is a key in mLive2ArchMap gets the mapped archive hash; the others keep an
        // empty one.
        if (archiveCams.size() > 0) {
            for (int i = 0; i < videoCams.size(); i++) {
                LiveVideoCamInfo lvci = videoCams.get(i);
                for (int j = 0; j < archiveCams.size(); j++) {
                    ArchiveCamera avi = archiveCams.get(j);
                    String archMonikerHash = mLive2ArchMap.get(lvci.getMonikerHash());
                    if (archMonikerHash != null) {
                        lvci.setArchiveMonikerHash(archMonikerHash);
                    }
                }
            }
        }
    }

    // описатели переключателей

    public ArrayList<SwitchInfo> getSwitches() {
        return switches;
    }

    /**
     * Clears the old list, then keeps the caller's list object as the new switch list.
     */
    public void updateSwitches(ArrayList<SwitchInfo> sws) {
        switches.clear();
        switches = sws;
    }

    public ArrayList<SwitchInfo> parseSwitchXml(InputStream is, String host) {
        ArrayList<SwitchInfo> switches = new ArrayList<SwitchInfo>();
        String tag_txt = "";

        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser xrp = factory.newPullParser();
            xrp.setInput(is, "UTF-8");
            int eventType = xrp.getEventType();
            String server_descr = "";
            String director_descr = "";

            while (eventType != XmlPullParser.END_DOCUMENT) {
                String xmlTagName = xrp.getName();

                if (eventType == XmlPullParser.START_TAG && xmlTagName != null) {
                    if (xmlTagName.equals("server")) {
                        // идём к тегу description и получаем его значение
                        skipToTag(xrp, "description");
                        server_descr = xrp.nextText();
                    } else if (xmlTagName.equals("child")) {
                        // идём к тегу description и получаем его значение
                        skipToTag(xrp, "description");
                        director_descr = xrp.nextText();
                    } else if (xmlTagName.equals("grandchild")) {
                        // идём к тегу description и получаем его значение
                        skipToTag(xrp, "description");
                        String descr = xrp.nextText();

                        // идём к тегу moniker_hash
                        skipToTag(xrp, "moniker_hash");
                        String moniker_hash = xrp.nextText();

                        // type
                        skipToTag(xrp, "type");
                        tag_txt = xrp.nextText();
                        if (tag_txt.equals("switch")) {
                            // Значения
                            skipToTag(xrp, "ValueType");
                            tag_txt = xrp.nextText();
                            // Switches whose ValueType is not exactly "boolean" are skipped.
                            if (tag_txt.equals("boolean")) {
                                descr = descr + "@" + director_descr + "." + server_descr;
                                SwitchInfo si = new SwitchInfo(host, moniker_hash, descr);
                                switches.add(si);
                            }
                        }
                    }
                }
                eventType = xrp.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return switches;
    }

    // состояние переключателя - текст тега state; при ошибке разбора - "indeterm"
    public String parseSwitchState(InputStream is) {
        // Returns the text of the first state element found. If there is none, skipToTag stops at
        // END_DOCUMENT, nextText throws, and the fallback "indeterm" is returned.
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser xrp = factory.newPullParser();
            xrp.setInput(is, "UTF-8");

            // идём к тегу state и получаем его значение
            skipToTag(xrp, "state");
            String state = xrp.nextText();
            return state;
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return "indeterm";
    }

    /**
     * Starts from "NoDamage" and replaces it only when a text event is found after the damage
     * element; a missing element or a parse error leaves the default.
     */
    public String parseSwitchDamageState(InputStream is) {
        String result = "NoDamage";

        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser xrp = factory.newPullParser();
            xrp.setInput(is, "UTF-8");

            // Once the damage element is reached, the loop below steps forward to the first TEXT
            // event and returns its raw text, without trimming.
            skipToTag(xrp, "damage");
            int event = xrp.getEventType();
            while (event != XmlPullParser.END_DOCUMENT && event != XmlPullParser.TEXT)
                event = xrp.next();

            if (xrp.getEventType() == XmlPullParser.TEXT) {
                result = xrp.getText();
            }

        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }

    // Переход на следующий тег с именем name
    private void skipToTag(XmlPullParser xpp, String name) throws XmlPullParserException, IOException {
        // Checks the current event before moving, so if the parser already sits on a tag with that
        // name it does not advance. getName is non-null on both start and end tags, so an end tag
        // of the same name also stops the search.
        int event = xpp.getEventType();

        // Stops at END_DOCUMENT when the name never appears, leaving the caller on an event where
        // nextText throws.
        while (event != XmlPullParser.END_DOCUMENT)
            if (name.equals(xpp.getName()))
                break;
            else
                event = xpp.next();
    }

    public ArrayList<EventServerState> getEventServersState() {
        return eventServersState;
    }

    // сброс состояний
    public void ResetEventServerState() {
        // Drops every host's reachability state, including pending notification flags.
        eventServersState.clear();
    }

    /**
     * Reduces the URL to scheme plus authority, so all URLs on one host share one state entry;
     * URLs with fewer than three "/"-separated parts are ignored.
     */
    public void UpdateEventServerState(String url, boolean bAccessible) {
        String host = ExtractHost(url);

        if (host != null) {
            int i;

            for (i = 0; i < eventServersState.size(); i++) {
                EventServerState ess = eventServersState.get(i);

                if (ess.host.equals(host)) {
                    if (ess.bAccessible != bAccessible) { // состояние изменилось
                        ess.bAccessible = bAccessible;
                        // Toggles rather than sets the flag, so a change and its reversal before
                        // getNotifyEventServersList picks it up cancel each other out, and the
                        // transition time restarts the five-minute wait.
                        ess.bNotify = !ess.bNotify;
                        ess.state_transition_time = System.nanoTime();
                    }

                    break;
                }
            }

            // если такого узла мы ещё не обрабатывали, то создаём для него новый конечный автомат
            if (i == eventServersState.size()) {
                // A new host starts with bNotify true and a fresh transition time, so its initial
                // state is reported once five minutes have passed.
                EventServerState ess = new EventServerState(host, bAccessible);
                eventServersState.add(ess);
            }
        }
    }

    /**
     * Hosts that have never been recorded, and URLs ExtractHost cannot parse, count as accessible.
     */
    public boolean IsEventServerAccessible(String url) {
        String host = ExtractHost(url);

        if (host != null) {
            for (int i = 0; i < eventServersState.size(); i++) {
                EventServerState ess = eventServersState.get(i);

                if (ess.host.equals(host))
                    return ess.bAccessible;
            }
        }

        return true; // если нет хоста в списке, то по умолчанию - доступность соединения
    }


    /**
     * Reports each host whose flag is set and whose last state change is over 300 seconds old (300
     * * 10^9 ns on the nanoTime clock), then clears its flag so each change is reported once.
     */
    public ArrayList<String> getNotifyEventServersList() {
        ArrayList<String> server_list = new ArrayList<String>();

        for (int i = 0; i < eventServersState.size(); i++) {
            EventServerState ess = eventServersState.get(i);

            if (ess.bNotify && System.nanoTime() - ess.state_transition_time > 300L * 1000000000L) { // 5 минут - достаточное время для выдачи уведомления
                server_list.add(ess.host);
                ess.bNotify = false; // за раз только одно уведомление
            }
        }

        return server_list;
    }

    /**
     * Returns the pending notification flag for the URL's host, and false for unknown hosts or
     * unparseable URLs.
     */
    public boolean IsEventServerNotify(String url) {
        String host = ExtractHost(url);

        if (host != null) {
            for (int i = 0; i < eventServersState.size(); i++) {
                EventServerState ess = eventServersState.get(i);

                if (ess.host.equals(host))
                    return ess.bNotify;
            }
        }

        return false;
    }


    // EventServers activity

    public void ResetEventServerActivity() {
        eventServersActivity.clear();
    }


    /**
     * Keyed by the full URL string, not by the host that ExtractHost would give.
     */
    public void UpdateEventServerActivity(String url) {
        // найдём адрес url в списке активности узлов. Если он там есть, то обновим его время и выйдем. Иначе создадим новый элемент
        int i;

        for (i = 0; i < eventServersActivity.size(); i++) {
            EventServerActivity esa = eventServersActivity.get(i);
            if (esa.url.equals(url)) {
                esa.Update();
                break;
            }
        }

        // The loop only reaches size() when no URL matched, so the size test identifies a missing
        // entry.
        if (i == eventServersActivity.size()) { // url не найден
            EventServerActivity esa = new EventServerActivity(url);
            eventServersActivity.add(esa);
        }
    }


    /**
     * Collects URLs with no event for eventServerTestPeriod minutes and restarts their timers, so
     * each silent URL is reported at most once per period.
     */
    public ArrayList<String> getInactiveEventServersList() {
        ArrayList<String> server_list = new ArrayList<String>();

        for (int i = 0; i < eventServersActivity.size(); i++) {
            EventServerActivity esa = eventServersActivity.get(i);

            if (esa.IsInactive()) {
                server_list.add(esa.url);
                esa.Update(); // чтобы не уведомлять клиента до бесконечности
            }
        }

        return server_list;
    }

    /**
     * A URL that was never recorded counts as inactive, so callers can't tell "never seen" from
     * "timed out".
     */
    public boolean IsEventServerInactive(String url) {
        for (int i = 0; i < eventServersActivity.size(); i++) {
            EventServerActivity esa = eventServersActivity.get(i);
            if (esa.url.equals(url)) {
                return esa.IsInactive();
            }
        }

        return true; // недоступен может быть в двух случаях - либо время ожидания событий истекло, либо его не было в списке контроля активности
    }

    public String ExtractHost(String url) {
        String[] msg_path = url.split("/");
        if (msg_path.length >= 3)
            return msg_path[0] + "/" + msg_path[1] + "/" + msg_path[2];

        return null;
    }


    // счётчик уведомлений
    public int getNotificationCounter() {
        // Post-increment returns the value before adding one, so successive calls return 0, 1, 2
        // and so on.
        return notificationCounter++;
    }


    /**
     * Encodes the text as windows-1251 bytes before hashing, so the same text in another charset
     * would give a different digest. Returns null if the MD5 algorithm is unavailable.
     */
    static String md5Hash(String tmp2Hash) {
        MessageDigest md;
        String hashText = null;

        try {
            md = MessageDigest.getInstance("MD5");
            md.reset();
            byte[] buffer;

            try {
                buffer = tmp2Hash.getBytes("windows-1251");
            } catch (UnsupportedEncodingException e) {
                buffer = null;
                e.printStackTrace();
            }

            md.update(buffer, 0, buffer.length);
            byte[] md5Hash = md.digest();

            StringBuilder hexString = new StringBuilder();

            // %02x on a Byte prints its unsigned two-digit hex value, for example -1 gives "ff",
            // so the result is always 32 lowercase hex characters.
            for (byte aMD5Hash : md5Hash) {
                hexString.append(String.format("%02x", aMD5Hash));
            }

            hashText = hexString.toString();


        } catch (NoSuchAlgorithmException nsae) {
            // ignore
        }

        return hashText;
    }

    /**
     * Asks only about the Wi-Fi network type and returns true only when its state is CONNECTED.
     */
    public boolean IsWiFiOn() {
        ConnectivityManager connManager = (ConnectivityManager) GoalMobileApp.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return mWifi.getState() == NetworkInfo.State.CONNECTED;
    }

    public String GetFilterValue() {
        return filterValue;
    }

    public void SetFilterValue(String new_filter_value) {
        filterValue = new_filter_value;
    }

    /**
     * Reads and writes of curFile use the instance monitor, the same one the synchronized
     * event-server methods use.
     */
    public String GetCurFile() {
        synchronized (this) {
            return curFile;
        }
    }

    public void SetCurFile(String new_cur_file) {
        synchronized (this) {
            curFile = new_cur_file;
        }
    }


    public FileLogger GetFileLogger() {
        return fileLogger;
    }

    /**
     * Returns the live RTSP list; unlike the camera and server lists it has no dedicated lock.
     */
    public ArrayList<RtspSourceInfo> getRtspSources() {
        return rtspSources;
    }

    /**
     * Clears the previous list before keeping the caller's list object in its place.
     */
    public void updateRtspSources(ArrayList<RtspSourceInfo> rtspSources) {
        this.rtspSources.clear();
        this.rtspSources = rtspSources;
    }

    /**
     * Produces the array stored under "rtsp_sources" and read back by
     * getRtspSourcesFromJSONstring; sources whose toJSON fails are left out.
     */
    public String getRtspSourcesAsJSONstring() {
        JSONArray jsonArray = new JSONArray();

        for (int i = 0; i < rtspSources.size(); i++) {
            RtspSourceInfo rtsp = rtspSources.get(i);
            JSONObject jsonObject = rtsp.toJSON();
            if (jsonObject != null)
                jsonArray.put(jsonObject);
        }

        return jsonArray.toString();
    }

    /**
     * Each element goes through the JSONObject constructor, which blanks all fields if any key is
     * missing, so the empty-name check drops those entries. A malformed string or non-object
     * element returns what was collected so far.
     */
    ArrayList<RtspSourceInfo> getRtspSourcesFromJSONstring(String json_string) {
        ArrayList<RtspSourceInfo> list = new ArrayList<RtspSourceInfo>();
        try {
            JSONArray jsonArray = new JSONArray(json_string);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                RtspSourceInfo rtsp = new RtspSourceInfo(jsonObject);
                if (!rtsp.getName().equals("")) // фильтруем "плохие" значения
                    list.add(rtsp);
            }

        } catch (JSONException e) {
            return list;
        }

        return list;
    }

    public ArrayList<HomeNetInfo> getHomeNets() {
        return homeNets;
    }

    /**
     * Same replace-after-clear rule as the other list updates.
     */
    public void updateHomeNets(ArrayList<HomeNetInfo> homeNets) {
        this.homeNets.clear();
        this.homeNets = homeNets;
    }

    /**
     * Serialises each home network with the keys id, ssid and obj, skipping entries whose toJSON
     * fails.
     */
    String getHomeNetsAsJSONstring() {
        JSONArray jsonArray = new JSONArray();

        for (int i = 0; i < homeNets.size(); i++) {
            HomeNetInfo hni = homeNets.get(i);
            JSONObject jsonObject = hni.toJSON();
            if (jsonObject != null)
                jsonArray.put(jsonObject);
        }

        return jsonArray.toString();
    }


    /**
     * Entries with a missing key end up with an empty SSID and are filtered out; an empty or
     * malformed string gives an empty list.
     */
    ArrayList<HomeNetInfo> getHomeNetsFromJSONstring(String json_string) {
        ArrayList<HomeNetInfo> list = new ArrayList<HomeNetInfo>();

        try {
            JSONArray jsonArray = new JSONArray(json_string);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                HomeNetInfo hni = new HomeNetInfo(jsonObject);
                if (!hni.getSsid().equals("")) // фильтруем "плохие" значения
                    list.add(hni);
            }

        } catch (JSONException e) {
            return list;
        }

        return list;
    }

    /**
     * Returns true only when at-home mode is on in preferences, the active network is connected
     * Wi-Fi, and a saved home network matches both the current SSID and the current guarded
     * object.
     */
    public boolean isAtHome(Context context) { // проверить, что мы сейчас в одной из домашних сетей
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        boolean bAtHomeMode = sp.getBoolean("athome_mode", false);

        if (!bAtHomeMode)
            return false;

        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null, unavailable or disconnected active network ends in false, with a debug log line.
        NetworkInfo activeInfo = connManager.getActiveNetworkInfo();
        if (activeInfo != null && activeInfo.isAvailable() && activeInfo.isConnected()) {
            if (bDebugMode) {
                GetFileLogger().Log("isAtHome: current network = " + activeInfo.toString());
            }

            // Mobile data or any other non-Wi-Fi type means "not at home" even if a Wi-Fi network
            // is saved.
            if (activeInfo.getType() != ConnectivityManager.TYPE_WIFI) // уходим, если это не WiFi
                return false;

            // The Wi-Fi service is taken from the application context rather than the passed
            // context.
            WifiManager wifiMgr = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo connectionInfo = wifiMgr.getConnectionInfo();

            for (int i = 0; i < homeNets.size(); i++) {
                String c1 = getCurrentGuardedObject(), n1 = connectionInfo.getSSID();

                String c2 = homeNets.get(i).getGuardedObj(), n2 = homeNets.get(i).getSsid();
                // SSID может быть заключён в кавычки
                if (n1.startsWith("\"")) {
                    // Strips the first and last characters when the SSID starts with a quote, so
                    // "\"HomeNet\"" becomes HomeNet, to match the unquoted names stored in
                    // homeNets.
                    n1 = n1.substring(1, n1.length() - 1);
                }
                if (bDebugMode) {
                    FileLogger fl = GetFileLogger();
                    fl.Log("isAtHome: current guarded object  = " + c1);
                    fl.Log("isAtHome: current SSID  = " + n1);
                    fl.Log("isAtHome: home nets guarded object  = " + c2);
                    fl.Log("isAtHome: home nets SSID  = " + n2);
                }

                // Both the guarded object and the SSID must match, so a home network saved for
                // another guarded object does not count.
                if (c1.equals(c2) && n2.equals(n1)) {
                    if (bDebugMode) {
                        FileLogger fl = GetFileLogger();
                        fl.Log("isAtHome: now at home = " + connectionInfo.getSSID());
                    }

                    return true;
                }
            }
        } else {
            if (bDebugMode) {
                GetFileLogger().Log("isAtHome: no connection");
            }
        }

        return false;
    }


    // проверка сайта
    public boolean runTest(String url) {

        // Uses the app-wide HTTP client and applies its proxy config only when one is set.
        CloseableHttpClient httpClient = GoalMobileApp.getInstance().getHttpClient();


        HttpGet httpget = new HttpGet(url);
        if (GoalMobileApp.getInstance().getProxyConfig() != null)
            httpget.setConfig(GoalMobileApp.getInstance().getProxyConfig());


        try {
            try (CloseableHttpResponse response = httpClient.execute(httpget)) {
                // Only status 200 counts; any other status, or an exception during execution,
                // yields false.
                if (response.getCode() == HttpStatus.SC_OK) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // abort() in finally runs on every path, including the early return after a 200
            // response.
            httpget.abort();
        }

        return false;
    }

    // проверка серверов: достаточно, чтобы ответил хотя бы один из них

    public boolean runTests() {
        // An empty test list counts as success, so missing configuration never reports a failure.
        if (testServers.size() == 0)
            return true; // "secondary" сервера не указаны в списке

        boolean bOneOk = false;

        CloseableHttpClient httpClient = GoalMobileApp.getInstance().getHttpClient();
        for (int i = 0; i < testServers.size(); i++) {
            String url = "http://" + testServers.get(i);
            HttpGet httpget = new HttpGet(url);
            if (GoalMobileApp.getInstance().getProxyConfig() != null)
                httpget.setConfig(GoalMobileApp.getInstance().getProxyConfig());
            try {
                try (CloseableHttpResponse response = httpClient.execute(httpget)) {
                    int code = response.getCode();
                    // A 401 also counts, since an authentication challenge still proves the server
                    // is reachable; the first responding server ends the loop.
                    if (code == HttpStatus.SC_OK || code == HttpStatus.SC_UNAUTHORIZED) {
                        bOneOk = true; // сервер ответил, даже если закрыть ответ не удастся
                        return true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                httpget.abort();
            }
        }

        return bOneOk;
    }

    /**
     * One probe result: the test server entry as stored, and whether it answered with status 200.
     */
    public class TestData {
        public String name;
        public boolean ok;

        public TestData(String name, boolean ok) {
            this.name = name;
            this.ok = ok;
        }
    }

    /**
     * Probes every test server in list order and returns one TestData per entry. Unlike runTests,
     * only 200 counts as ok, and an empty list gives an empty result rather than a success.
     */
    public ArrayList<TestData> runFullTests() {
        ArrayList<TestData> ret_arr = new ArrayList<TestData>();
        if (testServers.size() == 0)
            return ret_arr; // "secondary" сервера не указаны в списке

        GoalMobileApp.getInstance().getApplicationContext();

        CloseableHttpClient httpClient = GoalMobileApp.getInstance().getHttpClient();
        for (int i = 0; i < testServers.size(); i++) {
            String url = "http://" + testServers.get(i);
            HttpGet httpget = new HttpGet(url);
            if (GoalMobileApp.getInstance().getProxyConfig() != null)
                httpget.setConfig(GoalMobileApp.getInstance().getProxyConfig());

            try {
                try (CloseableHttpResponse response = httpClient.execute(httpget)) {
                    if (response.getCode() == HttpStatus.SC_OK) {
                        ret_arr.add(new TestData(testServers.get(i), true));
                    } else
                        ret_arr.add(new TestData(testServers.get(i), false));
                }
            } catch (Exception e) {
                // Connection errors are recorded as a failed entry instead of being printed, so
                // the result keeps one entry per server.
                ret_arr.add(new TestData(testServers.get(i), false));
            } finally {
                httpget.abort();
            }
        }

        return ret_arr;
    }

    /**
     * Returns the live map used by parseLiveVideoCamXml, so changes to it affect the next parse.
     */
    public Map<String, String> getLive2ArchMap() {
        return mLive2ArchMap;
    }


    // Event Servers - перечень серверов, от которых приходят события
    public synchronized int getEventServersSize() {
        // Like the other event-server methods, this takes the instance monitor, so reads never
        // overlap with updates or the cleanup sweep.
        return event_servers.size();
    }

    public synchronized void clearEventServers() {
        event_servers.clear();
    }

    // обновляем уже знакомый EventServer или создаём для него необходимые структуры

    public synchronized void updateEventServers(String notifyServer) {
        // A known notifier only has its alive timestamp refreshed; a new one is added with the
        // current elapsed-realtime timestamp.
        if (event_servers.containsKey(notifyServer)) {
            EventServer e = event_servers.get(notifyServer);
            e.update();
        } else {
            EventServer e = new EventServer(notifyServer);
            event_servers.put(notifyServer, e);
        }
    }

    // убираем те EventServer, которые уже как минимум 5 минут не подключались к серверу
    public synchronized void clearNotConnectedServers() {
        // Uses elapsedRealtime, which keeps counting during deep sleep and is not affected by
        // wall-clock changes, matching how EventServer stamps its entries.
        long time = SystemClock.elapsedRealtime();
        final Set<Map.Entry<String, EventServer>> entries = event_servers.entrySet();
        // Removes through the iterator so entries can be deleted while the entry set is being
        // walked.
        for (Iterator<Map.Entry<String, EventServer>> itr = entries.iterator(); itr.hasNext(); ) {
            Map.Entry<String, EventServer> e = itr.next();
            long inactivity = time - e.getValue().getAlive_timestamp();
            // Both values are in milliseconds; an entry last seen 300001 ms ago is removed, one
            // seen exactly 300000 ms ago stays.
            if (inactivity > EventServer.INACTIVITY_TIME)
                itr.remove();
        }
    }

    // получаем массив connected EventServer
    public synchronized ArrayList<String> getConnectedEventServers() {
        // Returns a fresh copy of the keys, so callers can iterate it outside the lock.
        ArrayList<String> servers = new ArrayList<String>();
        Set<String> kit = event_servers.keySet();
        for (String cp : kit) {
            servers.add(cp);
        }
        return servers;
    }

    public GeofenceSupporter getGeofenceSupporter() {
        return mGeofence;
    }

    public SensorEventsDatabase getSensorEventsDb() {
        return mSensorEventsDb;
    }

    // набор служебных struct & class

    public class ArchiveCamera {
        /**
         * Public mutable fields; mGuard is never set by this class's constructor and stays null
         * unless assigned elsewhere.
         */
        public String mMoniker;
        public String mMonikerHash;
        public String mDescription;
        public String mGuard;

        public ArchiveCamera(String moniker, String moniker_hash, String description) {
            mMoniker = moniker;
            mMonikerHash = moniker_hash;
            mDescription = description;
        }

    }

    /**
     * A live camera on a DVR host, identified for URLs by its moniker hash and, when linked, by
     * the hash of its archive counterpart.
     */
    public class LiveVideoCamInfo {
        private String host;
        private String guard;
        private String moniker;
        private String moniker_hash;
        private String moniker_hash_archive;
        private String description;

        public LiveVideoCamInfo(String host, String moniker, String moniker_hash, String description) {
            this.host = host;
            this.moniker = moniker;
            this.moniker_hash = moniker_hash;
            this.description = description;
            // The archive hash starts empty and is set only when parseLiveVideoCamXml finds a
            // mapping for this camera.
            moniker_hash_archive = "";
        }

        public String getHost() {
            return host;
        }

        public String getMoniker() {
            return moniker;
        }

        public String getMonikerHash() {
            return moniker_hash;
        }

        public String getDescription() {
            return description;
        }

        public String getUrl() {
            return "http://" + host + "/" + moniker_hash + "/video?jpeg";
        }

        /**
         * Ends with "begin=" for the caller to append a start value. With no archive hash set, the
         * path segment is empty.
         */
        public String getArchiveUrl() {
            return "http://" + host + "/" + moniker_hash_archive + "/video?jpeg&begin=";
        }

        public void setArchiveMonikerHash(String moniker_hash_archive) {
            this.moniker_hash_archive = moniker_hash_archive;
        }

        public String getGuard() {
            return guard;
        }

        public void setGuard(String guard) {
            this.guard = guard;
        }

        public String getArchiveMonikerHash() {
            return moniker_hash_archive;
        }

        // камеры сравниваются по описанию
        public boolean equals(Object obj) {
            // Equality rests on description alone, so two cameras with the same combined
            // description on different hosts compare equal.
            if (!(obj instanceof LiveVideoCamInfo))
                return false;

            LiveVideoCamInfo lvci = (LiveVideoCamInfo) obj;
            return lvci.getDescription().equals(this.getDescription());
        }
    }

    /**
     * One server endpoint with credentials and the guarded object it belongs to; used for both DVR
     * servers and brokers.
     */
    public class LiveVideoServerInfo {
        private String host;
        private int port;
        private String user;
        private String pw;
        private String guard;
        /**
         * Runtime reachability flag; it starts true and is not included in toJSON, so it is never
         * persisted.
         */
        private boolean bAccessable;

        public LiveVideoServerInfo(String host, int port, String user, String pw, String guard) {
            this.host = host;
            this.port = port;
            this.user = user;
            this.pw = pw;
            this.guard = guard;
            bAccessable = true;
        }

        public String getHost() {
            return host;
        }

        public int getPort() {
            return port;
        }

        public String getUser() {
            return user;
        }

        public String getPw() {
            return pw;
        }

        public String getGuard() {
            return guard;
        }

        public void setHost(String host) {
            this.host = host;
        }

        public void setPort(int port) {
            this.port = port;
        }

        public void setUser(String user) {
            this.user = user;
        }

        public void setPw(String pw) {
            this.pw = pw;
        }

        public void setGuard(String guard) {
            this.guard = guard;
        }

        public boolean getAccessable() {
            return bAccessable;
        }

        public void setAccessable(boolean bAccessable) {
            this.bAccessable = bAccessable;
        }

        /**
         * Writes the same five keys that createLiveVideoServerInfoFromJSON reads, so an
         * export/import round trip keeps every field except the accessibility flag.
         */
        public JSONObject toJSON() {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("host", host);
                jsonObject.put("port", port);
                jsonObject.put("user", user);
                jsonObject.put("pw", pw);
                jsonObject.put("guard", guard);
            } catch (JSONException e) {
                return null;
            }

            return jsonObject;
        }

        public String toString() {
            return "" + this.host + ":" + Integer.toString(this.port);
        }

        /**
         * Display form such as "host:80 - user  (Office)", with two spaces before the parenthesis.
         */
        public String toPrefString() {
            return "" + this.host + ":" + Integer.toString(this.port)
                    + " - " + this.user + "  (" + this.guard + ")";
        }
    }

    /**
     * A home Wi-Fi network tied to one guarded object; isAtHome compares both fields.
     */
    public class HomeNetInfo {
        public int mId;
        public String mSsid;
        public String mGuardedObj;

        public HomeNetInfo(int id, String ssid, String guardedObj) {
            mId = id;
            mSsid = ssid;
            mGuardedObj = guardedObj;
        }

        /**
         * On any missing key all three fields are reset, so a half-read entry can't survive; the
         * empty SSID is what getHomeNetsFromJSONstring filters on.
         */
        public HomeNetInfo(JSONObject jsonObject) {
            try {
                mId = jsonObject.getInt("id");
                mSsid = jsonObject.getString("ssid");
                mGuardedObj = jsonObject.getString("obj");
            } catch (JSONException e) {
                mId = 0;
                mSsid = "";
                mGuardedObj = "";
            }
        }

        public int getId() {
            return mId;
        }

        public String getSsid() {
            return mSsid;
        }

        public String getGuardedObj() {
            return mGuardedObj;
        }

        public JSONObject toJSON() {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("id", mId);
                jsonObject.put("ssid", mSsid);
                jsonObject.put("obj", mGuardedObj);
            } catch (JSONException e) {
                return null;
            }

            return jsonObject;
        }

        public String toString() {
            return mSsid + " (" + mGuardedObj + ")";
        }

    }


    /**
     * A boolean switch on a DVR host; getUrl builds its configuration address from host and
     * moniker hash.
     */
    public class SwitchInfo {
        private String host;
        private String moniker_hash;
        private String description;

        public SwitchInfo(String host, String moniker_hash, String description) {
            this.host = host;
            this.moniker_hash = moniker_hash;
            this.description = description;
        }

        public String getHost() {
            return host;
        }

        public String getMonikerHash() {
            return moniker_hash;
        }

        public String getDescription() {
            return description;
        }

        public String getUrl() {
            return "http://" + host + "/" + moniker_hash + "/config";
        }

        // переключатели сравниваются по описанию
        public boolean equals(Object obj) {
            // As with cameras, only the description decides equality.
            if (!(obj instanceof SwitchInfo))
                return false;

            SwitchInfo swi = (SwitchInfo) obj;
            return swi.getDescription().equals(this.getDescription());
        }

    }

    /**
     * An RTSP stream definition with credentials, a player choice flag and the guarded object it
     * belongs to.
     */
    public class RtspSourceInfo {
        private String name;
        private String moniker_hash;
        private String url;
        private boolean hwplayer;
        private String user;
        private String pw;
        private String guard;

        public RtspSourceInfo(String name, String moniker_hash, String url, String user, String pw, boolean hwplayer, String guard) {
            this.name = name;
            this.moniker_hash = moniker_hash;
            this.url = url;
            this.user = user;
            this.pw = pw;
            this.hwplayer = hwplayer;
            this.guard = guard;
        }

        /**
         * Reads the player choice from the "player" key. If any key is missing, every field is
         * reset and hwplayer becomes true; the empty name then makes the loader drop the entry.
         */
        public RtspSourceInfo(JSONObject jsonObject) {
            try {
                name = jsonObject.getString("name");
                moniker_hash = jsonObject.getString("moniker_hash");
                url = jsonObject.getString("url");
                user = jsonObject.getString("user");
                pw = jsonObject.getString("pw");
                hwplayer = jsonObject.getBoolean("player");
                guard = jsonObject.getString("guard");
            } catch (JSONException e) {
                name = "";
                moniker_hash = "";
                url = "";
                user = "";
                pw = "";
                hwplayer = true;
                guard = "";
            }
        }

        public String getName() {
            return name;
        }

        public String getMonikerHash() {
            return moniker_hash;
        }

        public String getUrl() {
            return url;
        }

        public String getUser() {
            return user;
        }

        public String getPw() {
            return pw;
        }

        public boolean getIsHwPlayer() {
            return hwplayer;
        }

        public String getGuard() {
            return guard;
        }

        public JSONObject toJSON() {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("name", name);
                jsonObject.put("moniker_hash", moniker_hash);
                jsonObject.put("url", url);
                jsonObject.put("user", user);
                jsonObject.put("pw", pw);
                jsonObject.put("player", hwplayer);
                jsonObject.put("guard", guard);
            } catch (JSONException e) {
                return null;
            }

            return jsonObject;
        }

        public String toString() {
            String[] msg_path = name.split("@");
            return msg_path[0] + " (" + guard + ")";
        }

    }

    /**
     * Per-host reachability state used by the UpdateEventServerState and notification methods;
     * timestamps come from System.nanoTime and are only compared with each other.
     */
    public class EventServerState {
        public String host;
        public boolean bAccessible;
        public boolean bNotify;
        public long state_transition_time;

        public EventServerState(String host, boolean bAccessible) {
            this.host = host;
            this.bAccessible = bAccessible;
            // Starting with the flag set means the first observed state is itself reported once it
            // has held for five minutes.
            this.bNotify = true;
            this.state_transition_time = System.nanoTime();
        }
    }

    // время суток

    private class NightTime implements Comparable<NightTime> {
        /**
         * A time of day; only inMinutes is used for ordering, the hour and minute fields just keep
         * the inputs.
         */
        int hour;
        int minute;
        int inMinutes;

        public NightTime(int hour, int minute) {
            this.hour = hour;
            this.minute = minute;
            // Minutes since midnight, for example 23:30 gives 1410; no range check is done on hour
            // or minute.
            this.inMinutes = hour*60+minute;
        }

        @Override
        public int compareTo(NightTime nightTime) {
            // Written with explicit comparisons rather than subtraction; equal minute counts
            // return 0, which isNightTime treats as "night disabled" for its bounds.
            return (inMinutes < nightTime.inMinutes) ? -1: ((inMinutes > nightTime.inMinutes) ? 1 : 0);
        }
    }

    /**
     * Time of the last event from one URL. IsInactive reads the outer eventServerTestPeriod on
     * each call, so a period change applies at once to existing entries.
     */
    private class EventServerActivity {
        public String url;
        public long timestamp;

        public EventServerActivity(String url) {
            this.url = url;
            this.timestamp = System.nanoTime();
        }

        void Update() {
            this.timestamp = System.nanoTime();
        }

        boolean IsInactive() {
            // The period is a long, so the product stays in long arithmetic: 15 minutes gives 15 *
            // 60 * 10^9 = 9 * 10^11 ns. The boundary is inclusive.
            return System.nanoTime() - this.timestamp >= eventServerTestPeriod * 60 * 1000000000L;
        }
    }

    /**
     * A notifier's last-seen time on the elapsedRealtime clock, in milliseconds; INACTIVITY_TIME
     * is in the same unit.
     */
    private class EventServer {
        public static final int INACTIVITY_TIME = 300000; // выставленное время неактивности - 5 минут
        private String host;
        private long alive_timestamp;

        public EventServer(String host) {
            this.host = host;
            // Stamped at creation, so a notifier seen once survives until the next sweep after
            // 300000 ms without an update.
            this.alive_timestamp = SystemClock.elapsedRealtime();
        }

        public void update() {
            this.alive_timestamp = SystemClock.elapsedRealtime();
        }

        public String getHost() {
            return host;
        }

        public long getAlive_timestamp() {
            return alive_timestamp;
        }
    }

    /**
     * Returns whatever date was last stored, or null if none was.
     */
    public Date getCheckStartDate() {
        return mCheckStartDate;
    }

    /**
     * Keeps the given Date reference as passed.
     */
    public void setCheckStartDate(Date mCheckStartDate) {
        this.mCheckStartDate = mCheckStartDate;
    }

}
