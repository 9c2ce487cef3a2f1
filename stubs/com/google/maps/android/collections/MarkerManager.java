// Stand-in for the Maps utility library's marker manager: as the map's marker-click listener it hands
// each click to the collection that holds the marker.
package com.google.maps.android.collections;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class MarkerManager implements GoogleMap.OnMarkerClickListener {
    private final GoogleMap map;
    private final Map<Marker, Collection> owners = new HashMap<>();

    public MarkerManager(GoogleMap map) {
        this.map = map;
    }

    public Collection newCollection() {
        return new Collection();
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        Collection owner = owners.get(marker);
        return owner != null && owner.clickListener != null && owner.clickListener.onMarkerClick(marker);
    }

    /** Markers that are shown or hidden together; markers added while hidden start hidden. */
    public class Collection {
        private final Set<Marker> markers = new LinkedHashSet<>();
        private GoogleMap.OnMarkerClickListener clickListener;
        private boolean visible = true;

        public Marker addMarker(MarkerOptions options) {
            Marker marker = map.addMarker(options);
            marker.setVisible(visible);
            markers.add(marker);
            owners.put(marker, this);
            return marker;
        }

        /**
         * Takes the marker off the map and out of the owner table even when another collection
         * holds it; the library does this only when this collection held the marker.
         */
        public boolean remove(Marker marker) {
            owners.remove(marker);
            marker.remove();
            return markers.remove(marker);
        }

        public void showAll() {
            setAllVisible(true);
        }

        public void hideAll() {
            setAllVisible(false);
        }

        public java.util.Collection<Marker> getMarkers() {
            return Collections.unmodifiableCollection(markers);
        }

        public void setOnMarkerClickListener(GoogleMap.OnMarkerClickListener listener) {
            clickListener = listener;
        }

        private void setAllVisible(boolean visible) {
            this.visible = visible;
            for (Marker marker : markers) {
                marker.setVisible(visible);
            }
        }
    }
}
