/*
 * Follows the location button through the permission request, the tracking that starts once the
 * permission is granted, the camera move on a second press, and tracking stopping on pause and
 * starting again on resume. Fixes are fed through Robolectric's LocationManager shadow by the fix
 * helper. The current location marker is read reflectively from the activity.
 */
package com.dorratec.codmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

public class LocationServicerTest extends MapsTestSupport {
    @Test
    public void locationButtonAsksThenTracksThenCentresAndPauseStops() {
        signIn(TOKEN);
        view(R.id.button_location).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Request code 1 is the one passed back to onRequestPermissionsResult below.
        assertEquals(1, request.requestCode);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        // Asking alone does not start tracking: it stays off until the result arrives.
        assertFalse(activity.locServices.enabled);

        // The grant is made on the shadow application before the callback, so that any permission
        // check made from the callback sees it.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity.onRequestPermissionsResult(1, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(activity.locServices.enabled);

        fix(LocationManager.GPS_PROVIDER, 60.1, 5.1, 1_000);
        // The first fix creates the marker at the fix's latitude.
        Marker here = (Marker) field(activity, "currentLocationMarker");
        assertEquals(60.1, here.getPosition().latitude, 0);
        // the platform listener takes the best provider alone; the fused stand-in takes every enabled one
        fix(LocationManager.NETWORK_PROVIDER, 60.2, 5.2, 60_000);
        // A later network fix is expected to move the same marker object rather than replace it.
        assertTrue(here == field(activity, "currentLocationMarker"));
        assertEquals(60.2, here.getPosition().latitude, 0);

        view(R.id.button_location).performClick();
        idle();
        // Once a fix is known, a second press centres the camera on the last one, here 60.2, 5.2.
        assertEquals(60.2, activity.mMap.getCameraPosition().target.latitude, 0);
        assertEquals(5.2, activity.mMap.getCameraPosition().target.longitude, 0);

        controller.pause();
        assertFalse(activity.locServices.enabled);
        fix(LocationManager.GPS_PROVIDER, 60.3, 5.3, 120_000);
        // After pause the marker field is cleared, and a fix arriving while paused does not bring
        // it back.
        assertNull(field(activity, "currentLocationMarker"));

        // back from the background on the same map, tracking starts again
        controller.stop().restart().resume();
        idle();
        assertTrue(activity.locServices.enabled);
    }

    /** A fix some time after the last one, past both sources' 20 s interval. */
    private void fix(String provider, double latitude, double longitude, long time) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(time);
        // The fix is stamped with the current elapsed realtime, so it reads as new rather than
        // stale.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        idle();
    }
}
