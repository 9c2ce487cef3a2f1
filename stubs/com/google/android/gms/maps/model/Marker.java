// Stand-in for a marker on the stand-in map: the map view draws it until it is removed or hidden.
package com.google.android.gms.maps.model;

import android.view.View;

import java.util.List;

public final class Marker {
    private final List<Marker> markersOnMap;
    private final View mapView;
    private LatLng position;
    private final String title;
    private final String snippet;
    private BitmapDescriptor icon;
    private Object tag;
    private boolean visible = true;

    public Marker(List<Marker> markersOnMap, View mapView, MarkerOptions options) {
        this.markersOnMap = markersOnMap;
        this.mapView = mapView;
        position = options.getPosition();
        title = options.getTitle();
        snippet = options.getSnippet();
        icon = options.getIcon();
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
        mapView.invalidate();
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    /** Null for the default marker. */
    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
        mapView.invalidate();
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        mapView.invalidate();
    }

    public void remove() {
        markersOnMap.remove(this);
        mapView.invalidate();
    }
}
