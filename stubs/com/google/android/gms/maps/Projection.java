// Stand-in for the Maps SDK's projection: Web Mercator with 256-pixel tiles times 2^zoom, the camera
// target at the centre of the map view.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;

public final class Projection {
    private final double worldSize;
    private final double centreX;
    private final double centreY;
    private final int width;
    private final int height;

    Projection(LatLng target, float zoom, int width, int height) {
        // The world is 256 pixels wide at zoom 0, not 256 density-independent pixels as in the
        // Maps SDK, so dense screens show the map smaller.
        worldSize = 256 * Math.pow(2, zoom);
        centreX = worldX(target.longitude);
        centreY = worldY(target.latitude);
        this.width = width;
        this.height = height;
    }

    public Point toScreenLocation(LatLng location) {
        return new Point((int) Math.round(worldX(location.longitude) - centreX + width / 2.0),
                (int) Math.round(worldY(location.latitude) - centreY + height / 2.0));
    }

    public LatLng fromScreenLocation(Point point) {
        double x = (point.x - width / 2.0 + centreX) / worldSize;
        double y = (point.y - height / 2.0 + centreY) / worldSize;
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y)))), x * 360 - 180);
    }

    private double worldX(double longitude) {
        return (longitude + 180) / 360 * worldSize;
    }

    private double worldY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize;
    }
}
