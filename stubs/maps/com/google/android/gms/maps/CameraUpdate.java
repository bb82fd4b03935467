// Stand-in for the Google Maps Android API class CameraUpdate, written for this project's tests; no drawing.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

    private final LatLng target;
    private final Float zoom; // null keeps the zoom the map had

    CameraUpdate(LatLng target, Float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    CameraPosition applyTo(CameraPosition cameraPosition) {
        return new CameraPosition(target, zoom != null ? zoom : cameraPosition.zoom);
    }
}
