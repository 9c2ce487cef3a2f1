/*
 * Holds one map point as stored in the database: latitude, longitude, a type number and a
 * millisecond timestamp. The no-argument constructor and getters let Firebase convert snapshots to
 * and from it, and @IgnoreExtraProperties makes unknown fields in a snapshot be skipped.
 */
package com.dorratec.codmap;

import com.google.firebase.database.IgnoreExtraProperties;

@IgnoreExtraProperties
public class FishDBRecord {
    double lat;
    double lng;
    long fsh;
    long tme;

    public FishDBRecord() {
        // for DataSnapshot
    }

    public FishDBRecord(double latitude, double longitude, long fish, long localtime) {
        lat = latitude;
        lng = longitude;
        fsh = fish;
        tme = localtime;
    }

    public double getLat(){
        return  lat;
    }
    public double getLng(){
        return  lng;
    }
    public long getFsh(){
        return fsh;
    }
    public long getTme(){
        return tme;
    }
}
