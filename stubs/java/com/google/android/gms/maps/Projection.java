/* Stand-in for the maps library (com.google.android.gms.maps), a host service: keeps what is set, draws nothing. */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/**
 * Converts between points on the earth and pixels of the map view, in the Mercator projection
 * of the camera at the time the projection was taken.
 */
public final class Projection {

    /** Pixels of the whole earth at zoom 0. */
    static final double WORLD_SIZE = 256;

    private final CameraPosition mCamera;
    private final int mWidth;
    private final int mHeight;

    Projection(CameraPosition camera, int width, int height) {
        mCamera = camera;
        mWidth = width;
        mHeight = height;
    }

    public Point toScreenLocation(LatLng location) {
        double scale = scale();
        return new Point((int) Math.round((x(location.longitude) - x(mCamera.target.longitude)) * scale + mWidth / 2.0),
                (int) Math.round((y(location.latitude) - y(mCamera.target.latitude)) * scale + mHeight / 2.0));
    }

    public LatLng fromScreenLocation(Point point) {
        double scale = scale();
        double x = x(mCamera.target.longitude) + (point.x - mWidth / 2.0) / scale;
        double y = y(mCamera.target.latitude) + (point.y - mHeight / 2.0) / scale;
        return new LatLng(latitude(y), x * 360 - 180);
    }

    private double scale() {
        return WORLD_SIZE * Math.pow(2, mCamera.zoom);
    }

    /** 0 at longitude -180, 1 at 180. */
    static double x(double longitude) {
        return (longitude + 180) / 360;
    }

    /** 0 at the top of the Mercator map, 1 at the bottom. */
    static double y(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static double latitude(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
    }
}
