/*
 * Birthdate entry step with a date picker and skip/done buttons. The latest allowed date is one
 * day after today's date sixteen years ago. The change listener stores the picked date and enables
 * Done only for dates before that limit. Both buttons then upload the profile through RestClient,
 * but only Done first writes the birthdate into Profile.
 */
package ua.com.melvavan.adonis.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.util.Calendar;

import net.simonvt.datepicker.DatePicker;

import ua.com.melvavan.adonis.R;
import ua.com.melvavan.adonis.data.Profile;
import ua.com.melvavan.adonis.net.RestClient;

/**
 * Fragment for birthdate input
 */
public class BirthdateFragment extends Fragment implements View.OnClickListener {

    /**
     * Picked date in epoch milliseconds; stays null until the listener accepts a date.
     */
    private Long birthdate;

    private Button doneButton;

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.birthdate_fragment, null);
    }

    @Override
    public void onViewCreated(final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // buttons
        final Button skipButton = (Button) view.findViewById(R.id.skip_button);
        skipButton.setOnClickListener(this);

        doneButton = (Button) view.findViewById(R.id.done_button);
        doneButton.setOnClickListener(this);

        final DatePicker datePicker = (DatePicker) view.findViewById(R.id.datePicker);
        final Calendar currentCalendar = Calendar.getInstance();
        final Calendar maxCalendar = Calendar.getInstance();
        // Example: on 10 March of year Y the limit becomes 11 March of Y-16, at the current time
        // of day.
        maxCalendar.set(Calendar.YEAR, currentCalendar.get(Calendar.YEAR) - 16);
        maxCalendar.add(Calendar.DAY_OF_MONTH, 1);
        datePicker.setMaxDate(maxCalendar.getTimeInMillis());
        // The picker starts on today's date, which lies past the limit.
        datePicker.init(currentCalendar.get(Calendar.YEAR), currentCalendar.get(Calendar.MONTH),
                currentCalendar.get(Calendar.DAY_OF_MONTH),
                new DatePicker.OnDateChangedListener() {
                    @Override
                    public void onDateChanged(final DatePicker view, final int year,
                            final int monthOfYear, final int dayOfMonth) {
                        // The fresh Calendar carries the current time of day, a moment later than
                        // maxCalendar's. So a date one day before the limit passes, while the
                        // limit day itself compares as later and fails.
                        final Calendar calendar = Calendar.getInstance();
                        calendar.set(year, monthOfYear, dayOfMonth);
                        if (calendar.getTimeInMillis() < maxCalendar.getTimeInMillis()) {
                            birthdate = calendar.getTimeInMillis();
                            doneButton.setEnabled(true);
                        } else {
                            doneButton.setEnabled(false);
                        }
                    }
                });
    }

    @Override
    public void onClick(final View view) {
        if (view == doneButton) {
            Profile.getInstance().setBirthdate(birthdate);
        }
        // Runs for both buttons, so Skip uploads the profile without setting a birthdate.
        RestClient.getInstance().uploadProfile();
    }

}
