package com.galnenor.iot.lilly.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.util.Calendar;
import java.util.Locale;

/**
 * Stand-in for the date-time picker view of the maker's number-picker library, written from this
 * app's calls (SetTimeActivity): a row of wheels for year, month, day, hour and minute (24-hour).
 * The day wheel follows the month's length. The picked value has seconds and milliseconds 0.
 */
public class DateTimePicker extends LinearLayout {

    private static final int MIN_YEAR = 1970;
    private static final int MAX_YEAR = 2099;

    private final NumberPicker yearPicker;
    private final NumberPicker monthPicker;
    private final NumberPicker dayPicker;
    private final NumberPicker hourPicker;
    private final NumberPicker minutePicker;

    public DateTimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        yearPicker = addWheel(MIN_YEAR, MAX_YEAR);
        monthPicker = addWheel(1, 12);
        dayPicker = addWheel(1, 31);
        hourPicker = addWheel(0, 23);
        minutePicker = addWheel(0, 59);

        NumberPicker.OnValueChangeListener monthChange = new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                updateDayRange();
            }
        };
        yearPicker.setOnValueChangedListener(monthChange);
        monthPicker.setOnValueChangedListener(monthChange);
        setDateTime(Calendar.getInstance());
    }

    /** Shows this date and time (to the minute). */
    public void setDateTime(Calendar calendar) {
        yearPicker.setValue(calendar.get(Calendar.YEAR));
        monthPicker.setValue(calendar.get(Calendar.MONTH) + 1);
        updateDayRange();
        dayPicker.setValue(calendar.get(Calendar.DAY_OF_MONTH));
        hourPicker.setValue(calendar.get(Calendar.HOUR_OF_DAY));
        minutePicker.setValue(calendar.get(Calendar.MINUTE));
    }

    /** The picked date and time in the default time zone. */
    public Calendar getValue() {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(yearPicker.getValue(), monthPicker.getValue() - 1, dayPicker.getValue(),
                hourPicker.getValue(), minutePicker.getValue(), 0);
        return calendar;
    }

    private NumberPicker addWheel(int min, int max) {
        NumberPicker picker = new NumberPicker(getContext());
        picker.setMinValue(min);
        picker.setMaxValue(max);
        picker.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                return String.format(Locale.US, "%02d", value);
            }
        });
        picker.setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        addView(picker, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        return picker;
    }

    /** Limits the day wheel to the days of the picked month. */
    private void updateDayRange() {
        Calendar month = Calendar.getInstance();
        month.clear();
        month.set(yearPicker.getValue(), monthPicker.getValue() - 1, 1);
        dayPicker.setMaxValue(month.getActualMaximum(Calendar.DAY_OF_MONTH));
    }
}
