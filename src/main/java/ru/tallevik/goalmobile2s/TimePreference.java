/*
 * Stores a time of day as a long millisecond value and edits it with a 24-hour TimePicker in a
 * preference dialog. The shared calendar holds the current value: onSetInitialValue loads it from
 * storage or from the default, onBindDialogView copies it into the picker, and a positive close
 * updates it from the picker. getSummary formats the calendar as HH:mm.
 */
package ru.tallevik.goalmobile2s;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class TimePreference extends DialogPreference {

    private Calendar calendar;
    private TimePicker picker = null;
    private long defaultTime;

    public TimePreference(Context ctxt) {
        this(ctxt, null);
    }

    public TimePreference(Context ctxt, AttributeSet attrs) {
        this(ctxt, attrs, android.R.attr.dialogPreferenceStyle);
    }

    public TimePreference(Context ctxt, AttributeSet attrs, int defStyle) {
        super(ctxt, attrs, defStyle);

        setPositiveButtonText(R.string.ok);
        setNegativeButtonText(R.string.cancel);

        // The fallback is today's date with hour and minute set to zero; the other fields keep the
        // values of the current instant.
        calendar = new GregorianCalendar();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        defaultTime = calendar.getTimeInMillis();
    }

    @Override
    protected View onCreateDialogView() {
        picker = new TimePicker(getContext());
        picker.setIs24HourView(true);
        return(picker);
    }

    @Override
    protected void onBindDialogView(View v) {
        super.onBindDialogView(v);
        picker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
        picker.setCurrentMinute(calendar.get(Calendar.MINUTE));
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if (positiveResult) {
            calendar.set(Calendar.HOUR_OF_DAY, picker.getCurrentHour());
            calendar.set(Calendar.MINUTE, picker.getCurrentMinute());
            setSummary(getSummary());
            // If a change listener rejects the value, nothing is persisted, although the calendar
            // already holds the picked time.
            if (callChangeListener(calendar.getTimeInMillis())) {
                persistLong(calendar.getTimeInMillis());
                notifyChanged();
            }
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // The XML default arrives as a string; onSetInitialValue parses it as a millisecond count
        // with Long.parseLong.
        return(a.getString(index));
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        if (restoreValue) {
            long l;
            try {
                l = getPersistedLong(defaultTime);
            } catch (Exception e) {
                l = defaultTime;
            }
            calendar.setTimeInMillis(l);
        } else {
            if (defaultValue != null)
                calendar.setTimeInMillis(Long.parseLong((String) defaultValue));
            else
                calendar.setTimeInMillis(defaultTime);
        }
        setSummary(getSummary());
    }

    @Override
    public CharSequence getSummary() {
        // This can be called before calendar is assigned, so a null calendar yields no summary.
        if (calendar == null)
            return null;

        int h = calendar.get(Calendar.HOUR_OF_DAY);
        int m = calendar.get(Calendar.MINUTE);

        String sh = Integer.toString(h);
        // Zero-pads both parts: hour 7 and minute 5 give 07:05, while hour 14 and minute 30 give
        // 14:30.
        if(h < 10)
            sh = "0" + sh;

        String sm = Integer.toString(m);
        if(m < 10)
            sm = "0" + sm;

        String s = sh + ":" + sm;
        return s;
    }


}
