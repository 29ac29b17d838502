/*
 * Stand-in for the net.simonvt DatePicker widget, which no package registry serves: a small
 * replacement with just the members the app calls, handing on to the platform's DatePicker.
 */
package net.simonvt.datepicker;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class DatePicker extends FrameLayout {
    private final android.widget.DatePicker picker;

    public DatePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The inner platform picker gets no attrs, so XML attributes set on this view, such as a
        // start or end year, never reach it, unlike the library widget, which reads them.
        picker = new android.widget.DatePicker(context);
        addView(picker);
    }

    public void init(int year, int monthOfYear, int dayOfMonth, final OnDateChangedListener listener) {
        picker.init(year, monthOfYear, dayOfMonth, listener == null ? null
                : new android.widget.DatePicker.OnDateChangedListener() {
                    @Override
                    public void onDateChanged(android.widget.DatePicker view, int year, int month, int day) {
                        listener.onDateChanged(DatePicker.this, year, month, day);
                    }
                });
    }

    public void setMinDate(long minDate) {
        picker.setMinDate(minDate);
    }

    public void setMaxDate(long maxDate) {
        picker.setMaxDate(maxDate);
    }

    public int getYear() {
        return picker.getYear();
    }

    public int getMonth() {
        return picker.getMonth();
    }

    public int getDayOfMonth() {
        return picker.getDayOfMonth();
    }

    public interface OnDateChangedListener {
        void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth);
    }
}
