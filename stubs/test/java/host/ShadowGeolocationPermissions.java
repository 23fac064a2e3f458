/*
 * Host stand-in: Robolectric has no WebView provider, so android.webkit.GeolocationPermissions
 * .getInstance() throws there. This shadow gives the instance that a device's WebView would.
 */
package host;

import android.webkit.GeolocationPermissions;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

/**
 * Builds and reuses one instance by reflection; Android gets it from WebView.
 */
@Implements(GeolocationPermissions.class)
public class ShadowGeolocationPermissions {
    private static GeolocationPermissions instance;

    @Implementation
    protected static synchronized GeolocationPermissions getInstance() {
        if (instance == null) {
            instance = ReflectionHelpers.callConstructor(GeolocationPermissions.class);
        }
        return instance;
    }
}
