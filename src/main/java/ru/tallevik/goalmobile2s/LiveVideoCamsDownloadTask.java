/*
 * Fetches camera, archive and switch configuration from the live-video servers of the currently
 * guarded object on a background thread, then merges it into the shared business logic on the UI
 * thread. doInBackground builds one HTTP client with timeouts and an optional proxy taken from
 * preferences. It requests XML from each matching server, parses the same body twice, tags the
 * results with the server's guard and returns them in a GoalCityObjects. onPostExecute applies the
 * lists, registers RTSP sources for unknown cameras, then signals completion through a Handler
 * message and a local broadcast.
 */
package ru.tallevik.goalmobile2s;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.Gravity;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class LiveVideoCamsDownloadTask extends AsyncTask<Handler, Void, GoalCityObjects> {

    /**
     * Optional receiver of CAMS_DOWNLOAD_TASK_FINISHED, taken from the first execute argument; it
     * stays null when execute is called without arguments.
     */
    private Handler mHandler;
    /**
     * Created in onPreExecute, so it is bound to the thread that started the task; PostToast posts
     * through it so that toasts requested from doInBackground are shown on that thread.
     */
    private Handler mToastHandler;
    public static final int CAMS_DOWNLOAD_TASK_FINISHED = 1;
    public static final String CAMS_DOWNLOAD_TASK_FINISHED_ACTION = "ru.tallevik.goalmobile2s.CAMS_DOWNLOAD_TASK_FINISHED_ACTION";

    /**
     * Static, so it is shared by every task instance; it is set when a download starts and cleared
     * only in onPostExecute.
     */
    public static boolean bLiveVideoCamsDownloading = true;

    @Override
    protected GoalCityObjects doInBackground(Handler... params) {

        bLiveVideoCamsDownloading = true;
        if (params.length > 0) {
            mHandler = params[0];
        }

        GoalCityObjects answer = new GoalCityObjects();
        ArrayList<BusinessLogic.LiveVideoCamInfo> tempLiveVideoCameras = new ArrayList<>();
        ArrayList<BusinessLogic.ArchiveCamera> tempCamArchives = new ArrayList<>();
        ArrayList<BusinessLogic.SwitchInfo> tempSwitches = new ArrayList<>();
        BusinessLogic businessLogic = GoalMobileApp.getInstance().getBusinessLogic();

        // create http/1.1 compatible http client object
        DefaultHttpClient httpClient = new DefaultHttpClient();
        HttpParams httpParameters = httpClient.getParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, 10000); // conn timeout 10 secs
        // The read timeout comes from the business logic, while the connection timeout is fixed at
        // ten seconds.
        HttpConnectionParams.setSoTimeout(httpParameters, businessLogic.getReadTimeout());
        HttpConnectionParams.setStaleCheckingEnabled(httpParameters, false);
        HttpConnectionParams.setSocketBufferSize(httpParameters, 8192);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(GoalMobileApp.getInstance().getApplicationContext());
        boolean bUseProxy = preferences.getBoolean("use_proxy", false);
        String proxy_addr = preferences.getString("proxy_addr", "");
        // The port is stored as a string, so an unparsable value such as "80a" falls back to 8080
        // below.
        String temp = preferences.getString("proxy_port", "8080");
        int proxy_port;
        try {
            proxy_port = Integer.parseInt(temp);
        }
        catch(NumberFormatException e) {
            proxy_port = 8080;
        }
        String proxy_user = preferences.getString("proxy_user", "");
        String proxy_pw = preferences.getString("proxy_pw", "");

        HttpHost PROXY = null;
        if (bUseProxy) {
            UsernamePasswordCredentials proxyCreds = new UsernamePasswordCredentials(proxy_user, proxy_pw);
            httpClient.getCredentialsProvider().setCredentials(new AuthScope(proxy_addr, proxy_port), proxyCreds);
            PROXY = new HttpHost(proxy_addr, proxy_port);
        }
        // When the proxy is off, PROXY stays null, which removes any default proxy so requests
        // connect directly.
        httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, PROXY);

        ArrayList<BusinessLogic.LiveVideoServerInfo> liveVideoServers = businessLogic.getLiveVideoServers();

        // The lock is held across all network requests, so other code synchronizing on it waits
        // until every server has been tried.
        synchronized (businessLogic.getLiveVideoServersLock()) {

            for (int j = 0; j < liveVideoServers.size(); j++) {

                // Servers whose guard differs from the current guarded object are skipped, so only
                // that object's cameras are collected.
                BusinessLogic.LiveVideoServerInfo server = liveVideoServers.get(j);
                // проверка, что текущий объект охраняемый
                if (!businessLogic.getCurrentGuardedObject().equals(server.getGuard()))
                    continue;

                String urlString = "http://" + server.toString() + "/enum/all";
                String user = server.getUser();
                String pw = server.getPw();
                String authstring = "";
                try {
                    // If windows-1251 is unsupported, authstring stays empty and the header is
                    // sent as "Basic " with no credentials.
                    authstring = Base64.encodeToString((user + ":" + pw).getBytes("windows-1251"), Base64.NO_WRAP);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                HttpGet request = null;
                try {
                    request = new HttpGet(urlString);
                    request.setHeader("Accept", "text/xml");
                    request.setHeader("Authorization", "Basic " + authstring);
                    HttpResponse response = httpClient.execute(request);
                    int returnCode = response.getStatusLine().getStatusCode();
                    // A non-200 status adds nothing for this server and shows no toast.
                    if (returnCode == HttpStatus.SC_OK) {
                        // The body is buffered fully in memory so it can be parsed twice, first
                        // for cameras and then for switches.
                        byte[] entityBytes = EntityUtils.toByteArray(response.getEntity());
                        ByteArrayInputStream bais = new ByteArrayInputStream(entityBytes);
                        ArrayList<BusinessLogic.LiveVideoCamInfo> serverLiveVideoCameras = new ArrayList<>();
                        ArrayList<BusinessLogic.ArchiveCamera> serverCamArchives = new ArrayList<>();

                        // The parser fills the two lists passed in; server.toString() becomes each
                        // camera's host, which onPostExecute later matches against the server
                        // list.
                        businessLogic.parseLiveVideoCamXml(bais, server.toString(), serverLiveVideoCameras, serverCamArchives);
                        for (BusinessLogic.LiveVideoCamInfo e : serverLiveVideoCameras) {
                            e.setGuard(server.getGuard());
                        }
                        for (BusinessLogic.ArchiveCamera e: serverCamArchives) {
                            e.mGuard = server.getGuard();
                        }

                        tempLiveVideoCameras.addAll(serverLiveVideoCameras);
                        tempCamArchives.addAll(serverCamArchives);

                        // Rewinds the stream to its start (the default mark is 0) so the switch
                        // parser reads the same bytes from the beginning.
                        bais.reset();

                        tempSwitches.addAll(businessLogic.parseSwitchXml(bais, server.toString()));

                        if (businessLogic.getDebugMode()) {
                            PostToast(GoalMobileApp.getInstance().getApplicationContext().getString(R.string.cam_config_downloaded) + " " + server.toString());
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    PostToast(GoalMobileApp.getInstance().getApplicationContext().getString(R.string.cam_config_notdownloaded) + " " + server.toString());
                } finally {
                    // Aborting releases the connection, so the single client can be reused for the
                    // next server.
                    if (request != null)
                        request.abort();
                }

            }
        }
        httpClient.getConnectionManager().shutdown();
        answer.camsInfo = tempLiveVideoCameras;
        answer.switchesInfo = tempSwitches;
        answer.camsArchiveInfo = tempCamArchives;

        return answer;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The no-argument Handler attaches to the looper of the thread calling execute, which runs
        // onPreExecute.
        mToastHandler = new Handler();
    }

    @Override
    protected void onPostExecute(GoalCityObjects result) {

        BusinessLogic businessLogic = GoalMobileApp.getInstance().getBusinessLogic();

        bLiveVideoCamsDownloading = false;
        // An empty camera list, because no server matched or every request failed, leaves the
        // existing cameras and switches untouched, but the notifications below are still sent.
        if (result.camsInfo.size() > 0) {
            // всё получено, полностью новый набор данных, теперь, прежде чем рассылать обновленные данные по локальному broadcast,
            // необходимо проверить/обновить структуры пользовательских данных
            businessLogic.updateLiveVideoCams(result.camsInfo, result.camsArchiveInfo);
            businessLogic.updateSwitches(result.switchesInfo);
            // ссылки на видеокамеры изменилиль, проверить все ли в нашем списке воспроизведения
            boolean bUpdateRtspPreferences = false;
            // Each downloaded camera counts as known only when an RTSP source has the same moniker
            // hash and the same guard.
            for (BusinessLogic.LiveVideoCamInfo e : result.camsInfo) {
                boolean bFound = false;
                for (BusinessLogic.RtspSourceInfo rtspentry : businessLogic.getRtspSources()) {
                    if (rtspentry.getMonikerHash().equals(e.getMonikerHash()) && rtspentry.getGuard().equals(e.getGuard())) {
                        bFound = true;
                        break;
                    }
                }
                if (!bFound) {
                    String name = e.getDescription();
                    String moniker = e.getMonikerHash();
                    ArrayList<BusinessLogic.LiveVideoServerInfo> liveVideoServers = businessLogic.getLiveVideoServers();
                    synchronized (businessLogic.getLiveVideoServersLock()) {
                        for (BusinessLogic.LiveVideoServerInfo server : liveVideoServers) {
                            if (server.toString().equals(e.getHost())) {
                                // For example, host "cam1" and moniker "ab12" give
                                // "cam1:8554/ab12?max".
                                String hosturl = server.getHost() + ":8554/" + moniker + "?max";
                                // The new source reuses the server's credentials and the camera's
                                // guard, so it matches this camera on the next download.
                                BusinessLogic.RtspSourceInfo temp = businessLogic.new RtspSourceInfo(name, moniker, hosturl, server.getUser(), server.getPw(), true, e.getGuard());
                                businessLogic.getRtspSources().add(temp);
                                bUpdateRtspPreferences = true;
                                break;
                            }
                        }
                    }
                }
            }
            if (bUpdateRtspPreferences) {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(GoalMobileApp.getInstance().getApplicationContext());
                SharedPreferences.Editor preferencesEditor = preferences.edit();
                // The full source list is serialized to JSON and stored under "rtsp_sources";
                // commit writes synchronously on the UI thread.
                preferencesEditor.putString("rtsp_sources", businessLogic.getRtspSourcesAsJSONstring());
                preferencesEditor.commit();
            }
        }

        // Both notifications are sent whatever the download result, so listeners learn only that
        // the task ended.
        if (mHandler != null) {
            Message msg = mHandler.obtainMessage(CAMS_DOWNLOAD_TASK_FINISHED);
            msg.sendToTarget();
        }
        Intent intent = new Intent();
        intent.setAction(CAMS_DOWNLOAD_TASK_FINISHED_ACTION);
        LocalBroadcastManager.getInstance(GoalMobileApp.getInstance().getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * Can be called from doInBackground because the toast is built and shown inside a Runnable on
     * mToastHandler's thread.
     */
    private void PostToast(final String text) {
        mToastHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast message = Toast.makeText(GoalMobileApp.getInstance().getApplicationContext(), text, Toast.LENGTH_LONG);
                message.setGravity(Gravity.TOP, 0, 100);
                message.show();
            }
        });
    }

}
