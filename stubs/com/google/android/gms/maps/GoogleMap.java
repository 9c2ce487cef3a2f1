// Stand-in for the Maps SDK's map: a camera, markers drawn by the map view, its touch listeners and
// snapshots of the map view as drawn.
package com.google.android.gms.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }

    final List<Marker> markers = new ArrayList<>();
    OnMapClickListener clickListener;
    OnMapLongClickListener longClickListener;
    OnMarkerClickListener markerClickListener;
    private OnCameraIdleListener cameraIdleListener;
    private final View view;
    private final UiSettings uiSettings = new UiSettings();
    private final Handler mainThread = new Handler(Looper.getMainLooper());
    private LatLng target = new LatLng(0, 0);
    private float zoom = 2;

    GoogleMap(View view) {
        this.view = view;
    }

    /** True when the style's JSON parses as a list of style rules. */
    public boolean setMapStyle(MapStyleOptions style) {
        // Only the result depends on the style; the drawn map never changes, unlike the Maps SDK,
        // which restyles the map.
        try {
            return JsonParser.parseString(style.getJson()).isJsonArray();
        } catch (JsonParseException e) {
            return false;
        }
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        clickListener = listener;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        longClickListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(markers, view, options);
        markers.add(marker);
        view.invalidate();
        return marker;
    }

    /** Every move ends in the camera-idle listener. */
    public void moveCamera(CameraUpdate update) {
        target = update.target;
        if (!Float.isNaN(update.zoom)) {
            zoom = update.zoom;
        }
        view.invalidate();
        mainThread.post(() -> {
            if (cameraIdleListener != null) {
                cameraIdleListener.onCameraIdle();
            }
        });
    }

    public void animateCamera(CameraUpdate update) {
        // The camera jumps at once, unlike the Maps SDK, which animates the move over time.
        moveCamera(update);
    }

    public CameraPosition getCameraPosition() {
        return new CameraPosition(target, zoom);
    }

    public Projection getProjection() {
        return new Projection(target, zoom, view.getWidth(), view.getHeight());
    }

    public void snapshot(SnapshotReadyCallback callback) {
        Bitmap snapshot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        // The snapshot holds only what this view draws, the plain background and the markers,
        // where the Maps SDK would include map tiles.
        view.draw(new Canvas(snapshot));
        mainThread.post(() -> callback.onSnapshotReady(snapshot));
    }
}
