/*
 * Checks MapsActivity's screens and controls through the MapsTestSupport helpers: the signed-out
 * start screen, Google sign-in and its memory across starts and lifecycle returns, and the layout
 * after the map is ready. It also checks the type buttons, the bookmark swap, the options panel
 * and what the activity keeps in shared preferences. Several tests call start() a second time to
 * build a new activity and check what it restores from the last one. State is read through view
 * lookups, pixel colours of button backgrounds, and reflective access to the activity's cluster
 * managers and private marker maps.
 */
package com.dorratec.codmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class MapsActivityTest extends MapsTestSupport {
    /**
     * These three arrays run in parallel, indexed by fish type: 0 halibut, 1 cod, 2 danger, 3
     * whale.
     */
    private static final int[] FILTERS = {R.id.button_filter_hailbut, R.id.button_filter_cod,
            R.id.button_filter_danger, R.id.button_filter_whale};
    private static final int[] BRUSHES = {R.id.button_options_hailbut, R.id.button_options_cod,
            R.id.button_options_danger, R.id.button_options_whale};
    private static final int[] TYPE_COLORS = {R.color.hailbut, R.color.cod, R.color.danger, R.color.whale};

    @Test
    public void startShowsTheSignInScreen() {
        start();
        for (int id : new int[]{R.id.image_logo, R.id.text_logo, R.id.button_signin}) {
            assertTrue(view(id).isShown());
        }
        for (int id : new int[]{R.id.button_options, R.id.map_controls_layout, R.id.text_Attempts,
                R.id.options_layout, R.id.button_private_delete, R.id.button_common_map}) {
            assertEquals(View.GONE, view(id).getVisibility());
        }
        // The bookmarks button is expected to be visible even before sign-in.
        assertEquals(View.VISIBLE, view(R.id.button_private_marks).getVisibility());
        // These views only have to exist; their visibility is not pinned here.
        for (int id : new int[]{R.id.button_signout, R.id.button_location, R.id.button_help, R.id.text_markerTip,
                R.id.adView, R.id.map_container, BRUSHES[3], FILTERS[3]}) {
            assertNotNull(view(id));
        }
        assertNull(activity.getActionBar());
        assertNull(activity.mMap);
    }

    @Test
    public void googleSignInOpensTheMapAndIsRememberedAtTheNextStart() {
        signIn(TOKEN);
        assertEquals("Signed in as:" + EMAIL, ShadowToast.getTextOfLatestToast());
        assertNotNull(activity.mMap);

        // A new activity finds the remembered Google account and is expected to open the map again
        // without the button.
        start();
        assertNotNull(activity.mMap);
        assertEquals("Signed in as:" + EMAIL, ShadowToast.getTextOfLatestToast());

        // back from the background: the same map and cloud, no second sign-in
        CloudCollection cloud = activity.cloud;
        ShadowToast.reset();
        // The same activity goes through the background and back. One child in map_container means
        // the map view was not added twice, and no toast means no second sign-in.
        controller.pause().stop().restart().resume();
        idle();
        assertEquals(1, ((ViewGroup) view(R.id.map_container)).getChildCount());
        assertSame(cloud, activity.cloud);
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void cancelledGoogleSignInShowsItsCodeAndStays() {
        start();
        view(R.id.button_signin).performClick();
        // A cancelled result with no data gives no email, so the Google sign-in stub fails with
        // status 12501, which the toast shows.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        idle();
        assertEquals("Google sign-in failed:12501", ShadowToast.getTextOfLatestToast());
        assertNull(activity.mMap);
        assertTrue(view(R.id.button_signin).isShown());
        assertNull(GoogleSignIn.getLastSignedInAccount(activity));
    }

    @Test
    public void mapReadyStylesTheMapAndSwitchesToTheSignedInScreen() {
        ShadowLog.clear();
        signIn(TOKEN);
        // No log lines under the MapsActivity tag are expected while sign-in and map setup run.
        assertTrue(ShadowLog.getLogsForTag("MapsActivity").isEmpty());
        // The AdView stub only records that loadAd was called, which is what isLoading reports.
        assertTrue(((AdView) view(R.id.adView)).isLoading());
        assertTrue(activity.MapEnabled);
        for (int id : new int[]{R.id.button_options, R.id.map_controls_layout, R.id.text_Attempts}) {
            assertTrue(view(id).isShown());
        }
        for (int id : new int[]{R.id.image_logo, R.id.text_logo, R.id.button_signin}) {
            assertEquals(View.GONE, view(id).getVisibility());
        }
        // One cluster manager for each of the four types.
        assertEquals(4, ((Object[]) field(activity, "clusterManagers")).length);
    }

    @Test
    public void brushButtonSelectsTheTypeAndComesBackAtTheNextMapReady() {
        signIn(TOKEN);
        // The danger filter is switched off first. Choosing the danger brush is then expected to
        // switch it back on.
        view(FILTERS[2]).performClick();
        view(R.id.button_options).performClick();
        view(BRUSHES[2]).performClick();
        assertEquals(2, activity.fishBrush);
        for (int type = 0; type < 4; type++) {
            // Only the chosen brush shows its type colour; the other brushes are white.
            assertEquals(type == 2 ? color(TYPE_COLORS[type]) : Color.WHITE, backgroundColor(BRUSHES[type]));
        }
        assertTrue(activity.VisibilityFilter[2]);
        assertEquals(color(R.color.danger), backgroundColor(FILTERS[2]));

        start();
        assertEquals(2, activity.fishBrush);
        assertEquals(color(R.color.danger), backgroundColor(BRUSHES[2]));
        assertEquals(Color.WHITE, backgroundColor(BRUSHES[1]));
    }

    @Test
    public void filterButtonHidesAndShowsItsType() {
        signIn(TOKEN);
        showSea();
        postAsOtherUser("-cod", 60.0, 5.0, 1, System.currentTimeMillis());
        Marker cod = clusters(1).getMarkerCollection().getMarkers().iterator().next();

        view(FILTERS[1]).performClick();
        assertFalse(cod.isVisible());
        // The grey background marks a filter that is switched off.
        assertEquals(0xFFBDBDBD, backgroundColor(FILTERS[1]));

        view(FILTERS[1]).performClick();
        assertTrue(cod.isVisible());
        assertEquals(color(R.color.cod), backgroundColor(FILTERS[1]));
    }

    @Test
    public void publicAndBookmarksButtonsSwapAndHideOnlyCommonMarkers() {
        signIn(TOKEN);
        showSea();
        postAsOtherUser("-cod", 60.0, 5.0, 1, System.currentTimeMillis());
        // This personal bookmark is of type 0, halibut, at 60.1, 5.1.
        activity.personal.Add(new FishData(new FishDBRecord(60.1, 5.1, 0, 1), FishData.OwnershipType.personal,
                activity), activity, activity);
        Marker common = clusters(1).getMarkerCollection().getMarkers().iterator().next();
        Marker bookmark = privateMarkers(0).values().iterator().next();

        view(R.id.button_private_marks).performClick();
        assertFalse(common.isVisible());
        assertTrue(bookmark.isVisible());
        assertTrue(view(R.id.button_common_map).isShown());
        assertEquals(View.GONE, view(R.id.button_private_marks).getVisibility());

        // a long press in bookmarks mode leaves the common markers hidden
        longPress(new LatLng(59.92, 5.0));
        // Two hidden cod markers are expected: the other user's post and the one just made by the
        // long press.
        assertEquals(2, clusters(1).getMarkerCollection().getMarkers().size());
        for (Marker shared : clusters(1).getMarkerCollection().getMarkers()) {
            assertFalse(shared.isVisible());
        }
        assertTrue(bookmark.isVisible());

        view(R.id.button_common_map).performClick();
        for (Marker shared : clusters(1).getMarkerCollection().getMarkers()) {
            assertTrue(shared.isVisible());
        }
        assertTrue(view(R.id.button_private_marks).isShown());
        assertEquals(View.GONE, view(R.id.button_common_map).getVisibility());
    }

    @Test
    public void optionsButtonOpensAndClosesTheOptions() {
        signIn(TOKEN);
        view(R.id.button_options).performClick();
        assertTrue(view(R.id.options_layout).isShown());
        view(R.id.button_options).performClick();
        assertEquals(View.GONE, view(R.id.options_layout).getVisibility());
    }

    @Test
    public void cameraIsSavedWhenIdleAndComesBackAtTheNextMapReady() {
        signIn(TOKEN);
        // Idling lets the camera-idle handling run. That handling stores the position as strings
        // in the default shared preferences.
        activity.mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(61.5, 4.25), 9));
        idle();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        assertEquals("61.5", preferences.getString("default_lat", null));

        // The new activity is expected to restore latitude, longitude and zoom from those
        // preferences.
        start();
        assertEquals(61.5, activity.mMap.getCameraPosition().target.latitude, 0);
        assertEquals(4.25, activity.mMap.getCameraPosition().target.longitude, 0);
        assertEquals(9, activity.mMap.getCameraPosition().zoom, 0);
    }

    @Test
    public void personalSpotsAreStoredAndComeBackAsPrivateMarkers() {
        signIn(TOKEN);
        // The kept spot is type 0, and the removed one is type 3, so each lands in a different
        // private marker map.
        FishData kept = new FishData(new FishDBRecord(60.1, 5.1, 0, 1), FishData.OwnershipType.personal, activity);
        FishData removed = new FishData(new FishDBRecord(60.2, 5.2, 3, 2), FishData.OwnershipType.personal, activity);
        activity.personal.Add(kept, activity, activity);
        activity.personal.Add(removed, activity, activity);
        activity.personal.Remove(removed, activity);
        assertEquals(1, privateMarkers(0).size());
        assertTrue(privateMarkers(3).isEmpty());
        // The preferences hold one entry for each remaining spot, so 1 after adding two and
        // removing one.
        assertEquals(1, activity.getSharedPreferences("personalSpots", 0).getStringSet("spot_array", null).size());

        // A new activity reloads the spot from preferences as a private marker.
        start();
        Marker back = privateMarkers(0).values().iterator().next();
        assertEquals(60.1, back.getPosition().latitude, 0);
        assertEquals(1, activity.personal.Spots.size());

        activity.personal.WipeCache(activity);
        assertTrue(privateMarkers(0).isEmpty());
        // After wiping, the key is expected to hold an empty set rather than be missing.
        assertTrue(activity.getSharedPreferences("personalSpots", 0).getStringSet("spot_array", null).isEmpty());
    }

    @Test
    public void isWaterReadsTheMapViewAndAnswersAsWritten() {
        signIn(TOKEN);
        // This pins what IsWater answers for a plain green background on the map view.
        mapView().setBackgroundColor(Color.GREEN);
        assertTrue(activity.helper.IsWater(activity));
    }
}
