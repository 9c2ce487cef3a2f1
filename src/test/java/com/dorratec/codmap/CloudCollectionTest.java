/*
 * Tests the cloud side of MapsActivity against the Firebase database. Each test signs in, usually
 * moves the map over the sea, then writes to or reads from the locations tree and checks markers,
 * toasts and the daily attempts text. The base class reseeds the database before every test, so
 * maxattempts starts at 5 and minversion at 8 unless a test overwrites them before signing in.
 * Other users' posts go in through postAsOtherUser, and the user's own posts come from long
 * presses. Reads go through snapshot, which idles the main looper so that the single-value
 * listener has fired before it returns.
 */
package com.dorratec.codmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class CloudCollectionTest extends MapsTestSupport {
    /**
     * One hour in milliseconds, 3,600,000. It puts the fresh post one hour after the full cutoff.
     */
    private static final long HOUR = 60 * 60 * 1000;
    /**
     * Lies just off SEA, which showSea centres at zoom 10, so this point is on screen for taps and
     * long presses.
     */
    private static final LatLng WATER_SPOT = new LatLng(60.01, 5.01);

    @Test
    public void cloudConnectSetsTheDailyLimitAndShowsWhatIsLeft() {
        // The limit is written before signing in, so the connect step reads 3. With no attempts
        // used yet, the text shows all 3.
        root().updateChildren(Collections.singletonMap("info/maxattempts", 3L), null);
        signIn(TOKEN);
        assertTrue(activity.cloud.authenticated);
        assertEquals("3 spots left today", text(R.id.text_Attempts));

        // Writing attempts into today's day node reaches the counter's listener after idle, so the
        // text shows 3 - 1 = 2.
        myDay().updateChildren(Collections.singletonMap("attempts", 1L), null);
        idle();
        assertEquals("2 spots left today", text(R.id.text_Attempts));
    }

    @Test
    public void cloudConnectRestartsSignedOutWhenAnUpdateIsRequired() {
        // The seeded 8 lets sign-in through, while 9 is expected to toast the update error and
        // restart signed out.
        root().updateChildren(Collections.singletonMap("info/minversion", 9L), null);
        signIn(TOKEN);
        assertEquals(activity.getString(R.string.error_update_required), ShadowToast.getTextOfLatestToast());
        assertRestartedSignedOut();
    }

    @Test
    public void cloudConnectRestartsWithoutATokenOrWhenRefused() {
        // A null token puts no ID token in the picker's answer, so the Google-token error is
        // expected before Firebase is tried.
        signIn(null);
        assertEquals(activity.getString(R.string.error_google_token), ShadowToast.getTextOfLatestToast());
        assertRestartedSignedOut();

        // An empty string is still passed on as a token, and this case is expected to fail at
        // Firebase authentication instead.
        signIn("");
        assertEquals(activity.getString(R.string.error_firebase_authentication), ShadowToast.getTextOfLatestToast());
        assertRestartedSignedOut();
    }

    @Test
    public void cloudSessionAlreadyThereNeedsNoToken() {
        // A Firebase session made beforehand is expected to be reused, so the missing Google token
        // does not matter and the seeded limit of 5 shows.
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential(TOKEN, null));
        signIn(null);
        assertFalse(activity.isFinishing());
        assertTrue(activity.cloud.authenticated);
        assertEquals("5 spots left today", text(R.id.text_Attempts));
    }

    @Test
    public void sharedSpotsShowAsMarkersOfTheirTypeClusteredWhenClose() {
        signIn(TOKEN);
        showSea();
        long time = System.currentTimeMillis();
        // The posts -a and -b are 0.001° apart, so at zoom 10 they are expected to merge into one
        // halibut cluster marker.
        postAsOtherUser("-a", 60.0, 5.0, 0, time);
        postAsOtherUser("-b", 60.001, 5.001, 0, time + 1);
        postAsOtherUser("-c", 60.5125, 5.2625, 1, time + 2);
        // FishDBRecord takes lat, lng, fsh (the type) and tme. This bookmark is type 2, at the
        // same place as the shared -d posted next.
        activity.personal.Add(new FishData(new FishDBRecord(60.3, 5.3, 2, 0), FishData.OwnershipType.personal,
                activity), activity, activity);
        postAsOtherUser("-d", 60.3, 5.3, 2, time + 3);

        // Both halibut posts appear only as a cluster marker, so the collection of single markers
        // stays empty.
        assertTrue(clusters(0).getMarkerCollection().getMarkers().isEmpty());
        Marker halibuts = clusters(0).getClusterMarkerCollection().getMarkers().iterator().next();
        android.graphics.Bitmap b = halibuts.getIcon().getBitmap(activity.getResources());
        assertEquals(color(R.color.hailbut), iconCenter(halibuts.getIcon()));

        Marker cod = clusters(1).getMarkerCollection().getMarkers().iterator().next();
        assertEquals("Cod", cod.getTitle());
        // Worked example: 60.5125° gives 0.5125 × 60 = 30.75', which is 30'45.0''. Likewise
        // 5.2625° gives 15.75', which is 15'45.0''. The time text comes from the activity's own
        // clock.
        assertEquals("Lat: 60°30'45.0''  Long: 5°15'45.0'' " + activity.cClock.TimeStampToString(time + 2),
                cod.getSnippet());
        assertEquals(color(R.color.cod), iconCenter(cod.getIcon()));

        // The shared -d, at the place of a bookmark of the same type, is expected to add no common
        // marker, while the bookmark stays the one private marker.
        assertTrue(clusters(2).getMarkerCollection().getMarkers().isEmpty());
        assertEquals(1, privateMarkers(2).size());

        // Removing a news entry from the database is expected to take its marker off the map after
        // idle.
        locations().child("news/-c").removeValue();
        idle();
        assertTrue(clusters(1).getMarkerCollection().getMarkers().isEmpty());
    }

    @Test
    public void longPressOnWaterPostsASpotAndUsesAnAttempt() {
        signIn(TOKEN);
        showSea();
        long before = System.currentTimeMillis();
        longPress(WATER_SPOT);

        Map<String, Object> news = read(locations().child("news"));
        assertEquals(1, news.size());
        String key = news.keySet().iterator().next();
        // The post's key is generated, so it is read from the news listing before the record is
        // fetched.
        FishDBRecord record = snapshot(locations().child("news/" + key)).getValue(FishDBRecord.class);
        assertEquals(60.01, record.lat, 0.001);
        assertEquals(5.01, record.lng, 0.001);
        // No brush was chosen in this test, so the post is expected to be of type 1, cod.
        assertEquals(1, record.fsh);
        assertTrue(record.tme >= before && record.tme <= System.currentTimeMillis());

        Map<String, Object> day = read(myDay());
        // Today's day node holds its interval, the post's key mapped to itself, and the used
        // count. The text drops to 5 - 1 = 4.
        assertEquals(new CClock().GetTimestampInterval(), day.get("interval"));
        assertEquals(key, day.get(key));
        assertEquals(1L, day.get("attempts"));
        assertEquals("4 spots left today", text(R.id.text_Attempts));
        assertEquals(1, clusters(1).getMarkerCollection().getMarkers().size());
    }

    @Test
    public void longPressPostsNothingOnLandOrWithNoAttemptsLeft() {
        signIn(TOKEN);
        showSea();
        // With this greenish background under the press point, the spot is expected to be rejected
        // as not water.
        mapView().setBackgroundColor(Color.rgb(120, 200, 120));
        longPress(WATER_SPOT);
        assertEquals(activity.getString(R.string.error_invalid_location), ShadowToast.getTextOfLatestToast());

        // This blue background counts as water again. Attempts are then raised to the limit of 5,
        // so 5 - 5 = 0 remain.
        mapView().setBackgroundColor(Color.rgb(170, 211, 223));
        myDay().updateChildren(Collections.singletonMap("attempts", 5L), null);
        idle();
        assertEquals("0 spots left today", text(R.id.text_Attempts));
        longPress(WATER_SPOT);
        assertEquals(activity.getString(R.string.message_out_of_attempts), ShadowToast.getTextOfLatestToast());
        // Neither press posted anything, so the news node does not exist and reads as null.
        assertNull(read(locations().child("news")));
    }

    @Test
    public void postingPurgesExpiredNewsAndDayNodes() {
        signIn(TOKEN);
        showSea();
        CClock clock = new CClock();
        // The post -expired is stamped exactly at the full cutoff and is expected to be purged, so
        // the cutoff itself counts as expired. The post -fresh, one hour later, survives.
        postAsOtherUser("-expired", 61, 6, 1, clock.GetFullCutoff());
        postAsOtherUser("-fresh", 61, 6.5, 1, clock.GetFullCutoff() + HOUR);
        String me = FirebaseAuth.getInstance().getUid();
        long cutoff = clock.GetIntervalCutoff();
        // Two of the user's own day nodes are keyed one below and exactly at the interval cutoff.
        // Only the older one is expected to be purged.
        Map<String, Object> days = new HashMap<>();
        days.put(me + "/" + (cutoff - 1) + "/interval", cutoff - 1);
        days.put(me + "/" + cutoff + "/interval", cutoff);
        locations().child("users").updateChildren(days, null);
        idle();

        longPress(WATER_SPOT);
        Map<String, Object> news = read(locations().child("news"));
        assertFalse(news.containsKey("-expired"));
        assertTrue(news.containsKey("-fresh"));
        // The 2 entries are -fresh and the post just made by the long press.
        assertEquals(2, news.size());
        Map<String, Object> myDays = read(locations().child("users/" + me));
        assertFalse(myDays.containsKey(Long.toString(cutoff - 1)));
        assertTrue(myDays.containsKey(Long.toString(cutoff)));
        // The two cod markers belong to -fresh and the own post. The purged -expired takes its
        // marker with it.
        assertEquals(2, clusters(1).getMarkerCollection().getMarkers().size());
    }

    @Test
    public void ownSpotShowsTheDeleteButtonAndDeleteRemovesIt() {
        signIn(TOKEN);
        showSea();
        longPress(WATER_SPOT);
        Marker mine = clusters(1).getMarkerCollection().getMarkers().iterator().next();

        tap(mine.getPosition());
        assertTrue(view(R.id.button_private_delete).isShown());
        // Tapping open water away from the marker is expected to hide the delete button again.
        tap(new LatLng(59.9, 4.9));
        assertEquals(View.GONE, view(R.id.button_private_delete).getVisibility());
        tap(mine.getPosition());
        // Opening the options hides the delete button too. The second click closes the options
        // again before the next tap.
        view(R.id.button_options).performClick();
        assertEquals(View.GONE, view(R.id.button_private_delete).getVisibility());
        view(R.id.button_options).performClick();

        tap(mine.getPosition());
        // Deleting the only post leaves no news node, so the read gives null.
        view(R.id.button_private_delete).performClick();
        idle();
        assertNull(read(locations().child("news")));
        assertTrue(clusters(1).getMarkerCollection().getMarkers().isEmpty());
    }

    @Test
    public void othersSpotShowsNoDeleteButtonEvenAtTheSameTimeAndPlace() {
        signIn(TOKEN);
        showSea();
        longPress(WATER_SPOT);
        String mine = read(locations().child("news")).keySet().iterator().next();
        FishDBRecord record = snapshot(locations().child("news/" + mine)).getValue(FishDBRecord.class);
        // This post shares lat, lng and tme with the own post but has type 3. The delete button is
        // still expected to stay hidden, so matching place and time alone must not mark a spot as
        // own.
        postAsOtherUser("-theirs", record.lat, record.lng, 3, record.tme);

        Marker theirs = clusters(3).getMarkerCollection().getMarkers().iterator().next();
        tap(theirs.getPosition());
        assertEquals(View.GONE, view(R.id.button_private_delete).getVisibility());
    }

    @Test
    public void signOutLeavesTheCloudAndGoogleAndRestartsOnTheSignInScreen() {
        signIn(TOKEN);
        showSea();
        // Both are taken before signing out: afterwards the user id is gone and the restarted
        // activity has a new cloud.
        CloudCollection cloud = activity.cloud;
        DatabaseReference myDay = myDay();
        view(R.id.button_options).performClick();
        view(R.id.button_signout).performClick();
        idle();
        assertRestartedSignedOut();

        // the day counter's listener and the daily update are gone too
        myDay.updateChildren(Collections.singletonMap("attempts", 3L), null);
        idle();
        // The old cloud's counter is expected to stay at 0 after a write that would make it 3.
        assertEquals(0, cloud.AttemptsToday);
        // Advancing the clock a whole day lets any pending daily timer fire; the date listener is
        // expected to stay null.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofDays(1));
        assertNull(cloud.dateListener);

        postAsOtherUser("-later", 60.0, 5.0, 1, System.currentTimeMillis());
        assertTrue(clusters(1).getMarkerCollection().getMarkers().isEmpty());
        // The fresh activity is expected to find no remembered Google account, so it shows the
        // sign-in screen and builds no map.
        start();
        assertTrue(view(R.id.button_signin).isShown());
        assertNull(activity.mMap);
    }

    /**
     * The test only passes when four things hold: the activity finishes, it starts MapsActivity
     * again, and both the Firebase and the Google accounts are signed out.
     */
    private void assertRestartedSignedOut() {
        idle();
        assertTrue(activity.isFinishing());
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertNotNull(restart);
        assertEquals(MapsActivity.class.getName(), restart.getComponent().getClassName());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(GoogleSignIn.getLastSignedInAccount(activity));
    }

    /**
     * This is the node that info/maxattempts and info/minversion hang under.
     */
    private static DatabaseReference root() {
        return FirebaseDatabase.getInstance().getReference("");
    }

    /**
     * Today's day node for the signed-in user. It must be called while signed in, because the path
     * is built from the current Firebase user id.
     */
    private static DatabaseReference myDay() {
        return locations().child("users/" + FirebaseAuth.getInstance().getUid() + "/"
                + new CClock().GetTimestampInterval());
    }

    /**
     * The centre pixel of a marker icon is where these tests expect the type colour.
     */
    private int iconCenter(BitmapDescriptor icon) {
        Bitmap bitmap = icon.getBitmap(activity.getResources());
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    /**
     * The array lets the anonymous listener hand its result out. The method returns null if the
     * read is cancelled or nothing arrives during idle.
     */
    private static DataSnapshot snapshot(Query query) {
        DataSnapshot[] read = new DataSnapshot[1];
        query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                read[0] = snapshot;
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        idle();
        return read[0];
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> read(Query query) {
        // The unchecked cast assumes a node with children, and it gives null when the node does
        // not exist.
        return (Map<String, Object>) snapshot(query).getValue();
    }
}
