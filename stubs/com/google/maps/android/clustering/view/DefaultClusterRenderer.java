// Stand-in for the Maps utility library's cluster renderer: a lone item shows as its own marker, a larger
// cluster as one plain square in getColor(size).
package com.google.maps.android.clustering.view;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.collections.MarkerManager;

import java.util.ArrayList;
import java.util.List;

public class DefaultClusterRenderer<T extends ClusterItem> {
    private static final int ICON_SIZE = 40;

    private final ClusterManager<T> clusterManager;

    public DefaultClusterRenderer(Context context, GoogleMap map, ClusterManager<T> clusterManager) {
        this.clusterManager = clusterManager;
    }

    protected void onBeforeClusterItemRendered(T item, MarkerOptions markerOptions) {
        markerOptions.title(item.getTitle()).snippet(item.getSnippet());
    }

    /**
     * Returns one fixed color for every cluster size, unlike the library, whose default shades the
     * color by cluster size.
     */
    protected int getColor(int clusterSize) {
        return 0xFF3F51B5;
    }

    /** Replaces the markers of both collections with those of the given clusters. */
    public void onClustersChanged(List<List<T>> clusters) {
        MarkerManager.Collection items = clusterManager.getMarkerCollection();
        MarkerManager.Collection groups = clusterManager.getClusterMarkerCollection();
        for (MarkerManager.Collection collection : new MarkerManager.Collection[]{items, groups}) {
            for (Marker marker : new ArrayList<>(collection.getMarkers())) {
                collection.remove(marker);
            }
        }
        for (List<T> cluster : clusters) {
            T first = cluster.get(0);
            MarkerOptions options = new MarkerOptions().position(first.getPosition());
            // Every cluster of two or more items is drawn as one square here; by default the
            // library draws clusters smaller than four as separate item markers.
            if (cluster.size() == 1) {
                onBeforeClusterItemRendered(first, options);
                items.addMarker(options).setTag(first);
            } else {
                groups.addMarker(options.icon(BitmapDescriptorFactory.fromBitmap(clusterIcon(cluster.size()))));
            }
        }
    }

    private Bitmap clusterIcon(int size) {
        Bitmap icon = Bitmap.createBitmap(ICON_SIZE, ICON_SIZE, Bitmap.Config.ARGB_8888);
        icon.eraseColor(getColor(size));
        return icon;
    }
}
