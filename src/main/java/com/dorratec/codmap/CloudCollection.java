/*
 * Keeps the app's shared map points in step with Firebase Realtime Database under "locations" and
 * enforces a daily posting limit per user. The constructor signs in, either by reusing the current
 * user or with a Google ID token, and only a successful sign-in runs firebaseInit. firebaseInit
 * attaches the listeners: children of locations/news become markers, removed children delete them,
 * and two "info" values can force an update or change the limit. A handler re-keys the attempts
 * listener at each day boundary. AddData posts through one multi-path update, and Deinit detaches
 * every listener.
 */
package com.dorratec.codmap;

import android.os.Handler;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class CloudCollection {
    /**
     * Shared by all instances, so persistence is enabled only on first construction; Firebase
     * requires setPersistenceEnabled before any other use of the instance.
     */
    static FirebaseDatabase db;

    DatabaseReference newRef;
    DatabaseReference userTodayRef;
    DatabaseReference userRef;
    DatabaseReference locationRef;

    ChildEventListener locationListener;
    ValueEventListener dateListener;

    /**
     * Parallel to listenerReferences: entry i of one belongs to entry i of the other, and Deinit
     * relies on that pairing to detach each listener from its own reference.
     */
    ArrayList<ValueEventListener> listeners;
    ArrayList<DatabaseReference> listenerReferences;


    public ArrayList<FishData> Spots = new ArrayList<>();

    /**
     * Replaced at runtime by info/maxattempts once firebaseInit has run.
     */
    public long ATTEMPTS_MAX = 5; // default, do not spam with records
    /**
     * Set only by updateAttempts from the database counter; AddData compares it against
     * ATTEMPTS_MAX without re-reading the server.
     */
    public long AttemptsToday;

    MapsActivity map;

    static FirebaseAuth mAuth;

    /**
     * Gates AddData; set in onVerificationResult.
     */
    boolean authenticated;

    Handler intervalUpdateHandler = new Handler();
    /**
     * Reschedules itself for the next multiple of 24 h since the epoch, then re-keys the counter.
     * Example: 79,200,000 ms into the current day gives a delay of 86,400,000 − 79,200,000 =
     * 7,200,000 ms (2 h).
     */
    private Runnable intervalUpdate = new Runnable() {
        @Override
        public void run() {
            intervalUpdateHandler.postDelayed(intervalUpdate, map.cClock.GetTimeUntilInterval());
            ChangeInterval(map.cClock.GetTimestampInterval());
        }
    };

    public CloudCollection(String token, MapsActivity _map, ArrayList<FishData> initialSpots) {
        map = _map;

        if(db == null) {
            db = FirebaseDatabase.getInstance();
            db.setPersistenceEnabled(true);
        }

        // Created before the sign-in check because onVerificationResult(true) can run firebaseInit
        // synchronously, and addValueListener appends to these lists.
        listenerReferences = new ArrayList<>();
        listeners = new ArrayList<>();
        if(mAuth== null)
            mAuth = FirebaseAuth.getInstance();

        // A persisted session skips the token, so a null token is harmless here.
        if (mAuth.getCurrentUser() != null) {
            onVerificationResult(true);
        } else {
            // verify and init
            firebaseAuthWithGoogle(token);
        }
    }

    void firebaseInit(){
        newRef = db.getReference("locations/news");
        // Needs a signed-in user because the path embeds the uid.
        userRef = db.getReference("locations/users/" + mAuth.getUid());
        locationRef = db.getReference("locations");

        DatabaseReference infoMinVersion = db.getReference("info/minversion");

        // The first run happens right away, which attaches the counter listener for the current
        // day.
        intervalUpdateHandler.post(intervalUpdate);

        // Compares the server's minimum version with the app's; if it is higher, the user is told
        // and the activity restarts.
        addValueListener(infoMinVersion, new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                long minVersion = dataSnapshot.getValue(Long.class);
                if(minVersion > map.APP_VERSION) {
                    map.PopUpMessage(R.string.error_update_required);
                    map.RestartActivity(true);
                }
            }
            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        });

        // Re-renders the remaining count only when the limit actually changes.
        addValueListener(db.getReference("info/maxattempts"),
            new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    try {
                        long val = snapshot.getValue(Long.class);
                        if (val != ATTEMPTS_MAX) {
                            ATTEMPTS_MAX = val;
                            // update counter on UI
                            updateAttempts(AttemptsToday);
                        }
                    }catch(Exception e){
                        Log.e(getClass().getSimpleName(), "onAttemptsCheck", e);
                        throw e;
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            });


        // Firebase calls onChildAdded once for every existing child and then for each new one, so
        // this also loads the initial markers; a point already in the personal set is not added
        // again as common.
        locationListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String previousChildName) {
                FishDBRecord dbRecord = dataSnapshot.getValue(FishDBRecord.class);
                if(dbRecord != null){
                    FishData fPosition = new FishData(dbRecord, FishData.OwnershipType.common, map);
                    if(!map.personal.Contains(fPosition)){
                        Spots.add(fPosition);
                        map.createMarkerAt(fPosition);
                    }
                }
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String previousChildName) {

            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {

                // Removal matches the marker by its coordinates only, via
                // RemoveClusterItemByRecord.
                FishDBRecord dbRecord = dataSnapshot.getValue(FishDBRecord.class);
                if(dbRecord != null){
                    RemoveClusterItemByRecord(dbRecord);
                }else{
                    map.PopUpMessage("unknown gps marker");
                }
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String previousChildName) {

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                map.PopUpMessage("cancelled:" + databaseError.getMessage());
            }
        };
        newRef.addChildEventListener(locationListener);
    }

    void addValueListener(DatabaseReference reference, ValueEventListener valueListener){
        reference.addValueEventListener(valueListener);
        listeners.add(valueListener);
        listenerReferences.add(reference);
    }


    // user attempts count for a current interval
    public void ChangeInterval(long newInterval){
        // The old listener is bound to the previous day's reference, so it must be detached before
        // userTodayRef is replaced; otherwise the old day's count would keep overwriting the UI.
        if(dateListener != null){
            userTodayRef.removeEventListener(dateListener);
            dateListener = null;
        }
        // Example: uid "abc" and interval 19500 give "locations/users/abc/19500/attempts".
        userTodayRef = db.getReference("locations/users/" + mAuth.getUid() + "/" + newInterval + "/attempts");
        dateListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                long attempts = 0;
                // A missing node means no posts yet in this interval, which counts as 0.
                if(dataSnapshot.exists()) {
                    attempts = dataSnapshot.getValue(Long.class);
                }
                updateAttempts(attempts);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        };
        userTodayRef.addValueEventListener(dateListener);
    }

    /**
     * Shows the remaining posts. Example: ATTEMPTS_MAX 5 and attempts 2 display 3.
     */
    void updateAttempts(long attempts){
        AttemptsToday = attempts;
        map.ui.UpdateAttemptsText((int)(ATTEMPTS_MAX-attempts));
    }

    public void Signout(){
        if(mAuth != null)
            mAuth.signOut();

        // Listeners are detached after signing out, so no callback runs for the old user's paths.
        Deinit();
    }

    /**
     * Detaches the news listener, the day counter's listener and every listener registered through
     * addValueListener, and stops the daily interval update.
     */
    public void Deinit(){
        intervalUpdateHandler.removeCallbacks(intervalUpdate);
        if(dateListener != null){
            userTodayRef.removeEventListener(dateListener);
            dateListener = null;
        }
        if(locationListener != null){
            if(newRef != null)
                newRef.removeEventListener(locationListener);

            locationListener = null;
        }
        for(int i=0;i<listenerReferences.size();i++){
            listenerReferences.get(i).removeEventListener(listeners.get(i));
        }

        listenerReferences.clear();
        listeners.clear();
    }


    public void firebaseAuthWithGoogle(String idToken) {
        // A null token follows the failure path and restarts the activity.
        if (idToken == null) {
            onVerificationResult(false);
            map.PopUpMessage(R.string.error_google_token);
            return;
        }
        AuthCredential credential = GoogleAuthProvider.getCredential(idToken, null);
        mAuth.signInWithCredential(credential)
                .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            // Sign in success, continue initialization
                            Log.d("TAG", "signInWithCredential:success");
                            onVerificationResult(true);
                        } else {
                            // If sign in fails, display a message to the user.
                            Log.w("TAG", "signInWithCredential:failure", task.getException());
                            map.PopUpMessage(R.string.error_firebase_authentication);
                            onVerificationResult(false);
                        }
                    }
                });
    }

    /**
     * Success starts the database wiring, and failure restarts the activity; these are the only
     * two outcomes of authentication.
     */
    void onVerificationResult(Boolean success){
        if(success){
            authenticated = true;
            firebaseInit();
        }else {
            authenticated = false;
            map.RestartActivity(true);
        }
    }


    public void AddData(FishDBRecord fdata){

        if(!authenticated){
            map.PopUpMessage(R.string.error_firebase_authentication);
            return;
        }

        // The purge is asynchronous and is not awaited before posting.
        PurgeOldRecords();

        // Example with a limit of 5: AttemptsToday 4 passes and writes 5; the next call sees 5 < 5
        // as false and shows the out-of-attempts message.
        if(AttemptsToday < ATTEMPTS_MAX) {
            // push() only generates a unique key on the client; nothing is written until
            // updateChildren.
            DatabaseReference postRef = newRef.push(); // Random unique id for a GPS position
            Map<String, Object> childUpdates = new HashMap<>();

            newRef.child("users").child(mAuth.getUid())
                    .push();

            String postId = postRef.getKey();
            childUpdates.put("news/" + postId, fdata); // the record itself, visible to all users
            // Yields the current day number, the same one ChangeInterval listens on, so the
            // counter written below is the one shown in the UI.
            long interval = (map.cClock.ConvertToInterval(fdata.tme));
            childUpdates.put("users/" + mAuth.getUid() + "/" + interval + "/interval", interval); // posted for statistics
            // The post key is stored as both name and value; userPostedThisRecord later finds
            // ownership by matching that value.
            childUpdates.put("users/" + mAuth.getUid() + "/" + interval + "/" + postId, postId); // posted for statistics
            childUpdates.put("users/" + mAuth.getUid() + "/" + interval + "/attempts", AttemptsToday + 1); // change in the attempts counter

            // Post the new record to 'news',
            // its key to the user node,
            // and update today's posts count as well
            locationRef.updateChildren(childUpdates, new DatabaseReference.CompletionListener() {
                @Override
                public void onComplete(DatabaseError dbError, DatabaseReference dbReference) {
                    if (dbError != null) {
                        map.PopUpMessage(R.string.error_timesync, dbError.toString());
                        return;
                    }
                }
            });
        }else
        {
            map.PopUpMessage(R.string.message_out_of_attempts);
        }
    }

    public void RemoveOwn(FishDBRecord _record){
        // The timestamp narrows the query, and getRecordKey then confirms the match by lat, lng
        // and type. Deleting the node fires onChildRemoved on every listening client.
        newRef.orderByChild("tme") // unique field
                .equalTo(_record.tme) // quering search by a unique field that is bound to result in less than 1 match per user
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        String pkey = getRecordKey(dataSnapshot, _record);
                        if(pkey != null) // matching record found - attempt to remove it
                            newRef.child(pkey).removeValue();
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {}
                });
    }

    public void PurgeOldRecords() {

        // remove expired community records
        newRef.orderByChild("tme") // unique field
                .endAt(map.cClock.GetFullCutoff()) // full cutoff (millis)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        for (DataSnapshot record : dataSnapshot.getChildren()) {
                            newRef.child(record.getKey()).removeValue();
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {}
                });

        //// user's statistics part
        db.getReference("locations/users/" + mAuth.getUid())
                .orderByChild("interval")
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // A day number. Example: 72 h back from mid-day 19500 is day 19497, so
                        // interval nodes numbered 19496 or lower are deleted.
                        long cutoff = map.cClock.GetIntervalCutoff();
                        // remove expired personal interval records stats from a user node
                        for (DataSnapshot record : dataSnapshot.getChildren()) {
                            // Children without an "interval" field are left untouched.
                            if(record.hasChild("interval")) {
                                if((long)record.child("interval").getValue() < cutoff)
                                    record.getRef().removeValue();
                            }
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {}
                });
    }

    public void QueRecordInterface(FishDBRecord _dbRecord){
        // query "news" for the record being clicked, then look for its key
        // in the user node to see if the marker is ours;
        // only then the marker controls are shown


        newRef.orderByChild("tme") // unique field
                .equalTo(_dbRecord.tme) // quering search by a unique field that is bound to result in less than 1 match per user
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // Reached only when the tapped record still exists in news.
                        final String pKey = getRecordKey(dataSnapshot, _dbRecord);
                        if(pKey == null) // record not found
                            return;

                        //search for the record key in user node intervals

                        userRef.orderByChild("interval")
                                .addListenerForSingleValueEvent(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(DataSnapshot dataSnapshot) {

                                        // Scans every interval node under the user for the post
                                        // key, which AddData stored there as a value.
                                        if(userPostedThisRecord(dataSnapshot, pKey)){
                                            // show remove button for own marker
                                            map.ui.ShowMarkerControls(_dbRecord);
                                        }
                                    }

                                    @Override
                                    public void onCancelled(DatabaseError databaseError) {}
                                });
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {}
                });
    }

    // get key for a position record
    String getRecordKey(DataSnapshot dataSnapshot, FishDBRecord record){
        // Returns the key of the first child whose lat, lng and fsh exactly equal the record's, or
        // null when nothing matches or the snapshot has no children.
        for (DataSnapshot dSnap : dataSnapshot.getChildren()) {
            Map<String, Object> map = (Map<String, Object>) dSnap.getValue();
            if(map == null)
                continue;

            double lat = (double)map.get("lat");
            double lng = (double)map.get("lng");
            long fsh = (long)map.get("fsh");

            if(record.lat == lat && record.lng == lng && record.fsh == fsh)
                return dSnap.getKey();
        }
        return null;
    }

    //lookup for a string key in user's intervals node
    boolean userPostedThisRecord(DataSnapshot dataSnapshot, String key){
        for (DataSnapshot dSnap : dataSnapshot.getChildren()) {
            Map<String, Object> map = (Map<String, Object>) dSnap.getValue();
            if(map == null)
                continue;

            // Only String values are compared, so the numeric "interval" and "attempts" entries
            // never match.
            if(map.values().stream().filter(i -> (
                    i instanceof String && ((String)i).equals(key)
            )).findFirst().isPresent()){
                return true;
            }
        }
        return false;
    }

    public void RemoveClusterItemByRecord(FishDBRecord record){
        FishData forDelete = null;
        // Only coordinates are compared, so of two spots at identical coordinates the earlier one
        // in Spots is removed. Removal happens after the loop so the list is not changed while it
        // is being iterated.
        for (FishData item:Spots) {
            if(item.position.longitude == record.lng && item.position.latitude == record.lat){
                forDelete = item;
                break;
            }
        }
        if(forDelete!=null) {
            Spots.remove(forDelete);
            map.removeMarker(forDelete);
        }
    }
}
