/* Stand-in for the maps library (com.google.android.gms.maps), a host service: keeps what is set, draws nothing. */
package com.google.android.gms.maps;

import android.location.Location;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * A map that keeps its markers, camera, type and listeners. Nothing is drawn and no touch or
 * location reaches the listeners; showing a marker's info window asks the adapter for its view as
 * a renderer would.
 */
public final class GoogleMap implements Marker.Host {

    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_HYBRID = 4;

    private static final float MAX_ZOOM = 21;

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    private final View mView;
    private final List<Marker> mMarkers = new ArrayList<Marker>();
    private CameraPosition mCamera = new CameraPosition(new LatLng(0, 0), 0);
    private int mMapType = MAP_TYPE_NORMAL;
    private boolean mMyLocationEnabled;
    private InfoWindowAdapter mInfoWindowAdapter;
    private OnMarkerClickListener mOnMarkerClickListener;
    private OnInfoWindowClickListener mOnInfoWindowClickListener;
    private OnMyLocationChangeListener mOnMyLocationChangeListener;

    /** @param view the map's view, whose size the camera and projection use */
    GoogleMap(View view) {
        mView = view;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        mMarkers.add(marker);
        return marker;
    }

    /** For the host (tests): the markers on the map, in the order they were added. */
    public List<Marker> getMarkers() {
        return mMarkers;
    }

    public void clear() {
        mMarkers.clear();
    }

    /** Moves the camera at once. Bounds are fitted to the view, which must have been laid out. */
    public void animateCamera(CameraUpdate update) {
        if (update.mPosition != null) {
            mCamera = update.mPosition;
            return;
        }
        LatLngBounds bounds = update.mBounds;
        double west = Projection.x(bounds.southwest.longitude);
        double east = Projection.x(bounds.northeast.longitude);
        double north = Projection.y(bounds.northeast.latitude);
        double south = Projection.y(bounds.southwest.latitude);
        double zoom = Math.min(log2((mView.getWidth() - 2 * update.mPadding) / (Projection.WORLD_SIZE * (east - west))),
                log2((mView.getHeight() - 2 * update.mPadding) / (Projection.WORLD_SIZE * (south - north))));
        mCamera = new CameraPosition(new LatLng(Projection.latitude((north + south) / 2), (west + east) * 180 - 180),
                (float) Math.max(0, Math.min(MAX_ZOOM, zoom)));
    }

    public Projection getProjection() {
        return new Projection(mCamera, mView.getWidth(), mView.getHeight());
    }

    public void setMapType(int type) {
        mMapType = type;
    }

    /** For the host (tests): the type the map is drawn in. */
    public int getMapType() {
        return mMapType;
    }

    public void setMyLocationEnabled(boolean enabled) {
        mMyLocationEnabled = enabled;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        mInfoWindowAdapter = adapter;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mOnMarkerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        mOnInfoWindowClickListener = listener;
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        mOnMyLocationChangeListener = listener;
    }

    /**
     * Asks the adapter for the window, or else its contents, and lays it out at its own size to be
     * drawn, as the renderer would.
     */
    @Override
    public void showInfoWindow(Marker marker) {
        View window = mInfoWindowAdapter == null ? null : mInfoWindowAdapter.getInfoWindow(marker);
        if (window == null && mInfoWindowAdapter != null) {
            window = mInfoWindowAdapter.getInfoContents(marker);
        }
        if (window != null) {
            window.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            window.layout(0, 0, window.getMeasuredWidth(), window.getMeasuredHeight());
        }
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }
}
