/*
 * Collects name parts and gender on a registration pager page and writes them into the shared
 * profile singleton. Text watchers on the three name fields and a shared click listener on the two
 * gender boxes recompute the done button's state after each change. Both buttons move the host
 * activity's pager forward by one page, but only done first copies the entered values into the
 * profile.
 */
package ua.com.melvavan.adonis.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import ua.com.melvavan.adonis.R;
import ua.com.melvavan.adonis.data.Profile;

/**
 * Registration form page used to populate the user profile with name and gender
 *
 */
public class NameAndGenderFragment extends Fragment implements OnClickListener {
    private Button doneButton;
    private EditText nameEditView;
    private EditText surnameEditView;
    private EditText patronymicEditView;
    private CheckBox maleCheckBox;
    private CheckBox femaleCheckBox;
    /**
     * Shared singleton that receives the values on done; the fragment keeps no copy of its own.
     */
    private Profile profile = Profile.getInstance();

    @SuppressLint("InflateParams")
    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.name_and_gender_fragment, null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // One watcher serves all three name fields, since each only needs the done button state
        // recomputed.
        TextWatcher watcher = new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {}

            @Override public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {}

            @Override
            public void afterTextChanged(Editable editable) {
                setDoneButtonState();
            }
        };
        OnClickListener checkBoxesListener = new OnClickListener() {
            @Override
            public void onClick(View view) {
                CheckBox clickedCheckBox = (CheckBox) view;
                // The listener is shared by both boxes, so the other box is the one not clicked.
                CheckBox otherCheckBox = clickedCheckBox == femaleCheckBox ? maleCheckBox : femaleCheckBox;

                // Keeps the boxes mutually exclusive: checking one clears the other, and
                // unchecking one leaves the other as it was. E.g. male checked, female clicked on:
                // !true && true is false, so male is cleared.
                otherCheckBox.setChecked(!clickedCheckBox.isChecked() && otherCheckBox.isChecked());
                setDoneButtonState();
            }
        };

        // Skip shares this listener with done; onClick tells them apart by comparing the view
        // against doneButton.
        this.doneButton = (Button) view.findViewById(R.id.registration_done_button);
        doneButton.setOnClickListener(this);
        Button skipButton = (Button) view.findViewById(R.id.registration_skip_button);
        skipButton.setOnClickListener(this);
        this.nameEditView = (EditText) view.findViewById(R.id.registration_name_field);
        nameEditView.addTextChangedListener(watcher);
        this.surnameEditView = (EditText) view.findViewById(R.id.registration_surname_field);
        surnameEditView.addTextChangedListener(watcher);
        this.patronymicEditView = (EditText) view.findViewById(R.id.registration_patronymic_field);
        patronymicEditView.addTextChangedListener(watcher);
        this.maleCheckBox = (CheckBox) view.findViewById(R.id.male_check_box);
        maleCheckBox.setOnClickListener(checkBoxesListener);
        this.femaleCheckBox = (CheckBox) view.findViewById(R.id.female_check_box);
        femaleCheckBox.setOnClickListener(checkBoxesListener);
    }

    @Override
    public void onClick(View view) {
        /* if done is clicked store user data to profile */
        if (view == doneButton) {
            // Parts are joined surname first, then name, then patronymic, skipping empty ones with
            // one space between. E.g. "A", "", "C" builds "A C " before the trailing space is cut
            // to "A C".
            String[] nameArray = { surnameEditView.getText().toString(), nameEditView.getText().toString(),
                    patronymicEditView.getText().toString() };
            StringBuilder nameBuilder = new StringBuilder();

            for (String namePart : nameArray) {
                if (!namePart.equals(""))
                    nameBuilder.append(namePart).append(" ");
            }
            // Trimming only when something was appended avoids setLength(-1); an all-empty form
            // stores an empty name.
            int nameBuilderLength = nameBuilder.length();
            if (nameBuilderLength > 0)
                nameBuilder.setLength(nameBuilderLength - 1);
            
            profile.setName(nameBuilder.toString());

            // Female takes precedence if both boxes are checked; with neither checked the gender
            // is stored as undefined.
            if (femaleCheckBox.isChecked())
                profile.setGender(Profile.Gender.FEMALE);
            else if (maleCheckBox.isChecked())
                profile.setGender(Profile.Gender.MALE);
            else
                profile.setGender(Profile.Gender.UNDEFINED);
        }

        // Done and skip both advance by looking up the pager in the host activity, so the host
        // layout must contain a pager with this id.
        ViewPager pager = (ViewPager) getActivity().findViewById(R.id.pager);
        pager.setCurrentItem(pager.getCurrentItem() + 1);
    }

    /* enable done button only if any data is entered */
    private void setDoneButtonState() {
        // True once any name field has text or either gender box is checked; clearing everything
        // disables done again.
        boolean condition = !TextUtils.isEmpty(nameEditView.getText()) || !TextUtils.isEmpty(surnameEditView.getText()) ||
                !TextUtils.isEmpty(patronymicEditView.getText()) || maleCheckBox.isChecked() || femaleCheckBox.isChecked();

        doneButton.setEnabled(condition);
    }
}
