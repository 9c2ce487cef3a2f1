// Stand-in for the Maps SDK's map fragment: its view is the stand-in map view.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
    private final List<OnMapReadyCallback> waiting = new ArrayList<>();
    private GoogleMap map;

    public static SupportMapFragment newInstance() {
        return new SupportMapFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MapSurface view = new MapSurface(inflater.getContext());
        map = view.map;
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        deliverMap();
    }

    /** onMapReady runs on the main thread once the map view exists. */
    public void getMapAsync(OnMapReadyCallback callback) {
        // This stub accepts a call from any thread, unlike the Maps SDK, which throws
        // IllegalStateException off the main thread.
        waiting.add(callback);
        if (map != null) {
            deliverMap();
        }
    }

    private void deliverMap() {
        List<OnMapReadyCallback> ready = new ArrayList<>(waiting);
        waiting.clear();
        new Handler(Looper.getMainLooper()).post(() -> {
            for (OnMapReadyCallback callback : ready) {
                callback.onMapReady(map);
            }
        });
    }
}
