/*
 * Date picker that returns the day the user taps to the caller. A "date" extra in milliseconds,
 * when present and non-zero, moves the calendar to that day first. The first tap on a different
 * day finishes with year, month and day extras. The month comes from CalendarView, so it is
 * zero-based. The result code is this class's RESULT_OK of 100, which hides Activity.RESULT_OK, so
 * callers must compare against CalendarActivity.RESULT_OK.
 */
package ru.tallevik.goalmobile2s;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.CalendarView;

import java.util.Date;

public class CalendarActivity extends Activity {
    public static final int RESULT_OK = 100;

    private CalendarView mCalendarView;
    private boolean mInternalChange;
    /**
     * Day the calendar opened on, normalized by getCurrentDate; it is not updated after onCreate.
     */
    private long mCurrentDate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calendar);

        mCalendarView = (CalendarView)findViewById(R.id.calendarView);
        mCalendarView.setOnDateChangeListener(new CalendarView.OnDateChangeListener() {
            @Override
            public void onSelectedDayChange(CalendarView view, int year, int month, int dayOfMonth) {
                // Ignore the change caused by setting the initial date below
                if (mInternalChange) {
                    mInternalChange = false;
                    return;
                }
                // Tapping the day already shown leaves the screen open.
                if (mCurrentDate != getCurrentDate()) {
                    Intent intent = new Intent();
                    intent.putExtra("year", year);
                    intent.putExtra("month", month);
                    intent.putExtra("day", dayOfMonth);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        });

        Intent intent = getIntent();
        long date = intent.getLongExtra("date", 0);
        mCurrentDate = getCurrentDate();

        // A missing extra yields 0, which leaves the calendar on its default date.
        if (date != 0) {
            if (mCurrentDate != date) {
                // Set only when setDate is actually called, so the single listener callback after
                // it is skipped.
                mInternalChange = true;
                mCurrentDate = date;
                mCalendarView.setDate(date);
            }
        }
    }

    private long getCurrentDate() {
        // Both sides of the day comparison pass through JournalFragment.beginOfDay, so times
        // within one day compare equal.
        return JournalFragment.beginOfDay(new Date(mCalendarView.getDate())).getTime();
    }
}
