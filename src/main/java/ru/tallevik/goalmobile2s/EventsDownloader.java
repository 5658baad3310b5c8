/*
 * Runs a worker thread that downloads event files from event servers. Start launches the worker,
 * AddUrl queues a server URL from any thread, and Stop sets the running flag false and interrupts
 * the worker. For each URL, the worker fetches a text listing of event names, keeps the newest
 * allowed ones, and downloads the .xml, .jpg and .mp4 of each event. It then announces each
 * complete event through newEvent and trims the folder. In test mode, the worker also sends
 * periodic reports on server activity and reachability. The static fields are written by the
 * worker thread for other code to read.
 */
package ru.tallevik.goalmobile2s;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.preference.PreferenceManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.core5.http.HttpStatus;
import org.apache.hc.core5.http.io.entity.EntityUtils;

/**
 * Downloads the events an event server announces (its root URL arrives in an alarm message or a
 * push) into the events folder and notifies the user about them.
 */
public class EventsDownloader
{
	/**
	 * Set true for every event that is not a watchdog test. Nothing here resets it.
	 */
	public static boolean s_bEventArrived = false;
	/**
	 * Holds the counter value used for the most recent event notification.
	 */
	public static int s_notificationId = 0;

	private final MQTTService m_service;
	private final File m_dir;
	/**
	 * Unbounded queue. It is filled by AddUrl and drained only by the worker.
	 */
	private final BlockingQueue<String> m_queue = new LinkedBlockingQueue<String>();
	/**
	 * Written by Stop on another thread and read by the worker both in its loop and between
	 * downloads, so a stop also cuts a batch short.
	 */
	private volatile boolean m_bRunning = false;
	private Thread m_thread;
	/**
	 * Base of the fresh-events cut-off in processUrl.
	 */
	private long m_startTime;

	public EventsDownloader(MQTTService service)
	{
		m_service = service;
		m_dir = service.getExternalFilesDir(null);
	}

	/**
	 * Must run before Stop, which interrupts m_thread.
	 */
	public void Start()
	{
		m_startTime = System.currentTimeMillis();
		m_bRunning = true;
		m_thread = new Thread(new Runnable() {
			@Override
			public void run() {
				work();
			}
		});
		m_thread.start();
	}

	public void Stop()
	{
		m_bRunning = false;
		// The interrupt wakes the worker out of poll with InterruptedException, which ends work.
		m_thread.interrupt();
	}

	public void AddUrl(String url)
	{
		m_queue.add(url);
	}

	private void work()
	{
		long checkTime = System.currentTimeMillis();
		try {
			while (m_bRunning) {
				// The one-minute timeout lets the test-mode checks below run even when no URL
				// arrives.
				String url = m_queue.poll(1, TimeUnit.MINUTES);
				if (url != null)
					processUrl(url);

				BusinessLogic bl = GoalMobileApp.getInstance().getBusinessLogic();
				// The period is in minutes. For example, a period of 5 means a report at most
				// every 300000 ms.
				if (bl.getTestEventServerMode() && System.currentTimeMillis() - checkTime >= bl.getTestEventServerPeriod() * 60000) {
					checkTime = System.currentTimeMillis();
					for (String server : bl.getInactiveEventServersList())
						notifyCheck("Нет событий от " + server);
					for (String host : bl.getNotifyEventServersList())
						notifyCheck((bl.IsEventServerAccessible(host) ? "Сервер событий доступен: " : "Сервер событий недоступен: ") + host);
				}
			}
		} catch (InterruptedException e) {
		}
	}

	private void notifyCheck(String msg)
	{
		int id = GoalMobileApp.getInstance().getBusinessLogic().getNotificationCounter();
		m_service.notifyUser(msg, MQTTService.APP_NAME, msg, MQTTService.NotificationType.SOUND_CONN, id);
	}

	private void processUrl(String url)
	{
		BusinessLogic bl = GoalMobileApp.getInstance().getBusinessLogic();
		bl.UpdateEventServerActivity(url);

		// One event base name per line. The url also serves as the prefix to which each file name
		// is appended.
		String list = getText(url);
		if (list == null) {
			// An unreachable listing marks the server as failed, and no files are touched.
			bl.UpdateEventServerState(url, false);
			return;
		}

		// events newer than the last deletion (and, in fresh-events mode, than the start), oldest first
		Date checkStart = bl.getCheckStartDate();
		// The timeshift is in seconds. For example, a start of 1000000 ms with a timeshift of 60
		// gives a cut-off of 940000 ms.
		long freshStart = m_startTime - bl.getFreshEventsTimeshift() * 1000L;
		List<String> names = new ArrayList<String>();
		for (String line : list.split("\n")) {
			String name = line.trim();
			Date date = JpegViewActivity.getFileDateByName(name);
			// Lines whose name yields no date, blank ones included, are skipped. Because of this,
			// the sort below never compares a null date.
			if (date == null || (checkStart != null && date.before(checkStart)))
				continue;
			if (bl.freshEventsMode() && date.getTime() < freshStart)
				continue;
			names.add(name);
		}
		Collections.sort(names, (String a, String b) -> JpegViewActivity.getFileDateByName(a).compareTo(JpegViewActivity.getFileDateByName(b)));

		// A string preference with a default of 5. For example, with 8 names, subList(3, 8) keeps
		// the 5 newest.
		int maxEvents = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(m_service).getString("max_events", "5"));
		if (names.size() > maxEvents)
			names = names.subList(names.size() - maxEvents, names.size());

		boolean ok = true;
		for (String name : names) {
			if (!m_bRunning)
				break;
			// An existing .mp4 means the event was already fetched.
			if (new File(m_dir, name + ".mp4").exists())
				continue;
			// the .mp4 comes last: the event is listed only when all three files are there
			if (download(url, name + ".xml") && download(url, name + ".jpg") && download(url, name + ".mp4"))
				newEvent(url, name);
			else
				ok = false;
		}
		// False if any event failed to download. A batch cut short by Stop still reports true.
		bl.UpdateEventServerState(url, ok);

		// Trims the whole folder, including events from other servers.
		deleteOldEvents(maxEvents);
	}

	private HttpGet newRequest(String url)
	{
		HttpGet request = new HttpGet(url);
		// The proxy config is applied only when one is set.
		if (GoalMobileApp.getInstance().getProxyConfig() != null)
			request.setConfig(GoalMobileApp.getInstance().getProxyConfig());
		return request;
	}

	// body of GET url, null on failure
	private String getText(String url)
	{
		HttpGet request = newRequest(url);
		try (CloseableHttpResponse response = GoalMobileApp.getInstance().getHttpClient().execute(request)) {
			if (response.getCode() == HttpStatus.SC_OK)
				return EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Aborting in finally releases the connection whatever the outcome.
			request.abort();
		}
		return null;
	}

	// writes url+fname to a temporary file and renames it when complete
	private boolean download(String url, String fname)
	{
		// Partial data exists only under the .tmp name and is deleted on any failure. A file is
		// therefore never seen incomplete under its final name.
		File tmp = new File(m_dir, fname + ".tmp");
		// Only the file name is encoded. For example, "a b.xml" becomes "a%20b.xml".
		HttpGet request = newRequest(url + Uri.encode(fname));
		try (CloseableHttpResponse response = GoalMobileApp.getInstance().getHttpClient().execute(request)) {
			if (response.getCode() == HttpStatus.SC_OK) {
				try (OutputStream os = new FileOutputStream(tmp)) {
					response.getEntity().writeTo(os);
				}
				if (tmp.renameTo(new File(m_dir, fname)))
					return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			request.abort();
		}
		tmp.delete();
		return false;
	}

	private void newEvent(String url, String name)
	{
		String path = new File(m_dir, name).getAbsolutePath();
		try {
			// The XML is read once, and each parser gets its own stream over the same bytes.
			byte[] xml = Files.readAllBytes(new File(path + ".xml").toPath());
			String comment = XmlMessageParser.parseMsg(new ByteArrayInputStream(xml));
			String camera = XmlMessageParser.parseCamera(new ByteArrayInputStream(xml));

			// test events only feed the connection watch
			if (new XmlMessageParser().findWatchdogTag(new ByteArrayInputStream(xml))) {
				// A watchdog event returns here, before the flag, broadcast, widget and
				// notification. Its value is passed multiplied by 1000.
				m_service.updateTestEvent(camera, XmlMessageParser.parseWatchdogValue(new ByteArrayInputStream(xml)) * 1000L);
				return;
			}

			s_bEventArrived = true;
			m_service.broadcastReceivedMessage(url, name);
			m_service.updateWidget(path);

			BusinessLogic bl = GoalMobileApp.getInstance().getBusinessLogic();
			// At home, the event is broadcast and shown on the widget, but the user is not
			// notified.
			if (bl.isAtHome(m_service))
				return;

			int severity = JpegViewActivity.getFileSeverity(name + ".mp4");
			s_notificationId = bl.getNotificationCounter();
			Bitmap thumbnail = JpegViewActivity.getBitmapForWearable(m_service, path + ".jpg");
			m_service.notifyUserAndWearables(comment, camera, comment, MQTTService.NotificationType.SOUND_EVENT,
					s_notificationId, severity, thumbnail, path + ".jpg");

			// For severities enabled for activation, the viewer is started in a new task with the
			// event's .mp4 name.
			if (bl.getActivation(severity)) {
				Intent intent = new Intent(m_service, JpegViewActivity.class);
				intent.setAction(BusinessLogic.ACTION_TIMEOUT);
				intent.putExtra("jpegpath", name + ".mp4");
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				m_service.startActivity(intent);
			}

			if (!GoalMobileApp.getInstance().isUIActive())
				PlayAlarmService.setPeriodicAlarm(m_service, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// keeps the newest maxEvents events in the folder
	private void deleteOldEvents(int maxEvents)
	{
		// Only .mp4 files count as events. listFiles returns null when the folder cannot be
		// listed, and then nothing is deleted.
		File[] files = m_dir.listFiles((File f) -> f.getName().endsWith(".mp4"));
		if (files == null)
			return;
		List<File> events = new ArrayList<File>(Arrays.asList(files));
		Collections.sort(events, new FileComparator());
		// Every event after the first maxEvents in FileComparator order loses all five companion
		// files. The base path drops the 4-character ".mp4".
		for (int i = maxEvents; i < events.size(); i++) {
			String base = events.get(i).getAbsolutePath();
			base = base.substring(0, base.length() - 4);
			for (String ext : new String[] {".mp4", ".jpg", ".xml", ".mrk", ".bad"})
				new File(base + ext).delete();
		}
	}
}
