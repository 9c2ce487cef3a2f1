/*
 * Keeps the user's personal spots in memory, mirrors each one as a map marker through the
 * MapsActivity, and stores the whole list in SharedPreferences as a set of JSON strings. The
 * constructor loads the stored set and creates a marker for each entry. Add, Remove and WipeCache
 * each change the markers and the list and then save it again.
 */
package com.dorratec.codmap;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class PersonalCollection {
    public ArrayList<FishData> Spots;

    MapsActivity map;
    SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");

    public PersonalCollection(Context context, MapsActivity activity) {
        map = activity;
        Spots = loadFromPrefs(context, activity);
        // Markers are created only for entries that were loaded; a new empty list gets none.
        if(Spots == null) Spots = new ArrayList<FishData>(); else
            for(FishData s : Spots) map.createMarkerAt(s);
    }

    public boolean Contains(FishData spot) {
        for(FishData sp : Spots) {
            // Equality here is exact double comparison of latitude and longitude only, so two
            // spots at the same coordinates match even if their other fields differ.
            if(sp.position.latitude == spot.position.latitude && sp.position.longitude == spot.position.longitude)
                return true;
        }
        return false;
    }

    public void WipeCache(Context context) {
        if(Spots!= null) for(FishData s : Spots) {
            map.removeMarker(s);
        }
        Spots = new ArrayList<>();
        saveToPrefs(context, Spots);
    }


    public void Remove(FishData spot, Context context) {
        map.removeMarker(spot);
        // List.remove drops the first element that FishData.equals matches, so removal depends on
        // how FishData defines equality rather than on the coordinate check in Contains.
        Spots.remove(spot);
        SaveSpotsToFile(context);
    }

    public void Add(FishData spot, Context context, MapsActivity activity) {
        Spots.add(spot);
        activity.createMarkerAt(spot);
        SaveSpotsToFile(context);
    }

    public void SaveSpotsToFile(Context context)
    {
        saveToPrefs(context, Spots);
    }

    //     GSON
    static  void saveToPrefs(Context context, ArrayList<FishData> values){
        Gson gson = new Gson();
        SharedPreferences preferences = context.getSharedPreferences("personalSpots", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // A HashSet is stored, so list order is not kept across restarts, and spots whose JSON is
        // identical collapse into one entry.
        Set<String> fishDBrecordSet = new HashSet<>();
        for(FishData value:values){
            String local = gson.toJson(value.ToDBRecord());
            fishDBrecordSet.add(local);
        }
        editor.putStringSet("spot_array", fishDBrecordSet);
        editor.apply();
    }
    static  ArrayList<FishData> loadFromPrefs(Context context, MapsActivity activity){
        Gson gson = new Gson();
        SharedPreferences preferences = context.getSharedPreferences("personalSpots", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        Set<String> empty = new HashSet<>();
        Set<String> arr = empty;
        // When the key is absent, arr stays the empty set, so the loop adds nothing and an empty
        // list is returned.
        if(preferences.contains("spot_array")) {
            arr = preferences.getStringSet("spot_array", empty);
        }
        ArrayList<FishData> ret = new ArrayList<>();
            for(String i : arr){
            // Each stored string is parsed back into a FishDBRecord and wrapped as personally
            // owned.
            ret.add(new FishData(gson.fromJson(i, FishDBRecord.class), FishData.OwnershipType.personal, activity));
        }
        return ret;
    }
}
