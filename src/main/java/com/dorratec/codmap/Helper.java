/*
 * Gives code access to the activity's resources and to a check on the map view's pixels. IsWater
 * captures the map container's drawing cache and reads its top-left pixel, then turns caching off
 * again.
 */
package com.dorratec.codmap;

import android.content.res.Resources;
import android.graphics.Color;
import android.view.View;

public class Helper {
    /**
     * Reads resources through the activity's base context.
     */
    Resources resources(){ return map.getBaseContext().getResources(); }

    MapsActivity map;
    public Helper(MapsActivity _map) {
        map = _map;
    }


    // reads a pixel of the map view, but the color is not evaluated: always reports water
    public boolean IsWater(MapsActivity activity){

        View rootView = activity.getWindow().getDecorView().findViewById(R.id.map_container);
        rootView.setDrawingCacheEnabled(true);
        rootView.buildDrawingCache();

        int touchedRGB = rootView.getDrawingCache().getPixel(0, 0);
        int redValue = Color.red(touchedRGB);
        int blueValue = Color.blue(touchedRGB);
        int greenValue = Color.green(touchedRGB);

        rootView.setDrawingCacheEnabled(false);
        return true;

    }
}
