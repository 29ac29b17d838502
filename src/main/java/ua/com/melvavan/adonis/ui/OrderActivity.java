/*
 * Screen for composing a new appointment request, or for showing an existing order read-only,
 * depending on the "info_mode" extra. In edit mode, the speciality and doctor buttons open
 * ClinicObjectsActivity and get the choice back through its static listener. The illness
 * description is edited inline, and the reception date comes from a date-and-time dialog. Each
 * choice updates both a member field and its view, and re-checks whether the order button may be
 * enabled. Confirming sends the fields to RestClient.createOrder and blocks back navigation until
 * onOrderCreatingResponse arrives. In info mode the order is looked up by id, and its fields are
 * shown and refilled on every orders update.
 */
package ua.com.melvavan.adonis.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.format.DateFormat;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;

import java.util.Calendar;
import java.util.Date;

import net.simonvt.datepicker.DatePicker;
import net.simonvt.timepicker.TimePicker;

import ua.com.melvavan.adonis.R;
import ua.com.melvavan.adonis.app.App;
import ua.com.melvavan.adonis.data.Clinic;
import ua.com.melvavan.adonis.data.ClinicObject;
import ua.com.melvavan.adonis.data.Doctor;
import ua.com.melvavan.adonis.data.Order;
import ua.com.melvavan.adonis.data.Speciality;
import ua.com.melvavan.adonis.net.RestClient;

public class OrderActivity extends BaseActivity implements
        View.OnClickListener,
        RestClient.OrderCreatingListener,
        RestClient.OrdersUpdatingListener {

    private ImageButton doctorButton;

    private ImageButton specialityButton;

    private ImageButton illnessDescriptionButton;

    private ImageButton illnessDescriptionOkButton;

    private ImageButton receptionDateButton;

    private Button orderButton;

    private TextView specialityField;

    private TextView doctorField;

    private TextView receptionDateField;

    private TextView illnessDescriptionField;

    private EditText illnessDescriptionEdit;

    /**
     * The fields from doctor through receptionDate are the values later sent by createOrder. Any
     * of them may be null; the UI only requires a reception date plus one other value.
     */
    private Doctor doctor;

    private Speciality speciality;

    private Clinic clinic;

    private String illnessDescription;

    private Date receptionDate;

    /**
     * Set only in info mode, so it stays null while a new order is being composed.
     */
    private Order order;

    /**
     * False while a createOrder request is pending; both the back key and the up arrow are refused
     * with a toast until onOrderCreatingResponse sets it back to true.
     */
    private boolean isBackButtonAllowed = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.order_activity);

        Theme.getInstance().apply(this);

        getSupportActionBar().setDisplayOptions(
                ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE
        );

        doctorButton = (ImageButton) findViewById(R.id.doctor_edit_button);
        specialityButton = (ImageButton) findViewById(R.id.speciality_edit_button);
        illnessDescriptionButton = (ImageButton) findViewById(R.id.illness_description_edit_button);
        illnessDescriptionOkButton = (ImageButton) findViewById(R.id.illness_description_ok_button);
        receptionDateButton = (ImageButton) findViewById(R.id.reception_date_edit_button);
        orderButton = (Button) findViewById(R.id.order_button);
        specialityField = (TextView) findViewById(R.id.speciality_field);
        doctorField = (TextView) findViewById(R.id.doctor_field);
        receptionDateField = (TextView) findViewById(R.id.reception_date_field);
        illnessDescriptionField = (TextView) findViewById(R.id.illness_description_field);
        illnessDescriptionEdit = (EditText) findViewById(R.id.illness_description_edit);

        // Both callers in OrdersFragment put "info_mode" into the extras. Bundle.getBoolean yields
        // false for a missing key, so a missing flag opens the edit mode.
        boolean isInfoMode = getIntent().getExtras().getBoolean("info_mode");

        if (isInfoMode) {
            doctorButton.setVisibility(View.GONE);
            specialityButton.setVisibility(View.GONE);
            illnessDescriptionButton.setVisibility(View.GONE);
            receptionDateButton.setVisibility(View.GONE);
            orderButton.setVisibility(View.GONE);
            findViewById(R.id.warning_text).setVisibility(View.GONE);

            // Order.newInstance may give null; initializeFields checks for that and then leaves
            // every field empty.
            int orderId = getIntent().getExtras().getInt("order_id");
            order = Order.newInstance(orderId);

            initializeFields();
        } else {
            // Listeners are attached only in edit mode, so the info screen has no way to change or
            // submit anything.
            doctorButton.setOnClickListener(this);
            specialityButton.setOnClickListener(this);
            illnessDescriptionButton.setOnClickListener(this);
            illnessDescriptionOkButton.setOnClickListener(this);
            receptionDateButton.setOnClickListener(this);
            orderButton.setOnClickListener(this);
        }

        // Both modes register. Info mode relies on the orders-update callback to redraw fields
        // after a refresh; edit mode relies on the creating callback to end the pending state.
        RestClient.getInstance().addOrderCreatingListener(this);
        RestClient.getInstance().addOrdersUpdatingListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Undoes both registrations from onCreate so RestClient no longer calls back into a
        // destroyed activity.
        RestClient.getInstance().removeListener(this);
    }

    /**
     * Copies each part of the order into its member field, including nulls, but writes a view only
     * when the part is non-null. A missing part therefore leaves whatever text the view already
     * had.
     */
    private void initializeFields() {
        if (order != null) {
            speciality = order.getSpeciality();
            if (speciality != null) {
                specialityField.setText(speciality.toString());
            }

            doctor = order.getDoctor();
            if (doctor != null) {
                doctorField.setText(doctor.toString());
            }

            illnessDescription = order.getIllnessDescription();

            if (illnessDescription != null) {
                illnessDescriptionField.setText(illnessDescription);
            }

            receptionDate = order.getReceptionDate();

            if (receptionDate != null) {
                // The date is shown as the locale's long date, then ", ", then the locale's time
                // format; the date dialog uses the same pattern.
                receptionDateField.setText(DateFormat.getLongDateFormat(App.get())
                        .format(receptionDate)
                        + ", "
                        + DateFormat.getTimeFormat(App.get()).format(receptionDate)
                );
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result;

        switch (item.getItemId()) {
            // The up arrow goes through onBackPressed so that the pending-request guard applies to
            // it as well.
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    public void onBackPressed() {
        if (isBackButtonAllowed) {
            super.onBackPressed();
        } else {
            Toast.makeText(App.get(), "Дождитесь окончания обработки", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.speciality_edit_button:
                // The listener is static on ClinicObjectsActivity and clears itself after the
                // first choice, so a stale callback cannot fire twice.
                startClinicObjectsActivity(ClinicObject.Type.SPECIALITY);
                // The listener is installed right after startActivity, which returns before the
                // chooser activity exists, so it is in place before any choice can be made.
                ClinicObjectsActivity.setListener(new ClinicObjectsActivity.Listener() {
                    @Override
                    public void onChoice(int itemId) {
                        speciality = Speciality.get(itemId);
                        // A chosen speciality that the current doctor does not list clears the
                        // doctor. The check uses ==, so it compares Speciality instances by
                        // identity, not by value.
                        if (doctor != null) {
                            boolean hasDoctorChosenSpeciality = false;
                            Speciality[] specialities = doctor.getSpecialities();
                            for (Speciality specialityOfDoctor : specialities) {
                                if (specialityOfDoctor == speciality) {
                                    hasDoctorChosenSpeciality = true;
                                    break;
                                }
                            }

                            if (!hasDoctorChosenSpeciality) {
                                doctor = null;
                                doctorField.setText("");
                            }
                        }

                        // This path can only enable the button, never disable it.
                        if (receptionDate != null) { //Необходимо указать дату, чтобы сделать заказ
                            orderButton.setEnabled(true);
                        }

                        specialityField.setText(speciality.toString());

                        ClinicObjectsActivity.setListener(null);
                    }
                });
                break;

            case R.id.doctor_edit_button:
                startClinicObjectsActivity(ClinicObject.Type.DOCTOR);
                ClinicObjectsActivity.setListener(new ClinicObjectsActivity.Listener() {
                    @Override
                    public void onChoice(int id) {
                        // Choosing a doctor does not touch the speciality, even if the doctor does
                        // not list it.
                        doctor = Doctor.get(id);

                        if (receptionDate != null) { //Необходимо указать дату, чтобы сделать заказ
                            orderButton.setEnabled(true);
                        }

                        doctorField.setText(doctor.toString());

                        ClinicObjectsActivity.setListener(null);
                    }
                });
                break;

            case R.id.illness_description_edit_button:
                showIllnessEditView(true);
                break;

            case R.id.illness_description_ok_button:
                showIllnessEditView(false);
                break;

            case R.id.reception_date_edit_button:
                showReceptionDateDialog();
                break;

            case R.id.order_button:

                new MaterialDialog.Builder(this)
                        .title("Подтверждение записи")
                        .content(
                                "Вы действительно хотите записаться на прием? " +
                                "После подачи заявки с Вами свяжется наш сотрудник для"
                                + " подтверждения заявки")
                        .positiveText("ПОДТВЕРДИТЬ")
                        .negativeText("ОТМЕНА")
                        .callback(new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onPositive(MaterialDialog dialog) {


                                // Every value except receptionDate may be null here; the button
                                // cannot be enabled without a date.
                                RestClient.getInstance().createOrder(
                                        doctor, speciality,
                                        clinic, illnessDescription, receptionDate);
                                // Disabling the button keeps a second tap from sending a duplicate
                                // request while the first is still pending.
                                orderButton.setEnabled(false);

                                isBackButtonAllowed = false;
                                // The title stays "processing" until onOrderCreatingResponse
                                // restores the normal title.
                                getSupportActionBar().setTitle("Обработка...");
                            }

                        }).show();
                break;
        }
    }

    /**
     * For the doctor list, the chosen speciality is passed as "filter" and the current doctor as
     * "checked", either of which may be null. The speciality list only receives "checked". The choose
     * mode is always sent.
     */
    private void startClinicObjectsActivity(int objectsType) {
        Intent intent = new Intent(this, ClinicObjectsActivity.class);

        Bundle bundle = new Bundle();
        bundle.putInt("type", objectsType);
        bundle.putInt("mode", ClinicObjectsActivity.Mode.CHOOSE);
        // Only toString forms are passed, so the chooser gets text rather than ids. For the doctor
        // list, a null filter or checked value is still put into the bundle as a null string.
        if (objectsType == ClinicObject.Type.DOCTOR) {
            bundle.putString("filter", speciality != null ? speciality.toString() : null);
            bundle.putString("checked", doctor != null ? doctor.toString() : null);
        } else if (objectsType == ClinicObject.Type.SPECIALITY && speciality != null) {
            bundle.putString("checked", speciality.toString());
        }

        intent.putExtras(bundle);

        startActivity(intent);
    }

    /**
     * Swaps the view block and the edit block with INVISIBLE rather than GONE, so the hidden block
     * keeps its space and the layout does not jump.
     */
    private void showIllnessEditView(boolean isEditMode) {
        if (isEditMode) {
            illnessDescriptionButton.setVisibility(View.GONE);
            illnessDescriptionOkButton.setVisibility(View.VISIBLE);

            findViewById(R.id.view_block).setVisibility(View.INVISIBLE);
            findViewById(R.id.edit_block).setVisibility(View.VISIBLE);

            // The editor starts from the displayed text, with the cursor placed at its end.
            illnessDescriptionEdit.setText(illnessDescriptionField.getText().toString());
            illnessDescriptionEdit.setSelection(illnessDescriptionEdit.getText().length());

            InputMethodManager inputMethodManager =
                    (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.showSoftInput(illnessDescriptionEdit,
                    InputMethodManager.SHOW_IMPLICIT);
        } else {
            illnessDescriptionButton.setVisibility(View.VISIBLE);
            illnessDescriptionOkButton.setVisibility(View.GONE);

            findViewById(R.id.view_block).setVisibility(View.VISIBLE);
            findViewById(R.id.edit_block).setVisibility(View.INVISIBLE);

            illnessDescription = illnessDescriptionEdit.getText().toString();
            illnessDescriptionField.setText(illnessDescription);
            // An empty description becomes null, so a blank text does not count as a criterion in
            // the check below.
            illnessDescription = illnessDescription.equals("") ? null : illnessDescription;

            // Unlike the other paths, this one can also disable the button. For example, with a
            // date set and everything else null, including a cleared description, the button is
            // turned off.
            if (receptionDate != null && (doctor != null || clinic != null
                    || speciality != null || illnessDescription != null)) {
                orderButton.setEnabled(true);
            } else {
                orderButton.setEnabled(false);
            }

            InputMethodManager inputMethodManager =
                    (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(illnessDescriptionEdit.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    private void showReceptionDateDialog() {
        // The pickers are set up after show(), by looking them up in the dialog's custom view.
        MaterialDialog dialog = new MaterialDialog.Builder(this)
                .title(getResources().getString(R.string.reception_date_label))
                .customView(R.layout.date_and_time_dialog, true)
                .positiveText(getResources().getString(R.string.done_button_text))
                .negativeText(getResources().getString(R.string.cancel_button_text))
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        DatePicker datePicker = (DatePicker) dialog.findViewById(R.id.date_picker);
                        TimePicker timePicker = (TimePicker) dialog.findViewById(R.id.time_picker);
                        Calendar calendar = Calendar.getInstance();
                        // The five-argument set keeps the seconds and milliseconds of the moment
                        // the Calendar was created, so receptionDate carries those rather than
                        // zero.
                        calendar.set(
                                datePicker.getYear(),
                                datePicker.getMonth(),
                                datePicker.getDayOfMonth(),
                                timePicker.getCurrentHour(),
                                timePicker.getCurrentMinute()
                        );

                        receptionDate = calendar.getTime();
                        receptionDateField.setText(
                                DateFormat.getLongDateFormat(App.get()).format(receptionDate)
                                        + ", " +
                                        DateFormat.getTimeFormat(App.get()).format(receptionDate)
                        );

                        // This requires a date plus at least one other value, but it only ever
                        // enables the button.
                        if (doctor != null || clinic != null //Необходим хотя бы какой-нибудь критерий
                                || speciality != null || illnessDescription != null) { //(не только дата)
                            orderButton.setEnabled(true);
                        }
                    }
                })
                .show();

        //Устанавливаем начальную и минимальную дату
        final Calendar calendar = Calendar.getInstance();
        // The minimum is the earlier of the existing reception date and now, minus one second. For
        // example, if the saved date is yesterday at 10:30, the minimum is yesterday at 10:29:59,
        // so reopening the dialog still accepts the past date. With no saved date, the minimum is
        // one second before now, which keeps the starting value from falling below it.
        final Calendar nowCalendar = Calendar.getInstance();
        if (receptionDate != null) {
            calendar.setTime(receptionDate);
        }
        final Calendar minDate = Calendar.getInstance();
        if (calendar.getTimeInMillis() < nowCalendar.getTimeInMillis()) {
            minDate.setTimeInMillis(calendar.getTimeInMillis() - 1000);
        } else {
            minDate.setTimeInMillis(nowCalendar.getTimeInMillis() - 1000);
        }


        final TimePicker timePicker = (TimePicker) dialog.findViewById(R.id.time_picker);
        // The time picker starts at the saved date's hour and minute, or at the current time when
        // nothing is saved.
        timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
        DatePicker datePicker = (DatePicker) dialog.findViewById(R.id.date_picker);
        // The time floor applies only on the minimum date itself. onDateChanged switches it
        // between the minimum's hour and minute and midnight as the day changes, and it is called
        // once here for the day that the dialog opens on.
        DatePicker.OnDateChangedListener dateChangedListener = new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker datePicker,
                                      int year, int month, int dayOfMonth) {
                if (year == minDate.get(Calendar.YEAR) &&
                        month == minDate.get(Calendar.MONTH) &&
                        dayOfMonth == minDate.get(Calendar.DAY_OF_MONTH)) {

                    // For example, with a minimum of today at 14:05, today allows 14:05 and later,
                    // while tomorrow allows any time from 0:00.
                    timePicker.setMinTime(minDate.get(Calendar.HOUR_OF_DAY),
                            minDate.get(Calendar.MINUTE));
                } else {
                    timePicker.setMinTime(0, 0);
                }
            }
        };
        dateChangedListener.onDateChanged(datePicker, calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

        // The minimum date is set first, and init then places the picker on the starting day and
        // attaches the listener for later changes.
        datePicker.setMinDate(minDate.getTimeInMillis());
        datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH), dateChangedListener);
    }

    @Override
    public void onOrderCreatingResponse(boolean isSuccessful, int... errorCodes) {
        // Both outcomes end the pending state: back navigation and the title are restored before
        // anything else.
        isBackButtonAllowed = true; //Разрешить назад в любом случае
        getSupportActionBar().setTitle(R.string.title_activity_order);

        if (isSuccessful) {
            finish();
        } else {
            // On failure the form stays as it was, with the button enabled again so the same
            // values can be resent.
            orderButton.setEnabled(true);
        }
    }

    @Override
    public void onOrdersUpdatingResponse(boolean isSuccessful, int... errorCodes) {
        // In edit mode order is null, so this does nothing; in info mode it redraws the shown
        // order from the updated data.
        initializeFields();
    }
}
