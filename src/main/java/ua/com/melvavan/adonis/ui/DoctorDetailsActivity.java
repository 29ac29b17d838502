/*
 * Shows one doctor, chosen by the "id" intent extra, with an avatar, specialities, experience,
 * category and description. Its menu's order item, for a signed-in profile, opens a date-and-time
 * dialog that cannot go before the current moment, then a confirmation dialog, and only on
 * confirming sends the order with the chosen date through RestClient.createOrder. Without sign-in
 * a toast is shown instead. The home arrow acts as back.
 */
package ua.com.melvavan.adonis.ui;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;

import java.util.Calendar;
import java.util.Date;

import net.simonvt.datepicker.DatePicker;
import net.simonvt.timepicker.TimePicker;

import ua.com.melvavan.adonis.R;
import ua.com.melvavan.adonis.data.Doctor;
import ua.com.melvavan.adonis.data.Profile;
import ua.com.melvavan.adonis.net.RestClient;

public class DoctorDetailsActivity extends BaseActivity {

    private Doctor doctor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.doctor_details_activity);
        Theme.getInstance().apply(this);
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);

        // With no "id" extra, doctor 1 is shown.
        doctor = Doctor.get(getIntent().getIntExtra("id", 1));

        ImageView avatar = (ImageView) findViewById(R.id.avatar);
        // Looks up a drawable by name, for doctor 7 "doctor_id_7"; getIdentifier returns 0 when no
        // such resource exists, and the default avatar is used.
        int id = getResources().getIdentifier("doctor_id_" + doctor.getId(), "drawable", this.getPackageName());
        if (id != 0) {
            avatar.setImageResource(id);
        } else {
            avatar.setImageResource(R.drawable.doctor_default);
        }

        TextView name = (TextView) findViewById(R.id.clinic_object_name);
        name.setText(doctor.getName());

        TextView specialitiesView = (TextView) findViewById(R.id.specialities_line);
        specialitiesView.setText(doctor.specialitiesToString());

        String experience = doctor.experienceToString();
        TextView experienceView = (TextView) findViewById(R.id.experience_line);
        // An empty experience string hides the whole line instead of showing the label alone.
        if (experience.isEmpty()) {
            experienceView.setVisibility(View.GONE);
        } else {
            experienceView.setText("Стаж работы: " + experience);
        }

        TextView category = (TextView) findViewById(R.id.category_line);
        category.setText("Врачебная категория: " + doctor.getCategory());

        TextView descriptionView = (TextView) findViewById(R.id.description);
        descriptionView.setText(doctor.getDescription());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_doctor_detail, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;
            case R.id.action_order:
                if (Profile.getInstance().isSignedIn()) {
                    showDateAndTimePickerDialog();
                } else {
                    Toast.makeText(this, "Чтобы записаться на приём, необходимо сначала зарегистрироваться", Toast.LENGTH_SHORT).show();
                }
                // The order item counts as handled in both branches, so it never reaches the
                // superclass.
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @SuppressWarnings("deprecation")
    private void showDateAndTimePickerDialog() {
        // The dialog is shown first, and the pickers are then looked up in it to set their
        // starting values and limits.
        MaterialDialog dialog = new MaterialDialog.Builder(this)
                .title(getResources().getString(R.string.reception_date_label))
                .customView(R.layout.date_and_time_dialog, true)
                .positiveText(getResources().getString(R.string.done_button_text))
                .negativeText(getResources().getString(R.string.cancel_button_text))
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        DatePicker datePickerObject = (DatePicker) dialog.findViewById(R.id.date_picker);
                        TimePicker timePickerObject = (TimePicker) dialog.findViewById(R.id.time_picker);

                        // Only year, month, day, hour and minute are set, so seconds and
                        // milliseconds stay those of the moment Done is pressed. DatePicker months
                        // are 0-based, as Calendar's are.
                        Calendar calendar = Calendar.getInstance();
                        calendar.set(
                                datePickerObject.getYear(),
                                datePickerObject.getMonth(),
                                datePickerObject.getDayOfMonth(),
                                timePickerObject.getCurrentHour(),
                                timePickerObject.getCurrentMinute());
                        Date receptionDate = calendar.getTime();

                        showOrderAlertDialog(receptionDate);
                    }
                })
                .show();

        Calendar currentDate = Calendar.getInstance();
        final Calendar minDate = Calendar.getInstance();
        // One second before now, so the current moment, used as the starting value, lies after the
        // minimum.
        minDate.setTimeInMillis(currentDate.getTimeInMillis() - 1000);

        final TimePicker timePicker = (TimePicker) dialog.findViewById(R.id.time_picker);
        timePicker.setCurrentHour(currentDate.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(currentDate.get(Calendar.MINUTE));
        // The earliest time starts at the current minute because the picker opens on today.
        timePicker.setMinTime(minDate.get(Calendar.HOUR_OF_DAY), minDate.get(Calendar.MINUTE));

        DatePicker datePickerObject = (DatePicker) dialog.findViewById(R.id.date_picker);
        datePickerObject.setMinDate(minDate.getTimeInMillis());
        datePickerObject.init(currentDate.get(Calendar.YEAR), currentDate.get(Calendar.MONTH), currentDate.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // On today's date the earliest time is the current one, for example 14:37; any
                // later date allows 00:00.
                if (year == minDate.get(Calendar.YEAR) &&
                        monthOfYear == minDate.get(Calendar.MONTH) &&
                        dayOfMonth == minDate.get(Calendar.DAY_OF_MONTH)) {
                    timePicker.setMinTime(minDate.get(Calendar.HOUR_OF_DAY), minDate.get(Calendar.MINUTE));
                } else {
                    timePicker.setMinTime(0, 0);
                }
            }
        });
    }

    /**
     * receptionDate is final so the confirm callback can use it after this method returns.
     */
    private void showOrderAlertDialog(final Date receptionDate) {
        new MaterialDialog.Builder(this)
                .title("Подтверждение записи")
                .content("Вы действительно хотите записаться на прием? " +
                        "После подачи заявки с Вами свяжется наш сотрудник для подтверждения заявки")
                .positiveText("ПОДТВЕРДИТЬ")
                .negativeText("ОТМЕНА")
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        // Sent only when the user confirms; cancelling drops the chosen date.
                        RestClient.getInstance().createOrder(doctor, null, null, null, receptionDate);
                    }
                }).show();
    }
}
