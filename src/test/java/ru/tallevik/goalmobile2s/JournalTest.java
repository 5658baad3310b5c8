/*
 * Tests the sensor journal screen. Before each test, five rows go into the "events" table: three
 * today, one yesterday and one at the very start of tomorrow, all placed at offsets from local
 * midnight. The journal loads off the main thread, so shown() polls until the adapter holds a
 * cursor other than the one it had before, then renders each row. The tests cover today's list
 * newest first, a tap filtering by that row's name and the next tap clearing it, a day picked in
 * CalendarActivity, and a reload that ends after the screen closed.
 */
package ru.tallevik.goalmobile2s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.CalendarView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class JournalTest {
    private static final long DAY = 24 * 3600 * 1000L;
    /**
     * Rows are offsets from the start of today, so today + 10 h shows as 10:00:00 whatever the
     * time zone.
     */
    private final long today = JournalFragment.beginOfDay(new Date()).getTime();

    /** Inserts a row the way MQTTService does for a sensor message. */
    private static void row(String name, String state, long date) {
        SQLiteDatabase db = GoalMobileApp.getInstance().getBusinessLogic().getSensorEventsDb().getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("name", name);
        cv.put("state", state);
        cv.put("date", date);
        // "name" is the null-column hack SQLite needs for an otherwise empty row; here name is
        // always set.
        db.insert("events", "name", cv);
    }

    @Before
    public void rows() {
        row("door", "разомкнут", today + 10 * 3600000L);
        row("window", "замкнут", today + 12 * 3600000L + 5000);
        row("door", "замкнут", today + 14 * 3600000L);
        // These two fall before and after today's range, so today's list leaves them out.
        row("gate", "разомкнут", today - DAY + 9 * 3600000L);
        row("gate", "замкнут", today + DAY + 1000);
    }

    /** Waits for the list's next cursor, then gives its rows as shown: "time name state". */
    private static List<String> shown(ListView lv, Cursor before) throws InterruptedException {
        CursorAdapter adapter = (CursorAdapter) lv.getAdapter();
        // Up to 250 rounds of 20 ms, about 5 s. Each round idles the main looper so a posted
        // cursor swap can run.
        for (int i = 0; i < 250 && (adapter.getCursor() == null || adapter.getCursor() == before); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Also fails when before is null and no cursor ever came.
        if (adapter.getCursor() == before) fail("journal not loaded");
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Passing a null convertView makes the adapter build and bind a fresh row.
            View v = adapter.getView(i, null, lv);
            rows.add(((TextView) v.findViewById(R.id.se_date)).getText() + " " + ((TextView) v.findViewById(R.id.se_name)).getText()
                    + " " + ((TextView) v.findViewById(R.id.se_state)).getText());
        }
        return rows;
    }

    private static Cursor cursor(ListView lv) {
        return ((CursorAdapter) lv.getAdapter()).getCursor();
    }

    @Test
    public void journalListsTodayNewestFirstAndFiltersOnTap() throws Exception {
        JournalActivity a = Robolectric.buildActivity(JournalActivity.class).setup().get();
        ListView lv = a.findViewById(android.R.id.list);
        assertEquals(new SimpleDateFormat("dd.MM.yyyy").format(new Date()),
                ((TextView) a.findViewById(R.id.journal_date)).getText().toString());
        assertEquals(Arrays.asList("14:00:00 door замкнут", "12:00:05 window замкнут", "10:00:00 door разомкнут"),
                shown(lv, null));
        // The progress view is hidden once the list has loaded.
        assertEquals(View.GONE, a.findViewById(R.id.journal_progress).getVisibility());

        // The current cursor is kept so the next shown() waits for the filtered load, not the old
        // list.
        Cursor c = cursor(lv);
        // Position 2 is the 10:00 door row, so only door rows remain.
        shadowOf(lv).performItemClick(2);
        assertEquals(Arrays.asList("14:00:00 door замкнут", "10:00:00 door разомкнут"), shown(lv, c));
        c = cursor(lv);
        // A tap in the filtered list clears the filter, bringing back all three of today's rows.
        shadowOf(lv).performItemClick(0);
        assertEquals(3, shown(lv, c).size());
        // A second tap while the first one's load runs clears the filter again.
        c = cursor(lv);
        shadowOf(lv).performItemClick(1);
        ScreenHost.posted();
        shadowOf(lv).performItemClick(1);
        assertEquals(3, shown(lv, c).size());
    }

    @Test
    public void dayChosenInCalendarListsThatDayOnly() throws Exception {
        JournalActivity a = Robolectric.buildActivity(JournalActivity.class).setup().get();
        ListView lv = a.findViewById(android.R.id.list);
        shown(lv, null);
        Cursor c = cursor(lv);

        // Tapping the date opens CalendarActivity for a result, passing the start of the shown
        // day.
        a.findViewById(R.id.journal_date).performClick();
        ShadowActivity sa = shadowOf(a);
        Intent open = sa.getNextStartedActivityForResult().intent;
        assertEquals(today, open.getLongExtra("date", 0));

        CalendarActivity cal = Robolectric.buildActivity(CalendarActivity.class, open).setup().get();
        ((CalendarView) cal.findViewById(R.id.calendarView)).setDate(today - DAY + 3600000L);
        assertEquals(CalendarActivity.RESULT_OK, shadowOf(cal).getResultCode());
        // The result is handed back by hand, as Robolectric does not route it between activities.
        sa.receiveResult(open, CalendarActivity.RESULT_OK, shadowOf(cal).getResultIntent());

        assertEquals(Arrays.asList("09:00:00 gate разомкнут"), shown(lv, c));
        Calendar y = Calendar.getInstance();
        y.setTimeInMillis(today - DAY);
        assertEquals(new SimpleDateFormat("dd.MM.yyyy").format(y.getTime()),
                ((TextView) a.findViewById(R.id.journal_date)).getText().toString());

        // A day set while the filter's load runs is loaded once that load ends.
        c = cursor(lv);
        shadowOf(lv).performItemClick(0);
        ScreenHost.posted();
        ((JournalFragment) a.getSupportFragmentManager().findFragmentById(R.id.journal_container)).setDate(new Date(today + DAY));
        // Tapping position 0 filtered on gate, and tomorrow's only row is a gate row, so the
        // filter and the new day together leave one row.
        assertEquals(Arrays.asList("00:00:01 gate замкнут"), shown(lv, c));
    }

    @Test
    public void sensorEventReloadEndingAfterTheJournalClosedIsDropped() throws Exception {
        ActivityController<JournalActivity> ac = Robolectric.buildActivity(JournalActivity.class).setup();
        shown(ac.get().findViewById(android.R.id.list), null);
        // A switches-status broadcast makes the journal reload; runOneTask delivers it.
        ac.get().sendBroadcast(new Intent(MQTTService.MQTT_SWITCHES_STATUS_INTENT));
        shadowOf(Looper.getMainLooper()).runOneTask();
        // The reload's result is posted to the UI thread; the journal closes before it runs.
        ScreenHost.posted();
        ac.pause().stop().destroy();
        // Runs the posted reload result after destroy; the test passes when nothing throws.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
