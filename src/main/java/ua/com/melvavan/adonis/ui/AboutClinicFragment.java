/*
 * Clinic info tab with a header image sized to the screen width and three text links.
 * onViewCreated picks one of three image resources by pixel width and registers the fragment as
 * click listener on each line. onClick tells the lines apart by reference and opens the clinic
 * site in a browser, the contacts screen, or the doctor list in ABOUT mode.
 */
package ua.com.melvavan.adonis.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ua.com.melvavan.adonis.R;
import ua.com.melvavan.adonis.data.ClinicObject;

public class AboutClinicFragment extends Fragment implements View.OnClickListener {

    private static final double DEVIATION = 0.25;
    private static final String URL = "http://clinic.example";

    private TextView aboutClinicLine;
    private TextView contactsLine;
    private TextView doctorsLine;

    /**
     * Inflated with a null parent, so the root's XML layout params are not applied; the lint
     * warning for this is suppressed.
     */
    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.about_clinic_fragment, null);
    }

    @Override
    public void onViewCreated(final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final ImageView aboutClinicImage = (ImageView) view.findViewById(R.id.about_clinic_image);
        // Width is in physical pixels, not dp. Example: a 480-pixel screen is not below 400 but is
        // below 600, so it gets the 480px image; 600 or more gets the 720px one.
        final double screenWidth = getResources().getDisplayMetrics().widthPixels;
        if (screenWidth < 400) {
            aboutClinicImage.setImageDrawable(
                    getResources().getDrawable(R.drawable.im_about_clinic_320px));
        } else if (screenWidth < 600) {
            aboutClinicImage.setImageDrawable(
                    getResources().getDrawable(R.drawable.im_about_clinic_480px));
        } else {
            aboutClinicImage.setImageDrawable(
                    getResources().getDrawable(R.drawable.im_about_clinic_720px));
        }
        // Lets the ImageView resize to match the chosen drawable's aspect ratio.
        aboutClinicImage.setAdjustViewBounds(true);

        aboutClinicLine = (TextView) view.findViewById(R.id.about_clinic_line);
        aboutClinicLine.setOnClickListener(this);

        contactsLine = (TextView) view.findViewById(R.id.contacts_line);
        contactsLine.setOnClickListener(this);

        doctorsLine = (TextView) view.findViewById(R.id.doctors_line);
        doctorsLine.setOnClickListener(this);
    }

    @Override
    public void onClick(final View view) {
        // Views are compared by identity against the fields set in onViewCreated.
        if (view == aboutClinicLine) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(URL));
            startActivity(intent);
        } else if (view == contactsLine) {
            startActivity(new Intent(getActivity(), ContactsActivity.class));
        } else if (view == doctorsLine) {
            final Intent intent = new Intent(getActivity(), ClinicObjectsActivity.class);

            // ClinicObjectsActivity reads "type" and "mode" from these extras; in ABOUT mode a
            // tapped doctor opens its details instead of returning a choice.
            final Bundle bundle = new Bundle();
            bundle.putInt("type", ClinicObject.Type.DOCTOR);
            bundle.putInt("mode", ClinicObjectsActivity.Mode.ABOUT);
            intent.putExtras(bundle);

            startActivity(intent);
        }
    }

}
