package org.syvivia.radartrap;

import android.location.Location;

/**
 * Interface created to manage the change of position
 * 
 * @category org.syvivia.radartrap
 */

public interface OnPositionChangeListener {
	
	/**
	 * Receives the new Location after a change of position.
	 */
	public void onLocationChange(Location location);

}
