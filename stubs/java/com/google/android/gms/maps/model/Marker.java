/* Stand-in for the maps library (com.google.android.gms.maps), a host service: keeps what is set, draws nothing. */
package com.google.android.gms.maps.model;

/**
 * A marker on a map. showInfoWindow asks the map for the info window of this marker.
 */
public final class Marker {

    /** Called by showInfoWindow: the map that holds the marker. */
    public interface Host {
        void showInfoWindow(Marker marker);
    }

    private final Host mHost;
    private LatLng mPosition;
    private final String mTitle;
    private final String mSnippet;
    private boolean mInfoWindowShown;

    public Marker(Host host, MarkerOptions options) {
        mHost = host;
        mPosition = options.mPosition;
        mTitle = options.mTitle;
        mSnippet = options.mSnippet;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public void setPosition(LatLng position) {
        mPosition = position;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getSnippet() {
        return mSnippet;
    }

    public void showInfoWindow() {
        mInfoWindowShown = true;
        mHost.showInfoWindow(this);
    }

    public boolean isInfoWindowShown() {
        return mInfoWindowShown;
    }
}
