// Stand-in for the Google Maps Android API interface OnMapReadyCallback, written for this project's tests; no drawing.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
