/*
 * Base class for the MapsActivity tests. Before each test it signs out of Firebase and reseeds the
 * database. start builds a new activity, and signIn takes the sign-in button through the account
 * picker. The remaining helpers post as another user, find views, colours and the map view, send
 * taps and long presses, and reach private activity fields by reflection. A test must call start
 * or signIn before any helper that uses activity. The map-based helpers (showSea, tap, longPress,
 * clusters, privateMarkers) also need the map that signIn brings up.
 */
package com.dorratec.codmap;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.maps.android.clustering.ClusterManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/** Starts MapsActivity as Android does and plays the user, the account picker and a second user. */
@RunWith(RobolectricTestRunner.class)
public abstract class MapsTestSupport {
    static final String EMAIL = "fisher@example.com";
    /**
     * The token placed in the picker's answer by signIn.
     */
    static final String TOKEN = "fisher-token";
    /**
     * The id of the second user, used as their key under locations/users.
     */
    static final String OTHER_USER = "otheruser";
    static final LatLng SEA = new LatLng(60.0, 5.0);

    /**
     * Both are replaced on every start(), so references taken earlier in a test point to the
     * previous activity.
     */
    ActivityController<MapsActivity> controller;
    MapsActivity activity;

    @Before
    public void resetCloud() {
        // Signing out first keeps a session from one test out of the next.
        FirebaseAuth.getInstance().signOut();
        Map<String, Object> seed = new HashMap<>();
        // A null value deletes the whole locations tree, meaning every post and day node, while
        // the info values are reset to minversion 8 and maxattempts 5.
        seed.put("locations", null);
        seed.put("info/minversion", 8L);
        seed.put("info/maxattempts", 5L);
        FirebaseDatabase.getInstance().getReference("").updateChildren(seed, null);
        idle();
    }

    @After
    public void detachCloud() {
        // The cloud exists only if the test got as far as creating it, so Deinit is skipped
        // otherwise.
        if (activity != null && activity.cloud != null) {
            activity.cloud.Deinit();
        }
    }

    MapsActivity start() {
        // setup() takes the activity through create, start, resume and becoming visible.
        controller = Robolectric.buildActivity(MapsActivity.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    /** Signs in through the sign-in button and the account picker; a null token gives none. */
    MapsActivity signIn(String idToken) {
        start();
        activity.findViewById(R.id.button_signin).performClick();
        // The sign-in click is expected to launch the picker for a result. That request is
        // answered with RESULT_OK and an intent carrying the email and the token, which the
        // GoogleSignIn stub reads.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent account = new Intent().putExtra(GoogleSignIn.EXTRA_EMAIL, EMAIL)
                .putExtra(GoogleSignIn.EXTRA_ID_TOKEN, idToken);
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, account);
        idle();
        return activity;
    }

    static void idle() {
        // Runs everything queued on the main looper now, without moving the clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static DatabaseReference locations() {
        return FirebaseDatabase.getInstance().getReference("locations");
    }

    /** Posts a record as another user does: into news and under that user's day node. */
    static void postAsOtherUser(String key, double lat, double lng, long fsh, long tme) {
        Map<String, Object> update = new HashMap<>();
        update.put("news/" + key, new FishDBRecord(lat, lng, fsh, tme));
        // Listing the key under the other user's day node for the current interval mirrors what a
        // real post writes.
        update.put("users/" + OTHER_USER + "/" + new CClock().GetTimestampInterval() + "/" + key, key);
        locations().updateChildren(update, null);
        idle();
    }

    View view(int id) {
        return activity.findViewById(id);
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** The colour of a button's background image. */
    int backgroundColor(int id) {
        // Reads pixel (0, 0), so this needs a BitmapDrawable background of one colour.
        return ((BitmapDrawable) view(id).getBackground()).getBitmap().getPixel(0, 0);
    }

    int color(int id) {
        return activity.getResources().getColor(id, null);
    }

    View mapView() {
        // The map view is the first child that the activity puts into map_container.
        return ((ViewGroup) view(R.id.map_container)).getChildAt(0);
    }

    void showSea() {
        activity.mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(SEA, 10));
        idle();
    }

    /** A tap a little above the place, where a marker's icon stands. */
    void tap(LatLng place) {
        touch(place, 5, 0);
    }

    void longPress(LatLng place) {
        // Holding longer than the long-press timeout plus the tap timeout, with 100 ms to spare,
        // makes the map read a long press rather than a tap.
        touch(place, 0, ViewConfiguration.getLongPressTimeout() + ViewConfiguration.getTapTimeout() + 100);
    }

    private void touch(LatLng place, int above, long holdMillis) {
        // The place is turned into a screen point by the map's projection. The helper sends down,
        // advances the clock by the hold time, then sends up at the same point, raised by the
        // given number of pixels.
        Point point = activity.mMap.getProjection().toScreenLocation(place);
        long down = SystemClock.uptimeMillis();
        mapView().dispatchTouchEvent(
                MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, point.x, point.y - above, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMillis));
        mapView().dispatchTouchEvent(
                MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, point.x, point.y - above, 0));
        idle();
    }

    @SuppressWarnings("unchecked")
    ClusterManager<FishData> clusters(int type) {
        return ((ClusterManager<FishData>[]) field(activity, "clusterManagers"))[type];
    }

    @SuppressWarnings("unchecked")
    Map<FishData, Marker> privateMarkers(int type) {
        return ((Map<FishData, Marker>[]) field(activity, "personalMarkers"))[type];
    }

    /**
     * getDeclaredField only looks at the object's own class, not its superclasses. Any reflection
     * failure becomes an AssertionError, so the test fails at that point.
     */
    static Object field(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
