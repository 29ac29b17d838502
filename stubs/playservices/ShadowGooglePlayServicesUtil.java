/*
 * Plain stand-in for the Google Play services app on the device, for Robolectric, which installs
 * none: a shadow that answers that Play services are available. Applied through
 * robolectric.properties by the tests and the README's start.
 */
package playservices;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GooglePlayServicesUtil.class)
public class ShadowGooglePlayServicesUtil {
    @Implementation
    public static int isGooglePlayServicesAvailable(Context context) {
        // Always SUCCESS, whatever the device has installed.
        return ConnectionResult.SUCCESS;
    }
}
