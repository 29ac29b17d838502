/*
 * Takes a four-character verification code and sends it to RestClient.verify, locking the field
 * while the request is pending. The button is enabled only at exactly four characters.
 * RegistrationActivity calls setEditable(true) to unlock the field after a not-found response.
 */
package ua.com.melvavan.adonis.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import ua.com.melvavan.adonis.R;
import ua.com.melvavan.adonis.net.RestClient;

public class VerificationFragment extends Fragment implements View.OnClickListener {
    private EditText codeView;
    private Button verificationButton;

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.verification_fragment, null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        verificationButton = (Button) view.findViewById(R.id.verification_button);
        verificationButton.setOnClickListener(this);

        codeView = (EditText) view.findViewById(R.id.verification_code_field);
        codeView.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void afterTextChanged(Editable editable) {
                // There is no length filter here, so a fifth character disables the button again
                // and only exactly four enables it.
                if (editable.length() == 4) {
                    verificationButton.setEnabled(true);
                } else {
                    verificationButton.setEnabled(false);
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        // Only the button has this listener, so each click locks input and sends the current code.
        setEditable(false);
        RestClient.getInstance().verify(codeView.getText().toString());
    }

    /**
     * Does nothing before the views are bound. Unlike the phone fragment's version, it sets the
     * button to isEditable without checking the code length.
     */
    public void setEditable(boolean isEditable) {
        if (verificationButton != null && codeView != null) {
            verificationButton.setEnabled(isEditable);

            codeView.setFocusable(isEditable);
            codeView.setFocusableInTouchMode(isEditable);
            codeView.requestFocus();
        }
    }
}
