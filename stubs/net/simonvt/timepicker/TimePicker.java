/*
 * Stand-in for the net.simonvt TimePicker widget, which no package registry serves (nor any
 * version with setMinTime): a small replacement with just the members the app calls, handing on
 * to the platform's TimePicker and keeping the picked time at or after the minimum time.
 */
package net.simonvt.timepicker;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class TimePicker extends FrameLayout {
    private final android.widget.TimePicker picker;
    private int minHour;
    private int minMinute;

    public TimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        picker = new android.widget.TimePicker(context);
        // Always 24-hour, unlike the library, which follows the device's 12/24-hour setting.
        picker.setIs24HourView(true);
        picker.setOnTimeChangedListener(new android.widget.TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(android.widget.TimePicker view, int hourOfDay, int minute) {
                keepMinTime();
            }
        });
        addView(picker);
    }

    /**
     * Times before hour:minute are not allowed: the picked time moves up to the minimum.
     */
    public void setMinTime(int hour, int minute) {
        minHour = hour;
        minMinute = minute;
        keepMinTime();
    }

    private void keepMinTime() {
        if (getCurrentHour() * 60 + getCurrentMinute() < minHour * 60 + minMinute) {
            picker.setCurrentHour(minHour);
            picker.setCurrentMinute(minMinute);
        }
    }

    public Integer getCurrentHour() {
        return picker.getCurrentHour();
    }

    public Integer getCurrentMinute() {
        return picker.getCurrentMinute();
    }

    public void setCurrentHour(Integer hour) {
        picker.setCurrentHour(hour);
    }

    public void setCurrentMinute(Integer minute) {
        picker.setCurrentMinute(minute);
    }
}
