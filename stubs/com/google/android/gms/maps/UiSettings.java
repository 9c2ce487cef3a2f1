// Stand-in for the Maps SDK's UI settings; the stand-in map has no toolbar.
package com.google.android.gms.maps;

public final class UiSettings {
    boolean gesturesEnabled = true;

    public void setMapToolbarEnabled(boolean enabled) {
    }

    /** While off, the map view ignores touches. */
    public void setAllGesturesEnabled(boolean enabled) {
        gesturesEnabled = enabled;
    }
}
