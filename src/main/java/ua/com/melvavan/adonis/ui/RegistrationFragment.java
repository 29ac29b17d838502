/*
 * Collects a phone number for a chosen region and sends the region code text followed by the
 * number to RestClient.authorize. The region code text sets phoneNumberLength. A length filter
 * uses it to cap input, and the button is enabled only when the number matches it exactly. The
 * region dialog changes the code and the length together, then re-applies the filter. setEditable
 * locks input while a request is sent, and onResume unlocks it again.
 */
package ua.com.melvavan.adonis.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;

import ua.com.melvavan.adonis.R;
import ua.com.melvavan.adonis.app.App;
import ua.com.melvavan.adonis.net.RestClient;

public class RegistrationFragment extends Fragment implements View.OnClickListener {
    /**
     * The number of digits expected after the region code, used by both the length filter and the
     * button check.
     */
    public static final int UKRAINE_PHONE_NUMBER_LENGTH = 9;
    public static final int RUSSIA_PHONE_NUMBER_LENGTH = 10;

    private TextView regionCodeView;
    private EditText phoneNumberView;
    /**
     * Zero until onViewCreated matches the region code text against one of the two region strings,
     * and updated on each dialog selection.
     */
    private int phoneNumberLength;
    private Button registrationButton;

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, which is why the InflateParams lint warning is suppressed.
        return inflater.inflate(R.layout.registration_fragment, null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        registrationButton = (Button) view.findViewById(R.id.registration_button);
        registrationButton.setOnClickListener(this);
        regionCodeView = (TextView) view.findViewById(R.id.region_code_field);
        regionCodeView.setOnClickListener(this);

        // The region code text set in the layout chooses the starting length and filter.
        if (regionCodeView.getText().equals(App.get().getResources().getString(R.string.ukraine_region_code))) {
            phoneNumberLength = UKRAINE_PHONE_NUMBER_LENGTH;
        } else if (regionCodeView.getText().equals(App.get().getResources().getString(R.string.russia_region_code))) {
            phoneNumberLength = RUSSIA_PHONE_NUMBER_LENGTH;
        }

        phoneNumberView = (EditText) view.findViewById(R.id.registration_phone_field);
        // Because the filter blocks typing past the length, the watcher's exact-length check is in
        // effect a completeness check.
        phoneNumberView.setFilters(new InputFilter[] {new InputFilter.LengthFilter(phoneNumberLength)});
        phoneNumberView.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void afterTextChanged(Editable editable) {
                // Enables registration only at exactly phoneNumberLength characters, for example 9
                // digits with the Ukrainian code and 10 with the Russian one.
                if (editable.length() == phoneNumberLength) {
                    registrationButton.setEnabled(true);
                } else {
                    registrationButton.setEnabled(false);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Unlocks input on every resume, undoing any setEditable(false) left over from an earlier
        // request.
        setEditable(true);
    }

    @Override
    public void onClick(View view) {
        if (view == registrationButton) {
            // Input is locked before the request so the number can't be edited or resent while it
            // is pending. The code and digits are joined with nothing between them.
            setEditable(false);
            RestClient.getInstance().authorize(regionCodeView.getText().toString() + phoneNumberView.getText().toString());
        } else if (view == regionCodeView) {
            showRegionDialog();
        }
    }

    /**
     * Does nothing until onViewCreated has bound both views. The button is changed only when the
     * number is complete, so unlocking never enables it for a short number, and locking a short
     * number leaves the button as the watcher last set it.
     */
    public void setEditable(boolean isEditable) {
        if (registrationButton != null && phoneNumberView != null) {
            if (phoneNumberView.getText().length() == phoneNumberLength) {
                registrationButton.setEnabled(isEditable);
            }

            phoneNumberView.setFocusable(isEditable);
            phoneNumberView.setFocusableInTouchMode(isEditable);
            phoneNumberView.requestFocus();
        }
    }

    /**
     * Preselects item 0 when the current code text equals the Ukrainian code and item 1 otherwise.
     * A selection sets both the code text and phoneNumberLength.
     */
    private void showRegionDialog() {
        final String ukraineCode = App.get().getResources().getString(R.string.ukraine_region_code);
        final String russiaCode = App.get().getResources().getString(R.string.russia_region_code);

        new MaterialDialog.Builder(getActivity())
                .title(App.get().getResources().getString(R.string.region_dialog_title))
                .positiveText(App.get().getResources().getString(R.string.done_button_text))
                .negativeText(App.get().getResources().getString(R.string.cancel_button_text))
                .items(new String[] {
                        App.get().getResources().getString(R.string.ukraine_region_dialog_text),
                        App.get().getResources().getString(R.string.russia_region_dialog_text)
                })
                .itemsCallbackSingleChoice(
                        regionCodeView.getText().toString().equals(ukraineCode) ? 0 : 1, new MaterialDialog.ListCallbackSingleChoice() {
                            @Override
                            public boolean onSelection(MaterialDialog materialDialog, View view, int position, CharSequence charSequence) {
                                // Positions follow the items array: 0 is Ukraine and 1 is Russia.
                                // Any other position keeps the current code but still re-applies
                                // the filter.
                                if (position == 0) {
                                    regionCodeView.setText(ukraineCode);
                                    phoneNumberLength = UKRAINE_PHONE_NUMBER_LENGTH;
                                } else if (position == 1) {
                                    regionCodeView.setText(russiaCode);
                                    phoneNumberLength = RUSSIA_PHONE_NUMBER_LENGTH;
                                }

                                phoneNumberView.setFilters(new InputFilter[] {new InputFilter.LengthFilter(phoneNumberLength)});
                                // Re-set the text so the new filter and the text watcher are applied
                                phoneNumberView.setText(phoneNumberView.getText());
                                // Returning true accepts the selection.
                                return true;
                            }
                        })
                .show();
    }
}
