package dk.tallazo.coop.generic.core;

import android.location.Location;
import android.location.LocationListener;

/**
 * Interface for last location finder
 * 
 */
public interface ILastLocationFinder {

	/**
	 * Get's last best location.
	 * 
	 * @param minDistance
	 *            minimum distance
	 * @param minTime
	 *            minimum time
	 * @return the last best location
	 */
	public Location getLastBestLocation(int minDistance, long minTime);

	/**
	 * Sets changed location listener.
	 * 
	 * @param changedLocationListener
	 *            listener for location changes
	 */
	public void setChangedLocationListener(LocationListener changedLocationListener);

	/**
	 * Closes last location finder.
	 */
	public void cancel();
}
