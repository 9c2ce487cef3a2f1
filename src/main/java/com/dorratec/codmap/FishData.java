/*
 * Represents one map point for the cluster manager, built from a database record and marked as
 * personal or common. The title comes from the type number, and the snippet shows the coordinates
 * in degrees, minutes and seconds plus the formatted timestamp. ToDBRecord gives back the stored
 * form, and the activity reference supplies resources and the clock.
 */
package com.dorratec.codmap;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

import java.io.Serializable;
import java.math.RoundingMode;
import java.text.DecimalFormat;

public class FishData implements Serializable, ClusterItem {

    private static final long serialVersionUID = 816458164412L;

    /**
     * Equals the number of named cases in getTitle.
     */
    final static public int TypesOfFish = 4;
    public final LatLng position;
    public int FType;
    public long TimeStamp;
    public OwnershipType OType;
    public int FTypeGroup(){
        // every type over 3 is grouped as type 4
        return FType > 3 ? 4 : FType;
    }
    MapsActivity map;
    public FishData(FishDBRecord f, OwnershipType ot, MapsActivity _map) {
        position = new LatLng(f.lat, f.lng);
        // Narrows the stored long to an int.
        FType = (int)f.fsh;
        TimeStamp = f.tme;
        OType = ot;
        map = _map;
    }

    // Helper
    public FishDBRecord ToDBRecord(){
        FishDBRecord rec = new FishDBRecord();
        rec.lat = position.latitude;
        rec.lng = position.longitude;
        rec.fsh = FType;
        rec.tme = TimeStamp;
        return rec;
    }

    @Override
    public LatLng getPosition() {
        return position;
    }

    @Override
    public String getTitle() {
        // Types 0 to 3 follow the same order as the icons in FClusterRenderer; every other value
        // gets the undefined name.
        switch (FType){
            case 0:
                return map.getResources().getString(R.string.name_hailbut);
            case 1:
                return map.getResources().getString(R.string.name_cod);
            case 2:
                return map.getResources().getString(R.string.name_danger);
            case 3:
                return map.getResources().getString(R.string.name_whale);
            default:
                return map.getResources().getString(R.string.name_undefinied);

        }
    }

    @Override
    public String getSnippet() {
        return "Lat: "+convertNEW(position.latitude) + "  "+
                "Long: "+ convertNEW(position.longitude) + " "
                + map.cClock.TimeStampToString(TimeStamp);
    }

    // degrees, minutes and seconds representation of a coordinate
    private String convertNEW(double coordinate){
        // Java's % keeps the sign, so for −10.2625 this is −0.2625, and the degrees come out as
        // "−10". Minutes and seconds use absolute values, so −10.2625 and 10.2625 share
        // "15'45.0''".
        double coord = coordinate % 1;
        DecimalFormat decim = new DecimalFormat("#");
        decim.setRoundingMode(RoundingMode.DOWN); // whole minutes: 10.2625 gives 15', not 16'
        String degrees = decim.format(coordinate - coord);

        return degrees + "°" +
                decim.format(Math.abs(coord) * 60) + "'" +
                new DecimalFormat("#.0#").format(Math.abs(coord * 60 % 1) * 60) + "''";

    }

    public enum OwnershipType{
        personal,
        common
    };
}
