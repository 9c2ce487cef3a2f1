// Stand-in for the Maps utility library's cluster manager: items lying close on screen at the current
// zoom form one cluster, and the renderer draws the clusters into this manager's two marker collections.
package com.google.maps.android.clustering;

import android.content.Context;
import android.graphics.Point;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.google.maps.android.collections.MarkerManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ClusterManager<T extends ClusterItem> {
    public interface OnClusterItemClickListener<T extends ClusterItem> {
        boolean onClusterItemClick(T item);
    }

    /** Items closer than this many pixels on screen to a cluster's first item join it. */
    private static final int CLUSTER_RADIUS = 100;

    private final GoogleMap map;
    private final MarkerManager.Collection markers;
    private final MarkerManager.Collection clusterMarkers;
    private final List<T> items = new ArrayList<>();
    private DefaultClusterRenderer<T> renderer;
    private OnClusterItemClickListener<T> itemClickListener;
    private float clusteredZoom = Float.NaN;

    @SuppressWarnings("unchecked")
    public ClusterManager(Context context, GoogleMap map, MarkerManager markerManager) {
        this.map = map;
        markers = markerManager.newCollection();
        clusterMarkers = markerManager.newCollection();
        // the renderer tags each item's marker with its item
        markers.setOnMarkerClickListener(marker ->
                itemClickListener != null && itemClickListener.onClusterItemClick((T) marker.getTag()));
        renderer = new DefaultClusterRenderer<>(context, map, this);
    }

    public void setRenderer(DefaultClusterRenderer<T> renderer) {
        this.renderer = renderer;
    }

    public void setOnClusterItemClickListener(OnClusterItemClickListener<T> listener) {
        itemClickListener = listener;
    }

    public MarkerManager.Collection getMarkerCollection() {
        return markers;
    }

    public MarkerManager.Collection getClusterMarkerCollection() {
        return clusterMarkers;
    }

    public boolean addItem(T item) {
        return items.add(item);
    }

    public boolean removeItem(T item) {
        return items.remove(item);
    }

    /** Clusters again when the zoom changed since the last clustering. */
    public void onCameraIdle() {
        if (map.getCameraPosition().zoom != clusteredZoom) {
            cluster();
        }
    }

    public void cluster() {
        clusteredZoom = map.getCameraPosition().zoom;
        Projection projection = map.getProjection();
        List<List<T>> clusters = new ArrayList<>();
        List<T> left = new ArrayList<>(items);
        while (!left.isEmpty()) {
            List<T> cluster = new ArrayList<>();
            cluster.add(left.remove(0));
            Point first = projection.toScreenLocation(cluster.get(0).getPosition());
            for (Iterator<T> it = left.iterator(); it.hasNext(); ) {
                T item = it.next();
                Point point = projection.toScreenLocation(item.getPosition());
                if (Math.hypot(point.x - first.x, point.y - first.y) < CLUSTER_RADIUS) {
                    cluster.add(item);
                    it.remove();
                }
            }
            clusters.add(cluster);
        }
        renderer.onClustersChanged(clusters);
    }
}
