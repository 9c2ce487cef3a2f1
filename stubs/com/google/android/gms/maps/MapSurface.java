// Stand-in for the Maps SDK's map view: a plain background where the map server's tiles would be, each
// visible marker's icon above its point, and taps and long presses turned into the map's listeners.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

final class MapSurface extends View {
    /** Open water, where the map server would send its tiles; setBackgroundColor changes it. */
    static final int WATER = 0xFFAAD3DF;

    final GoogleMap map = new GoogleMap(this);
    private final GestureDetector gestures;
    private Bitmap defaultIcon;

    MapSurface(Context context) {
        super(context);
        setBackgroundColor(WATER);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent event) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent event) {
                tap(event);
                return true;
            }

            @Override
            public void onLongPress(MotionEvent event) {
                if (map.longClickListener != null) {
                    map.longClickListener.onMapLongClick(pointAt(event));
                }
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Projection projection = map.getProjection();
        for (Marker marker : map.markers) {
            if (marker.isVisible()) {
                Bitmap icon = iconOf(marker);
                Point point = projection.toScreenLocation(marker.getPosition());
                canvas.drawBitmap(icon, point.x - icon.getWidth() / 2f, point.y - icon.getHeight(), null);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only taps and long presses are handled; dragging and pinching never move the camera,
        // unlike the Maps SDK, where they pan and zoom.
        return map.getUiSettings().gesturesEnabled && gestures.onTouchEvent(event);
    }

    private void tap(MotionEvent event) {
        Marker marker = markerAt(event.getX(), event.getY());
        if (marker == null) {
            if (map.clickListener != null) {
                map.clickListener.onMapClick(pointAt(event));
            }
        } else if (map.markerClickListener == null || !map.markerClickListener.onMarkerClick(marker)) {
            // With no marker listener, or one that returns false, the camera centres on the
            // marker, but no info window opens as it would in the Maps SDK.
            map.animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
        }
    }

    /** The topmost visible marker whose icon, standing on its point, holds (x, y). */
    private Marker markerAt(float x, float y) {
        Projection projection = map.getProjection();
        for (int i = map.markers.size() - 1; i >= 0; i--) {
            Marker marker = map.markers.get(i);
            Bitmap icon = iconOf(marker);
            Point point = projection.toScreenLocation(marker.getPosition());
            if (marker.isVisible() && Math.abs(x - point.x) <= icon.getWidth() / 2f
                    && y <= point.y && y >= point.y - icon.getHeight()) {
                return marker;
            }
        }
        return null;
    }

    private LatLng pointAt(MotionEvent event) {
        return map.getProjection().fromScreenLocation(new Point(Math.round(event.getX()), Math.round(event.getY())));
    }

    private Bitmap iconOf(Marker marker) {
        if (marker.getIcon() != null) {
            return marker.getIcon().getBitmap(getResources());
        }
        if (defaultIcon == null) {
            // The default marker is a plain 20-pixel red circle, not the Maps SDK's pin.
            defaultIcon = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
            Paint red = new Paint(Paint.ANTI_ALIAS_FLAG);
            red.setColor(Color.RED);
            new Canvas(defaultIcon).drawCircle(10, 10, 10, red);
        }
        return defaultIcon;
    }
}
