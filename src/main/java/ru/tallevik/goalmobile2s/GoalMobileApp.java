/*
 * Application subclass that, at process start, publishes itself as a static singleton, creates the
 * BusinessLogic instance and one shared Apache HttpClient 5 client, and on Android O and later
 * creates a fixed set of notification channels if they are missing. Other code reaches these
 * through getInstance(), getBusinessLogic(), getHttpClient() and getProxyConfig(). The order in
 * onCreate matters: createHttpClient reads both the singleton and the BusinessLogic through static
 * accessors, so both must be assigned before it runs. Crash reporting is configured by the
 * annotation and switched on by ACRA.init at the end of onCreate.
 */
package ru.tallevik.goalmobile2s;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import java.io.IOException;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;
import org.apache.hc.client5.http.auth.AuthScope;
import org.apache.hc.client5.http.auth.UsernamePasswordCredentials;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.cookie.StandardCookieSpec;
import org.apache.hc.client5.http.impl.auth.BasicCredentialsProvider;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClientBuilder;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManager;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManagerBuilder;
import org.apache.hc.core5.http.HttpHost;
import org.apache.hc.core5.http.io.SocketConfig;
import org.apache.hc.core5.util.TimeValue;
import org.apache.hc.core5.util.Timeout;

/**
 * ACRA sends only the listed report fields and tells the user with a toast using crash_toast_text.
 */
@ReportsCrashes(
                formKey = "",
                mailTo="crashes@reports.example",
                customReportContent = { ReportField.APP_VERSION_CODE, ReportField.APP_VERSION_NAME, ReportField.ANDROID_VERSION, ReportField.PHONE_MODEL, ReportField.CUSTOM_DATA, ReportField.STACK_TRACE, ReportField.LOGCAT },
                mode = ReportingInteractionMode.TOAST,
                resToastText = R.string.crash_toast_text)
public class GoalMobileApp extends Application {
    static final double CONFIG_VERSION = 1.0;
    // Assigned first in onCreate; before that getInstance() returns null.
    private static GoalMobileApp singleton;
    // Static and replaced by reload(); callers that kept the old instance go on using it.
    private static BusinessLogic bl;
    // Built once in onCreate. The proxy settings and read timeout are taken at that moment, so
    // later preference changes or reload() do not affect it.
    private CloseableHttpClient httpClient;
    // Null unless use_proxy was on when the client was built. The client itself gets no proxy, so
    // only requests that apply this config go through it.
    private RequestConfig proxy_config;
    // volatile, so a state set on one thread is seen by reads on others without locking.
    private volatile boolean uiActive;

    public static GoalMobileApp getInstance() {
        return singleton;
    }

    public BusinessLogic getBusinessLogic() {
        return bl;
    }
    public boolean isUIActive(){
        return uiActive;
    }

    public void setUIState(boolean state){
        uiActive = state;
    }

    public static long mIgnoreBatteryOptimizationTimestamp;

    // onTerminate is called only in emulated processes, so on devices the client is not closed
    // here.
    @Override
    public void onTerminate() {
        super.onTerminate();
        try {
            httpClient.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come before createHttpClient, which reaches this object through getInstance().
        singleton = this;
        mIgnoreBatteryOptimizationTimestamp = 0;
        uiActive = false;
        bl = new BusinessLogic();
        // Runs after bl is set, because the socket read timeout comes from bl.getReadTimeout().
        httpClient = createHttpClient();
        // Notification channels exist only from API 26; on older releases this whole block is
        // skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // An existing channel whose name equals this fixed literal is deleted, so the block
            // below creates it afresh with the localized name and current settings; a channel with
            // any other name is kept as is.
            NotificationChannel o_chan = notificationManager.getNotificationChannel("ru.tallevik.goalmobile2sv.channel");
            if (o_chan != null) {
                if (o_chan.getName() != null) {
                    if (o_chan.getName().equals("Тревожное событие")) {
                        notificationManager.deleteNotificationChannel("ru.tallevik.goalmobile2sv.channel");
                    }
                }
            }

            // Creating only when the channel is missing leaves any settings the user has changed
            // on an existing channel untouched.
            if (notificationManager.getNotificationChannel("ru.tallevik.goalmobile2sv.channel") == null) {
                NotificationChannel mChannel = new NotificationChannel("ru.tallevik.goalmobile2sv.channel", getString(R.string.important_event_channel), importance);
                mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                mChannel.enableLights(true);
                notificationManager.createNotificationChannel(mChannel);
            }

            {
                // Each following block repeats the same create-if-missing pattern with its own id,
                // name and importance: DEFAULT here and for channel_fence and channel_night, LOW
                // for channel4, HIGH for channel2 and channel5 to channel9.
                NotificationChannel mChannel = notificationManager.getNotificationChannel("ru.tallevik.goalmobile2sv.channel3");
                if (mChannel == null) {
                    int importance_low = NotificationManager.IMPORTANCE_DEFAULT;
                    mChannel = new NotificationChannel("ru.tallevik.goalmobile2sv.channel3", getString(R.string.warn_event_channel), importance_low);
                    mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                    mChannel.enableLights(true);
                    notificationManager.createNotificationChannel(mChannel);
                }
            }

            {
                NotificationChannel mChannel = notificationManager.getNotificationChannel("ru.tallevik.goalmobile2sv.channel4");
                if (mChannel == null) {
                    int importance_low = NotificationManager.IMPORTANCE_LOW;
                    mChannel = new NotificationChannel("ru.tallevik.goalmobile2sv.channel4", getString(R.string.fault_event_channel), importance_low);
                    mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                    mChannel.enableLights(true);
                    notificationManager.createNotificationChannel(mChannel);
                }
            }

            {
                // This id matches the channel GeofenceTransitionsIntentService posts its enter
                // notifications to.
                NotificationChannel mChannel = notificationManager.getNotificationChannel("ru.tallevik.goalmobile2sv.channel_fence");
                if (mChannel == null) {
                    int importance_low = NotificationManager.IMPORTANCE_DEFAULT;
                    mChannel = new NotificationChannel("ru.tallevik.goalmobile2sv.channel_fence", getString(R.string.fence_event_channel), importance_low);
                    mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                    mChannel.enableLights(true);
                    notificationManager.createNotificationChannel(mChannel);
                }
            }

            {
                NotificationChannel mChannel = notificationManager.getNotificationChannel("ru.tallevik.goalmobile2sv.channel2");
                if (mChannel == null) {
                    mChannel = new NotificationChannel("ru.tallevik.goalmobile2sv.channel2", getString(R.string.prefs1), NotificationManager.IMPORTANCE_HIGH);
                    mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                    mChannel.enableLights(true);
                    notificationManager.createNotificationChannel(mChannel);
                }
            }

            {
                NotificationChannel mChannel = notificationManager.getNotificationChannel("ru.tallevik.goalmobile2sv.channel5");
                if (mChannel == null) {
                    mChannel = new NotificationChannel("ru.tallevik.goalmobile2sv.channel5", getString(R.string.prefs3), NotificationManager.IMPORTANCE_HIGH);
                    mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                    mChannel.enableLights(true);
                    notificationManager.createNotificationChannel(mChannel);
                }
            }

            {
                NotificationChannel mChannel = notificationManager.getNotificationChannel("ru.tallevik.goalmobile2sv.channel6");
                if (mChannel == null) {
                    mChannel = new NotificationChannel("ru.tallevik.goalmobile2sv.channel6", getString(R.string.prefs5), NotificationManager.IMPORTANCE_HIGH);
                    mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                    mChannel.enableLights(true);
                    notificationManager.createNotificationChannel(mChannel);
                }
            }

            {
                NotificationChannel mChannel = notificationManager.getNotificationChannel("ru.tallevik.goalmobile2sv.channel7");
                if (mChannel == null) {
                    mChannel = new NotificationChannel("ru.tallevik.goalmobile2sv.channel7", getString(R.string.prefs7), NotificationManager.IMPORTANCE_HIGH);
                    mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                    mChannel.enableLights(true);
                    notificationManager.createNotificationChannel(mChannel);
                }
            }

            {
                NotificationChannel mChannel = notificationManager.getNotificationChannel("ru.tallevik.goalmobile2sv.channel8");
                if (mChannel == null) {
                    mChannel = new NotificationChannel("ru.tallevik.goalmobile2sv.channel8", getString(R.string.prefs9), NotificationManager.IMPORTANCE_HIGH);
                    mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                    mChannel.enableLights(true);
                    notificationManager.createNotificationChannel(mChannel);
                }
            }

            {
                NotificationChannel mChannel = notificationManager.getNotificationChannel("ru.tallevik.goalmobile2sv.channel9");
                if (mChannel == null) {
                    mChannel = new NotificationChannel("ru.tallevik.goalmobile2sv.channel9", getString(R.string.alg_breakage_sound), NotificationManager.IMPORTANCE_HIGH);
                    mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                    mChannel.enableLights(true);
                    notificationManager.createNotificationChannel(mChannel);
                }
            }

            {
                NotificationChannel mChannel = notificationManager.getNotificationChannel("ru.tallevik.goalmobile2sv.channel_night");
                if (mChannel == null) {
                    int importance_low = NotificationManager.IMPORTANCE_DEFAULT;
                    mChannel = new NotificationChannel("ru.tallevik.goalmobile2sv.channel_night", getString(R.string.night_event_channel), importance_low);
                    mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                    mChannel.enableLights(true);
                    notificationManager.createNotificationChannel(mChannel);
                }
            }

            {
                // IMPORTANCE_NONE, secret lock-screen visibility, and no lights, vibration or
                // sound mean notifications posted to this channel are not shown to the user.
                NotificationChannel mChannel = notificationManager.getNotificationChannel("ru.tallevik.goalmobile2sv.channel_activity");
                if (mChannel == null) {
                    mChannel = new NotificationChannel("ru.tallevik.goalmobile2sv.channel_activity", getString(R.string.activity_event_channel), NotificationManager.IMPORTANCE_NONE);
                    mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
                    mChannel.enableLights(false);
                    mChannel.enableVibration(false);
                    mChannel.setSound(null,null);
                    notificationManager.createNotificationChannel(mChannel);
                }
            }
        }

        // The following line triggers the initialization of ACRA
        ACRA.init(this);
    }

    // Builds a pooled client: connections live at most 1 minute, socket reads time out after
    // bl.getReadTimeout() ms, connects time out after 10000 ms, and cookies follow the strict
    // spec. It reads the singleton rather than this, so it works only after onCreate has set it.
    private CloseableHttpClient createHttpClient() {
        BusinessLogic bl = GoalMobileApp.getInstance().getBusinessLogic();

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(GoalMobileApp.getInstance().getApplicationContext());
        boolean use_proxy = pref.getBoolean("use_proxy",false);

        PoolingHttpClientConnectionManager cm = PoolingHttpClientConnectionManagerBuilder.create()
                .setConnectionTimeToLive(TimeValue.ofMinutes(1))
                .setDefaultSocketConfig(SocketConfig.custom().setSoTimeout(Timeout.ofMilliseconds(bl.getReadTimeout())).build())
                .build();

        HttpClientBuilder hb = HttpClients.custom();
        hb.setConnectionManager(cm).setDefaultRequestConfig(RequestConfig.custom()
                .setConnectTimeout(Timeout.ofMilliseconds(10000))
                .setCookieSpec(StandardCookieSpec.STRICT)
                .build());
        // With use_proxy on, the proxy port falls back to 8080 when the stored text is not an
        // integer, e.g. "abc" gives 8080 and "3128" gives 3128. The credentials are scoped to that
        // proxy host and port.
        if (use_proxy) {
            //USE_PROXY
            final BasicCredentialsProvider provider = new BasicCredentialsProvider();
            String host = pref.getString("proxy_addr", "");
            String sport  = pref.getString("proxy_port","8080");
            int port = 8080;
            try {
                port = Integer.parseInt(sport);
            }
            catch (NumberFormatException ex) {
            }
            String user = pref.getString("proxy_user","");
            String pw = pref.getString("proxy_pw","");
            provider.setCredentials(new AuthScope(host, port), new UsernamePasswordCredentials(user,pw.toCharArray()));
            hb.setDefaultCredentialsProvider(provider);
            // The proxy is always addressed with the plain http scheme.
            HttpHost proxy = new HttpHost("http", host, port);
            proxy_config = RequestConfig.custom().setProxy(proxy).build();
        }
        else
            proxy_config = null;
        return hb.build();
    }

    public CloseableHttpClient getHttpClient() {
        return httpClient;
    }

    public RequestConfig getProxyConfig() {
        return proxy_config;
    }

    // Replaces only the BusinessLogic; the HTTP client keeps the read timeout and proxy settings
    // it was built with.
    public void reload() {
        bl = new BusinessLogic();
    }
}
