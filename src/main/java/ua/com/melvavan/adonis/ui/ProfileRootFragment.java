/*
 * Hosts either the profile screen or the registration screen as a single child fragment, chosen by
 * whether the shared Profile is signed in. It registers itself with the RestClient singleton for
 * authorization, logout, profile download and profile upload results, and switches the child,
 * saves the profile or updates the activity in reaction to each. Both child fragments are created
 * once per instance and reused, so swapping back and forth shows the same objects again.
 */
package ua.com.melvavan.adonis.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.HitBuilders;

import java.util.Calendar;

import ua.com.melvavan.adonis.R;
import ua.com.melvavan.adonis.app.App;
import ua.com.melvavan.adonis.app.AppPreferences;
import ua.com.melvavan.adonis.data.Profile;
import ua.com.melvavan.adonis.net.RestClient;

public class ProfileRootFragment
        extends Fragment
        implements RestClient.ProfileUpdatingListener,
        RestClient.ProfileUploadingListener,
        RestClient.AuthorizationListener,
        RestClient.LogoutListener {

    public static final int PROFILE_FRAGMENT_POSITION = 0;
    public static final int REGISTRATION_FRAGMENT_POSITION = 1;

    /**
     * Indexed by the position constants above. getChildren hands this same array out, so outside
     * code can reach the same fragment instances.
     */
    private final Fragment[] children = new Fragment[]{
            new ProfileFragment(),
            new RegistrationFragment()
    };

    private Profile profile = Profile.getInstance();

    private AppPreferences preferences = AppPreferences.getInstance();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.profile_root_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (profile.isSignedIn()) {
            setChildFragment(children[PROFILE_FRAGMENT_POSITION]);
        } else {
            setChildFragment(children[REGISTRATION_FRAGMENT_POSITION]);
        }

        // These listeners are registered after the first child is chosen, so results can only
        // switch from an already set child.
        RestClient.getInstance().addAuthorizationListener(this);
        RestClient.getInstance().addLogoutListener(this);
        RestClient.getInstance().addProfileUpdatingListener(this);
        RestClient.getInstance().addProfileUploadingListener(this);
    }

    @Override
    public void onAuthorizationResponse(boolean isSuccessful, int... args) {
        if (isSuccessful) {
            // Persists the profile, then records in preferences that verification is pending, with
            // its start and end times, before opening RegistrationActivity.
            profile.save();

            long verificationStart = Calendar.getInstance().getTimeInMillis();
            // The verification window is five minutes from the moment authorization succeeds.
            long verificationFinish = verificationStart + AppPreferences.VERIFICATION_MAX_TIME;

            preferences.put(AppPreferences.WAITING_FOR_VERIFICATION_KEY, true);
            preferences.put(AppPreferences.VERIFICATION_START_TIME_KEY, verificationStart);
            preferences.put(AppPreferences.VERIFICATION_STOP_TIME_KEY, verificationFinish);

            MainActivity.getInstance().startActivity(new Intent(App.get(), RegistrationActivity.class));
        } else {
            // On failure the registration form is made editable again.
            if (children[REGISTRATION_FRAGMENT_POSITION] != null) {
                ((RegistrationFragment) children[REGISTRATION_FRAGMENT_POSITION]).setEditable(true);
            }
        }
    }

    @Override
    public void onLogoutResponse(boolean isSuccessful, int... arg) {
        if (isSuccessful) {
            // Google Analytics + Flurry Analytics
            FlurryAgent.logEvent(AppPreferences.STAT_LOGOUT_KEY);
            App.getTracker().send(new HitBuilders.EventBuilder()
                    .setCategory(AppPreferences.STAT_USER_ACTIONS_CATEGORY_KEY)
                    .setAction(AppPreferences.STAT_LOGOUT_KEY)
                    .build());

            // The local state is cleared and saved only after the server confirms the logout.
            profile.setSignedIn(false);
            profile.save();

            setChildFragment(children[REGISTRATION_FRAGMENT_POSITION]);
        }
    }

    @Override
    public void onProfileUpdatingResponse(boolean isSuccessful, int... errors) {
        View view = getView();
        // Searched within this fragment's view tree, which holds the child fragment's layout. It
        // is null if the view is already gone.
        SwipeRefreshLayout refreshLayout = view != null ? (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout) : null;

        if (isSuccessful) {
            // The profile screen is switched to first, and its views are refreshed only if it
            // already has a view. Otherwise its own onResume will call initializeViews.
            setChildFragment(children[PROFILE_FRAGMENT_POSITION]);

            ProfileFragment profileFragment = (ProfileFragment) children[PROFILE_FRAGMENT_POSITION];
            if (profileFragment.getView() != null) {
                profileFragment.initializeViews();
            }

        } else if (errors[0] == RestClient.ErrorsCodes.UNAUTHORIZED_REQUEST) {
            profile.setSignedIn(false);
            profile.save();

            setChildFragment(children[REGISTRATION_FRAGMENT_POSITION]);
        }

        // Stops the spinner for every outcome, including failures other than unauthorized.
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onProfileUploadingResponse(boolean isSuccessful, int... args) {
        // Editing is re-enabled for every result.
        if (children[PROFILE_FRAGMENT_POSITION] != null) {
            ((ProfileFragment) children[PROFILE_FRAGMENT_POSITION]).setEditable(true);
        }

        if (isSuccessful) {
            // Google Analytics + Flurry Analytics
            FlurryAgent.logEvent(AppPreferences.STAT_PROFILE_CHANGED_KEY);
            App.getTracker().send(new HitBuilders.EventBuilder()
                    .setCategory(AppPreferences.STAT_USER_ACTIONS_CATEGORY_KEY)
                    .setAction(AppPreferences.STAT_PROFILE_CHANGED_KEY)
                    .build());

            // On success the save action is hidden; on failure it stays shown, so the unsaved
            // change can still be saved.
            if (getActivity() != null) {
                ((MainActivity) getActivity()).setActionSaveVisible(false);
            }
        } else {
            if (getActivity() != null) {
                ((MainActivity) getActivity()).setActionSaveVisible(true);
            }
        }
    }

    public Fragment[] getChildren() {
        return children;
    }

    private void setChildFragment(Fragment fragment) {
        FragmentManager childFragmentManager = getChildFragmentManager();
        FragmentTransaction fragmentTransaction = childFragmentManager.beginTransaction();

        // A null list means no child has been added yet, so the fragment is added rather than
        // replaced.
        if (childFragmentManager.getFragments() == null) {
            fragmentTransaction.add(R.id.profile_fragment_container, fragment);
            if (isAdded()) {
                fragmentTransaction.commitAllowingStateLoss();
            }
        } else {
            // Replacing happens only when the fragment differs from the one shown. For example,
            // after a logout the ProfileFragment is at index 0, so it is replaced by the
            // RegistrationFragment; a repeated call for the same fragment does nothing.
            if (childFragmentManager.getFragments().get(0) != fragment) {
                fragmentTransaction.replace(R.id.profile_fragment_container, fragment);
                // The transaction is committed only while this fragment is attached, and
                // commitAllowingStateLoss lets it go through even after the state has been saved.
                // Otherwise the transaction is dropped.
                if (isAdded()) {
                    fragmentTransaction.commitAllowingStateLoss();
                }
            }
        }
    }
}
