/*
 * Draws clustered map points with one fixed icon and one cluster color, both chosen by a type
 * number given at construction. Types 0 to 3 follow the same order as FishData.getTitle's names,
 * and any other value falls back to a default color with the cod icon. Each icon is decoded once
 * in the constructor and reused for every item rendered.
 */
package com.dorratec.codmap;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

public class FClusterRenderer extends DefaultClusterRenderer<FishData> {
    BitmapDescriptor markerIcon;
    int color;

    public FClusterRenderer(Context context, Resources res, GoogleMap map, ClusterManager<FishData> clusterManager
    , int FishType) {
        super(context, map, clusterManager);

        // The icon is built once here rather than on each render.
        switch(FishType){
            case 0:
                color = Color.parseColor(res.getString(R.color.hailbut));
                markerIcon = getIcon(res, R.drawable.halibut_brush_color);
                break;
            case 1:
                color = Color.parseColor(res.getString(R.color.cod));
                markerIcon = getIcon(res, R.drawable.cod_brush_colored);
                break;
            case 2:
                color = Color.parseColor(res.getString(R.color.danger));
                markerIcon = getIcon(res, R.drawable.danger_brush_color);
                break;
            case 3:
                color = Color.parseColor(res.getString(R.color.whale));
                markerIcon = getIcon(res, R.drawable.whale_brush_color);
                break;
            default:
                color = Color.parseColor(res.getString(R.color.purple_200));
                markerIcon = getIcon(res, R.drawable.cod_brush_colored);
            }

    }

    @Override
    protected void onBeforeClusterItemRendered(FishData item, MarkerOptions markerOptions) {
        super.onBeforeClusterItemRendered(item, markerOptions);

        // Replaces the default pin after the superclass has filled in the other marker options.
        markerOptions.icon(markerIcon);
    }

    // color for clusters
    @Override
    protected int getColor(int clusterSize) {
        // The same color is used for every cluster size.
        return color;
    }

    BitmapDescriptor getIcon(Resources res, int drawableId) {
            return BitmapDescriptorFactory.fromBitmap(resize(res, drawableId));
    }

    // scales the drawable to a width of 100 px, keeping the aspect ratio
    Bitmap resize(Resources res, int drawableId){
        Bitmap original = BitmapFactory.decodeResource(res, drawableId);
        int newWidth=100;
        // Multiplication happens before the integer division. Example: a 200×300 bitmap becomes
        // 100×(300·100/200) = 100×150.
        int newHeight=(original.getHeight()*newWidth/original.getWidth());
        Bitmap bitmap = Bitmap.createScaledBitmap(original, newWidth, newHeight, false);
        return bitmap;
    }


}
