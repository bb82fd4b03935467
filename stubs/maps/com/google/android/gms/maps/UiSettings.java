// Stand-in for the Google Maps Android API class UiSettings, written for this project's tests; no drawing.
package com.google.android.gms.maps;

public final class UiSettings {

    private boolean myLocationButtonEnabled = false;

    UiSettings() {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }

    public boolean isMyLocationButtonEnabled() {
        return myLocationButtonEnabled;
    }
}
