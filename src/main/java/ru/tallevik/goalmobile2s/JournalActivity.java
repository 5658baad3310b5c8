/*
 * Shows a journal of sensor events for one day. The day is held by a JournalFragment, and the
 * activity mirrors it in a date label. The calendar round trip sends the current date out as
 * milliseconds and reads year, month and day back. The fragment's download start and stop
 * callbacks toggle a progress view.
 */
package ru.tallevik.goalmobile2s;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Sensor journal: the day's sensor events (JournalFragment) under the listed day; a tap on the day
 * opens CalendarActivity to choose another.
 */
public class JournalActivity extends FragmentActivity implements JournalFragment.OnDataDownloadListener {
    /**
     * Request code that identifies the CalendarActivity result.
     */
    private static final int REQUEST_DATE = 1;

    private JournalFragment mFragment;
    private TextView mDateView;
    private View mProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.journal);
        mDateView = (TextView) findViewById(R.id.journal_date);
        mProgress = findViewById(R.id.journal_progress);
        // After recreation, the fragment is already in the container and is reused.
        mFragment = (JournalFragment) getSupportFragmentManager().findFragmentById(R.id.journal_container);
        if (mFragment == null) {
            mFragment = new JournalFragment();
            // commitNow attaches the fragment at once, so getDate below runs on the added
            // fragment.
            getSupportFragmentManager().beginTransaction().add(R.id.journal_container, mFragment).commitNow();
        }
        showDate(mFragment.getDate());
    }

    public void doCalendar(View view) {
        Intent intent = new Intent(this, CalendarActivity.class);
        intent.putExtra("date", mFragment.getDate().getTime());
        startActivityForResult(intent, REQUEST_DATE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_DATE && resultCode == CalendarActivity.RESULT_OK && data != null) {
            Calendar c = Calendar.getInstance();
            // The extras are passed straight to Calendar.set, which counts months from 0. The hour
            // and minutes stay those of the current time.
            c.set(data.getIntExtra("year", 0), data.getIntExtra("month", 0), data.getIntExtra("day", 1));
            mFragment.setDate(c.getTime());
            showDate(mFragment.getDate());
        }
    }

    private void showDate(Date date) {
        // A null date shows today.
        mDateView.setText(new SimpleDateFormat("dd.MM.yyyy").format(date == null ? new Date() : date));
    }

    @Override
    public void onStartDownload() {
        mProgress.setVisibility(View.VISIBLE);
    }

    @Override
    public void onStopDownload() {
        mProgress.setVisibility(View.GONE);
    }
}
