/*
 * Makes the Play services availability check return SUCCESS for any context, so tests that list
 * this class among their Robolectric shadows get past that check.
 */
package followerchief.app;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stands for a device with Google Play services: the availability check answers SUCCESS. */
@Implements(GoogleApiAvailability.class)
public class ShadowPlayServices {

    @Implementation
    protected int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
