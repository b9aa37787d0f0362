/*
 * Extends SupportMapFragment to request the GoogleMap asynchronously once its view exists, keep it
 * for getMap, and pass it to the registered callbacks. Callbacks set after the map is ready are
 * not notified, and getMap returns null until then.
 */
package com.zalvono.dsnote.fragments;

import android.os.Bundle;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;

public class SynoSupportMapFragment extends SupportMapFragment {
    private Callbacks mCallbacks;
    private GoogleMap mMap;

    public interface Callbacks {
        public void onMapCreated(GoogleMap map);
    }

    public SynoSupportMapFragment() {
        // Required empty public constructor
    }

    public static SynoSupportMapFragment newInstance() {
        return new SynoSupportMapFragment();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                // Cached before notifying so the callback can also call getMap.
                mMap = googleMap;
                if (mCallbacks != null) {
                    mCallbacks.onMapCreated(googleMap);
                }
            }
        });
    }

    public void setCallbacks(Callbacks callbacks) {
        mCallbacks = callbacks;
    }

    public GoogleMap getMap() {
        return mMap;
    }
}
