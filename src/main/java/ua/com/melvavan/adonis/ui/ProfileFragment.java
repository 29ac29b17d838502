/*
 * Shows the signed-in user's profile (name, phone, gender, birthdate and four notification
 * switches) and lets the user edit it in place. Every view reference is looked up again in
 * initializeViews on each onResume, so the rest of the fragment relies on those fields being set
 * by then. Each edit is written straight into the shared Profile singleton and then calls
 * onProfileChanged, which shows the activity's save action. Pull-to-refresh and logout go through
 * the RestClient singleton, and their results are handled by ProfileRootFragment, which calls back
 * into setEditable and initializeViews.
 */
package ua.com.melvavan.adonis.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SwitchCompat;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

import net.simonvt.datepicker.DatePicker;

import ua.com.melvavan.adonis.R;
import ua.com.melvavan.adonis.data.Profile;
import ua.com.melvavan.adonis.net.RestClient;

public class ProfileFragment
        extends Fragment
        implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener,
        SwipeRefreshLayout.OnRefreshListener {

    /**
     * The same singleton instance that ProfileRootFragment reads, so any setter called here
     * changes the profile that the root fragment saves and uploads.
     */
    private Profile profile = Profile.getInstance();

    private View fragmentView;

    private SwipeRefreshLayout refreshLayout;

    private TextView nameView;
    private ImageButton nameEditButton;
    private ImageButton nameOkButton;
    private EditText nameEditView;
    private View nameViewBlock;
    private View nameEditBlock;

    private TextView genderView;
    private ImageButton genderEditButton;
    private TextView birthdateView;
    private ImageButton birthdateEditButton;

    private SwitchCompat smsSwitch;
    private SwitchCompat promotionsSwitch;
    private SwitchCompat newsSwitch;
    private SwitchCompat ordersSwitch;

    private View logout;

    /**
     * Set only while initializeViews runs. After the first pass the switches already have this
     * fragment as their listener, so setChecked there fires onCheckedChanged, and this flag stops
     * that from marking the profile as changed.
     */
    boolean isInitializingViews = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    @SuppressLint("InflateParams")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating with a null parent drops the root's layout params, which the lint suppression
        // acknowledges.
        return inflater.inflate(R.layout.profile_fragment, null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        fragmentView = view;

        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeResources(R.color.colorPrimary);

        logout = view.findViewById(R.id.logout);
        logout.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        initializeViews();
    }

    @Override
    public void onRefresh() {
        // When a request is sent, the spinner is stopped later by
        // ProfileRootFragment.onProfileUpdatingResponse rather than here.
        Date lastUpdated = profile.getUpdateDate();

        // skip the request if the profile was updated less than 30 seconds ago
        if (lastUpdated != null && System.currentTimeMillis() - lastUpdated.getTime() < 30000L){
            // The swipe gesture has already started the spinner, so it must be stopped by hand
            // when no request is made.
            refreshLayout.setRefreshing(false);
        } else {
            RestClient.getInstance().updateProfile();
        }
    }

    @Override
    public void onClick(View v) {
        if (v == nameEditButton) {
            showNameEditView(true);

        } else if (v == nameOkButton) {
            showNameEditView(false);

        } else if (v == genderEditButton) {
            showGenderDialog();

        } else if (v == birthdateEditButton) {
            showBirthdateDialog();

        } else if (v == logout) {
            showLogoutAlertDialog();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Each branch copies the new state into the profile, including during initialization, when
        // the value equals the one just read from the profile.
        SwitchCompat switchCompat = (SwitchCompat) buttonView;
        if (switchCompat == smsSwitch) {
            profile.setSmsNotifications(isChecked);

        } else if (switchCompat == promotionsSwitch) {
            profile.setPromotionsNotifications(isChecked);

        } else if (switchCompat == newsSwitch) {
            profile.setNewsNotifications(isChecked);

        } else if (switchCompat == ordersSwitch) {
            profile.setOrdersNotifications(isChecked);
        }

        if (!isInitializingViews) {
            onProfileChanged();
        }
    }

    public void setEditable(boolean isEditable) {

        // These fields are assigned only in initializeViews, so a call that comes before the first
        // onResume does nothing instead of throwing.
        if (nameEditButton == null ||
                genderEditButton == null ||
                birthdateEditButton == null ||
                smsSwitch == null ||
                promotionsSwitch == null ||
                newsSwitch == null ||
                ordersSwitch == null) {

            return;
        }


        nameEditButton.setEnabled(isEditable);
        genderEditButton.setEnabled(isEditable);
        birthdateEditButton.setEnabled(isEditable);

        smsSwitch.setEnabled(isEditable);
        promotionsSwitch.setEnabled(isEditable);
        newsSwitch.setEnabled(isEditable);
        ordersSwitch.setEnabled(isEditable);
    }

    private void onProfileChanged() {
        ((MainActivity) getActivity()).setActionSaveVisible(true);
    }

    @SuppressLint("CutPasteId")
    public void initializeViews() {
        isInitializingViews = true;

        // Runs on every onResume and after a successful profile update, re-reading all values from
        // the profile. The view rows share child ids (label, value, edit_button), so each lookup
        // is scoped to its row view.
        Resources resources = getActivity().getResources();
        View view;
        TextView label;
        TextView editLabel;
        TextView value;

        // NAME
        view = fragmentView.findViewById(R.id.profile_name_line);

        label = (TextView) view.findViewById(R.id.label);
        label.setText(resources.getString(R.string.name_label));

        nameView = (TextView) view.findViewById(R.id.value);
        nameView.setText(profile.getName());

        nameEditButton = (ImageButton) view.findViewById(R.id.edit_button);
        nameEditButton.setOnClickListener(this);

        // The name row's editor and OK button are found by these ids within the name row.
        nameEditView = (EditText) view.findViewById(R.id.illness_description_edit);

        nameOkButton = (ImageButton) view.findViewById(R.id.illness_description_ok_button);
        nameOkButton.setOnClickListener(this);

        nameViewBlock = view.findViewById(R.id.view_block);
        nameEditBlock = view.findViewById(R.id.edit_block);


        // PHONE NUMBER
        view = fragmentView.findViewById(R.id.profile_phone_line);

        label = (TextView) view.findViewById(R.id.label);
        label.setText(resources.getString(R.string.phone_label));

        value = (TextView) view.findViewById(R.id.value);
        value.setText(profile.getPhone());

        // The phone has no edit action, and INVISIBLE keeps the button's space so this row lines
        // up with the others.
        view.findViewById(R.id.edit_button).setVisibility(View.INVISIBLE);


        // GENDER
        view = fragmentView.findViewById(R.id.profile_gender_line);

        label = (TextView) view.findViewById(R.id.label);
        label.setText(resources.getString(R.string.gender_label));

        genderView = (TextView) view.findViewById(R.id.value);
        // The profile stores gender as an int code, and the helper turns it into the displayed
        // text.
        genderView.setText(Profile.Gender.convertToText(profile.getGender()));

        genderEditButton = (ImageButton) view.findViewById(R.id.edit_button);
        genderEditButton.setOnClickListener(this);


        // BIRTHDATE
        view = fragmentView.findViewById(R.id.profile_birthdate_line);

        label = (TextView) view.findViewById(R.id.label);
        label.setText(resources.getString(R.string.birthdate_label));

        birthdateView = (TextView) view.findViewById(R.id.value);

        // dates before 1900-01-01 are treated as unset
        if (profile.getBirthdate() < Profile.MIN_BIRTHDATE) {
            // An empty text also makes showBirthdateDialog fail to parse and start from the latest
            // allowed date.
            birthdateView.setText("");
        } else {
            Date datum = new Date(profile.getBirthdate());
            birthdateView.setText(DateFormat.getDateFormat(getActivity()).format(datum));
        }

        birthdateEditButton = (ImageButton) view.findViewById(R.id.edit_button);
        birthdateEditButton.setOnClickListener(this);


        // NOTIFICATIONS
        view = fragmentView.findViewById(R.id.profile_sms_line);

        editLabel = (TextView) view.findViewById(R.id.label);
        editLabel.setText(resources.getString(R.string.sms_notification_label));

        smsSwitch = (SwitchCompat) view.findViewById(R.id.switchCompat);
        smsSwitch.setChecked(profile.isSmsNotifications());
        smsSwitch.setOnCheckedChangeListener(this);

        // Tapping anywhere on the row flips the switch, and that goes through onCheckedChanged
        // just like a direct toggle.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                smsSwitch.setChecked(!smsSwitch.isChecked());
            }
        });


        view = fragmentView.findViewById(R.id.profile_promotions_line);

        editLabel = (TextView) view.findViewById(R.id.label);
        editLabel.setText(resources.getString(R.string.promotions_notifications_label));

        promotionsSwitch = (SwitchCompat) view.findViewById(R.id.switchCompat);
        promotionsSwitch.setChecked(profile.isPromotionsNotifications());
        promotionsSwitch.setOnCheckedChangeListener(this);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                promotionsSwitch.setChecked(!promotionsSwitch.isChecked());
            }
        });


        view = fragmentView.findViewById(R.id.profile_news_line);

        editLabel = (TextView) view.findViewById(R.id.label);
        editLabel.setText(resources.getString(R.string.news_notofocations_label));

        newsSwitch = (SwitchCompat) view.findViewById(R.id.switchCompat);
        newsSwitch.setChecked(profile.isNewsNotifications());
        newsSwitch.setOnCheckedChangeListener(this);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                newsSwitch.setChecked(!newsSwitch.isChecked());
            }
        });


        view = fragmentView.findViewById(R.id.profile_orders_line);

        editLabel = (TextView) view.findViewById(R.id.label);
        editLabel.setText(resources.getString(R.string.orders_notifications_label));

        ordersSwitch = (SwitchCompat) view.findViewById(R.id.switchCompat);
        ordersSwitch.setChecked(profile.isOrdersNotifications());
        ordersSwitch.setOnCheckedChangeListener(this);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ordersSwitch.setChecked(!ordersSwitch.isChecked());
            }
        });

        isInitializingViews = false;
    }



    private void showNameEditView(boolean show) {
        // Opening copies the shown name into the editor with the cursor at the end and asks for
        // the soft keyboard. Closing copies the edited text back and updates the profile only if
        // it differs from the stored name.
        if (show) {
            nameEditButton.setVisibility(View.GONE);
            nameOkButton.setVisibility(View.VISIBLE);

            nameViewBlock.setVisibility(View.INVISIBLE);
            nameEditBlock.setVisibility(View.VISIBLE);

            nameEditView.setText(nameView.getText().toString());
            nameEditView.setSelection(nameEditView.getText().length());

            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(nameEditView, InputMethodManager.SHOW_IMPLICIT);

        } else {
            nameEditButton.setVisibility(View.VISIBLE);
            nameOkButton.setVisibility(View.GONE);

            nameViewBlock.setVisibility(View.VISIBLE);
            nameEditBlock.setVisibility(View.INVISIBLE);

            nameView.setText(nameEditView.getText().toString());

            if (!nameView.getText().toString().equals(profile.getName())) {
                profile.setName(nameView.getText().toString());
                onProfileChanged();
            }

            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // The window token comes from the editor, which is still attached while it is
            // invisible.
            imm.hideSoftInputFromWindow(nameEditView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    private void showGenderDialog() {
        String[] genderItems = {
                getActivity().getResources().getString(R.string.unset_value),
                getActivity().getResources().getString(R.string.male),
                getActivity().getResources().getString(R.string.female)};

        // The preselected item is the one whose text equals the shown gender. An empty value or a
        // text that matches nothing stays at index 0, the unset item. The loop starts at 1 because
        // an unset gender is shown as an empty string, not as the unset label.
        int initialValue = 0;
        for (int i = 1; i < genderItems.length; i++) {
            if (genderItems[i].equals(genderView.getText())) {
                initialValue = i;
            }
        }

        new MaterialDialog.Builder(getActivity())
                .title(R.string.gender)
                .positiveText(R.string.done_button_text)
                .negativeText(R.string.cancel_button_text)
                .items(genderItems)
                .itemsCallbackSingleChoice(initialValue, new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                        // The unset choice is shown as an empty string, to match how
                        // initializeViews renders an unset gender.
                        genderView.setText(which == 0? "" : text);

                        int gender = profile.getGender();

                        // The list items are unset, male and female, in that order.
                        switch(which) {
                            case 0:
                                gender = Profile.Gender.UNDEFINED;
                                break;
                            case 1:
                                gender = Profile.Gender.MALE;
                                break;
                            case 2:
                                gender = Profile.Gender.FEMALE;
                                break;
                        }

                        // Only a real change updates the profile and shows the save action.
                        // Returning true lets the dialog accept the choice and close.
                        if (gender != profile.getGender()) {
                            profile.setGender(gender);
                            onProfileChanged();
                        }
                        return true;
                    }
                }).show();
    }

    private void showBirthdateDialog() {
        // Locale short date format, the same one initializeViews uses, so the shown birthdate can
        // be parsed back here.
        final java.text.DateFormat dateFormat = DateFormat.getDateFormat(getActivity());

        Calendar nowCalendar = Calendar.getInstance();
        final Calendar maxCalendar = Calendar.getInstance();
        // the user must be at least 16 years old
        maxCalendar.set(Calendar.YEAR, nowCalendar.get(Calendar.YEAR) - 16);

        Calendar initialDate = Calendar.getInstance();
        Date userDate = null;
        try {
            // If parsing fails, for example on the empty text of an unset birthdate, initialDate
            // stays at now.
            userDate = dateFormat.parse(birthdateView.getText().toString());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if (userDate != null) {
            initialDate.setTime(userDate);
        }
        // Any later start date is clamped to the limit. For example, an unset birthdate starts at
        // now, which is past the limit, so the picker opens on today's date 16 years back.
        if (initialDate.getTimeInMillis() >= maxCalendar.getTimeInMillis()) {
            initialDate.setTimeInMillis(maxCalendar.getTimeInMillis());
        }

        MaterialDialog materialDialog = new MaterialDialog.Builder(getActivity())
                .title(R.string.birthdate_label)
                .customView(R.layout.birthdate_dialog, true)
                .positiveText(R.string.done_button_text)
                .negativeText(R.string.cancel_button_text)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        DatePicker datePicker = (DatePicker) dialog.findViewById(R.id.date_picker);

                        Calendar birthdate = Calendar.getInstance();
                        // Only year, month and day are replaced, so the time of day at the moment
                        // of confirming stays in the value. The comparison below is on these exact
                        // milliseconds.
                        birthdate.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());

                        if (birthdate.getTimeInMillis() != profile.getBirthdate()) {
                            profile.setBirthdate(birthdate.getTimeInMillis());
                            onProfileChanged();

                            Date datum = new Date(birthdate.getTimeInMillis());
                            birthdateView.setText(dateFormat.format(datum));
                        }
                    }
                }).show();

        // The custom view exists only once the dialog is built, so the picker is given its limit
        // and start date after show(). init gets a null change listener because the date is read
        // only when the user confirms.
        DatePicker datePicker = (DatePicker) materialDialog.findViewById(R.id.date_picker);
        datePicker.setMaxDate(maxCalendar.getTimeInMillis());
        datePicker.init(initialDate.get(Calendar.YEAR), initialDate.get(Calendar.MONTH), initialDate.get(Calendar.DAY_OF_MONTH), null);
    }

    private void showLogoutAlertDialog() {
        new MaterialDialog.Builder(getActivity())
                .title("Подтверждение выхода")
                .content("Вы действительно хотите выйти из этой учетной записи?")
                .positiveText("ПОДТВЕРДИТЬ")
                .negativeText("ОТМЕНА")
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        // Only the request is sent here. ProfileRootFragment.onLogoutResponse
                        // clears the signed-in state and switches to the registration screen.
                        RestClient.getInstance().logout();
                    }
                })
                .show();
    }
}
