package ru.tallevik.goalmobile2s;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.ListFragment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * List of one day's sensor events from the "events" table, newest first, optionally narrowed to
 * one sensor name. It reloads on a date change, an item click and a status broadcast.
 */
public class JournalFragment
    extends ListFragment
{
//---------------------------------------------------------------------------------------------------Интерфейс
    // Интерфейс, который надо реализовать в Activity
    public interface OnDataDownloadListener {
        void onStartDownload();
        void onStopDownload();
    }
//-----------------------------------------------------------------------------------------------Работа с БД
    private SensorEventsDatabase mDb = null; //База данных

//-----------------------------------------------------------------------------------------Работа с курсором
    private Cursor mCurrent = null; //Курсор

    OnDataDownloadListener mCallback;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host that does not implement the listener fails here when the fragment attaches,
            // not at the first reload.
            mCallback = (OnDataDownloadListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString() + " must implement OnDataDownloadListener");
        }
    }
//-----------------------------------------------------------------------------------------------Период времени
    private Date mStartDate;
    private Date mEndDate;
//-----------------------------------------------------------------------------------------------Фильтр по имени
    private String mSensorFilter; //Фильтр по имени датчика

//-----------------------------------------------------------------------Работа с фоновой задачей
    //Объект задачи
    private volatile AsyncTask mTask = null;
    //Запрос, пришедший во время загрузки: загрузить снова по её окончании
    private boolean mReload = false;
    private StatusUpdateReceiver statusUpdateIntentReceiver = null;
//---------------------------------------------------------------------Жизненный цикл
//-------------------------------------------------------------------------------------------Создание содержимого
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        Date now = new Date();
        // The default range is today, from 00:00:00.000 to 23:59:59.999 local time.
        mStartDate = beginOfDay(now);
        mEndDate = endOfDay(now);
        mSensorFilter = null;

        // Register the broadcast receiver to receive status update
        statusUpdateIntentReceiver = new StatusUpdateReceiver();
        IntentFilter intentFilter = new IntentFilter("ru.tallevik.goalmobile2s.SWITCHES_STATUS");
        // Registered here and unregistered in onDestroyView, so each view lifetime holds exactly
        // one registration.
        getActivity().registerReceiver(statusUpdateIntentReceiver, intentFilter);

        // Columns date, name and state map to the three row views. The real cursor arrives later
        // through changeCursor once loading finishes.
        SimpleCursorAdapter adapter = new SimpleCursorAdapter(getActivity(), R.layout.sensor_event, mCurrent, new String[] { "date", "name", "state" }, new int[] { R.id.se_date, R.id.se_name, R.id.se_state }, 0);
        adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            public boolean setViewValue(View view, Cursor cursor, int column) {
              // Column 1 is "date" because the query puts "_id" at index 0. It holds epoch
              // milliseconds and shows only HH:mm:ss, since the list always covers a single day.
              if (column == 1) {
                  TextView tv = (TextView)view;
                  SimpleDateFormat format = (SimpleDateFormat)SimpleDateFormat.getDateTimeInstance();
                  format.applyPattern("HH:mm:ss");
                  long time = cursor.getLong(column);
                  Date date = new Date(time);
                  tv.setText(format.format(date));
                  return true;
              }

              // Other columns use the adapter's default text binding.
              return false;
            }
        });

        setListAdapter(adapter);

        // Запускаем процедуру загрузки данных из журнала в фоновом режиме
        if ((mCurrent == null))
        {
            mDb = GoalMobileApp.getInstance().getBusinessLogic().getSensorEventsDb();
            // Only one LoadCursorTask runs at a time, and mTask returns to null in onPostExecute.
            // A request made while a load is running starts no second task; setDate and a click
            // then load again when that load ends.
            if (mTask == null) {
                if (mCallback != null)
                    mCallback.onStartDownload();

                mTask = new LoadCursorTask().execute();
            }
        }

    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        getActivity().unregisterReceiver(statusUpdateIntentReceiver);
        statusUpdateIntentReceiver = null;
    }

    @Override
    public void onDestroy() {
        if (mTask != null)
            mTask.cancel(false);

        // changeCursor closes the previous cursor, so only the current one is left to close here.
        CursorAdapter adapter = (CursorAdapter) getListAdapter();
        Cursor cursor = adapter.getCursor();
        // Курсор может быть ещё не загружен
        if (cursor != null)
            cursor.close();
        mDb.close();
        // A reload already queued still runs and drops its result (see runQuery).
        mExecutorService.shutdown();
        super.onDestroy();
    }

    //Задание даты и загрузка данных

    public void setDate(Date date) {
        mStartDate = beginOfDay(date);
        mEndDate = endOfDay(date);
        if (mTask == null)
        {
            if (mCallback != null)
                mCallback.onStartDownload();
            mTask = new LoadCursorTask().execute();
        }
        else
            mReload = true;
    }

    public Date getDate() {
        return mStartDate;
    }

    /**
     * For example, 15:42:07.300 becomes 00:00:00.000 of the same day. endOfDay gives 23:59:59.999,
     * so the inclusive BETWEEN range never reaches the next day.
     */
    public static Date beginOfDay(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    public static Date endOfDay(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        cal.set(Calendar.MILLISECOND, 999);
        return cal.getTime();
    }
//-----------------------------------------------------------------------------------------------Фильтр по имени
    @Override
    public void onListItemClick(ListView l, View v, int position,
                                long id) {
        super.onListItemClick(l, v, position, id);
        // The first click filters by the clicked row's sensor name (column 2, "name"). The next
        // click anywhere clears the filter.
        if (mSensorFilter == null) {
            mCurrent.moveToPosition(position);
            mSensorFilter = mCurrent.getString(2);
        } else {
            mSensorFilter = null;
        }

        if (mTask == null)
        {
            if (mCallback != null)
                mCallback.onStartDownload();

            mTask = new LoadCursorTask().execute();
        }
        else
            mReload = true;
    }
//-------------------------------------------------------------------------------Фоновая задача загрузки данных
    private abstract class BaseTask<T> extends AsyncTask<T,Void,Cursor>
    {
//-------------------------------------------------------------------------------------------Выполнение
        // Этот метод вызывается в потоке UI
        @Override
        public void onPostExecute(Cursor cursor)
        {
            // The date or filter changed while this load ran: its result is dropped and the load
            // runs again, with the download still shown.
            if (mReload) {
                mReload = false;
                if (cursor != null)
                    cursor.close();
                mTask = new LoadCursorTask().execute();
                return;
            }
            // A null cursor means the query threw, and the old list stays. mTask and the listener
            // are still reset so later reloads can run.
            if (cursor != null)
            {
                CursorAdapter adapter = (CursorAdapter)getListAdapter();
                adapter.changeCursor(cursor);
                mCurrent = cursor;
                getListView().setSelection(0);
            }

            mTask = null;
            if (mCallback != null) {
                mCallback.onStopDownload();
            }
        }

        // cancel() in onDestroy skips onPostExecute; the cursor the query made is closed here.
        @Override
        protected void onCancelled(Cursor cursor)
        {
            if (cursor != null)
                cursor.close();
        }

        //Метод выполнения запроса SELECT
        Cursor doQuery() {

            // Both bounds are longs, so only digits are concatenated. The sensor name is passed as
            // a bound argument.
            String where = "date BETWEEN "+mStartDate.getTime()+" AND "+mEndDate.getTime();
            String[] whereArgs = null;
            if (mSensorFilter != null) {
                where += " AND name=?";
                whereArgs = new String[] { mSensorFilter };
            }

            SQLiteDatabase db = mDb.getReadableDatabase();
            // "ROWID AS _id" supplies the _id column that CursorAdapter requires.
            Cursor c = db.query("events", new String[] { "ROWID AS _id", "date", "name", "state" }, where, whereArgs, null, null, "date DESC");
            // getCount makes the query run on this background thread rather than lazily on the UI
            // thread when the list first reads it.
            c.getCount();

            return c;
        }
    }

    private class LoadCursorTask
            extends BaseTask<Void>
    {
//-------------------------------------------------------------------------------------------Выполнение
        @Override
        protected Cursor doInBackground(Void... params)
        {
            Cursor result = null;
            try {
                result = doQuery();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }
    }

    public class StatusUpdateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Any SWITCHES_STATUS broadcast reloads with the current date range and filter.
            runQuery();
        }

    }

    private void runQuery() {
        if (mCallback != null)
            mCallback.onStartDownload();

        // This runs on the single-thread executor, so broadcast reloads execute one at a time in
        // arrival order. They do not check mTask.
        mExecutorService.submit(new Runnable() {
            @Override public void run() {
                // Invokes run on backgroud thread.
                String where = "date BETWEEN "+mStartDate.getTime()+" AND "+mEndDate.getTime();
                String[] whereArgs = null;
                if (mSensorFilter != null) {
                    where += " AND name=?";
                    whereArgs = new String[] { mSensorFilter };
                }

                SQLiteDatabase db = mDb.getReadableDatabase();
                final Cursor c = db.query("events", new String[] { "ROWID AS _id", "date", "name", "state" }, where, whereArgs, null, null, "date DESC");
                c.getCount();

                // The adapter and list view may only be touched on the UI thread. A result that
                // arrives after the fragment left its activity or lost its view is closed unshown.
                Activity activity = getActivity();
                if (activity == null) {
                    c.close();
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override public void run() {
                        // Invokes run on UI thread.
                        if (getView() == null) {
                            c.close();
                            return;
                        }
                        CursorAdapter adapter = (CursorAdapter)getListAdapter();
                        adapter.changeCursor(c);
                        mCurrent = c;
                        getListView().setSelection(0);
                        if (mCallback != null) {
                            mCallback.onStopDownload();
                        }
                    }
                });
            }
        });
    }

    /**
     * A single thread keeps broadcast-triggered queries from overlapping each other.
     */
    private final ExecutorService mExecutorService = Executors.newSingleThreadExecutor();

}
