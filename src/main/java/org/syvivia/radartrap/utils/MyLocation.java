package org.syvivia.radartrap.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.LinkedList;

/**
 * Tracks the position from the GPS and network providers, or from a location the user sets. Each
 * accepted location is passed to the registered listeners.
 */
public class MyLocation implements LocationListener{
	
	private LocationManager locationManager;
	
	// Track is Localization Updating
	private boolean isUpdating;
	
	// To know if the user set manually his location or not
	private boolean isFixedLocation;
	
	// Track if the Fix Location received is Coming from GPS Provider (and not Network)
	private boolean isGPSFix;
	
	// Represents the last Location
	private Location currentLocation;
	
	private float currentAccuracy;
	
	// List to notify every time the user position is updated
	private LinkedList<OnPositionChangeListener> toNotify = new LinkedList<OnPositionChangeListener>();
	
	public interface OnPositionChangeListener{
		public void onLocationChange(Location currentLocation);
	}
	

	public MyLocation(Context context){
		 locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		 isUpdating = false;
		 isFixedLocation = false;
		 isGPSFix = false;
		 
		 // Updates start as soon as the object is built. requestLocationUpdates without a Looper
		 // argument needs the calling thread to have one.
		 this.requestUpdates();
	}
	
	// Method to enable the localization process
	public void requestUpdates(){
		
		/* already requesting updates */
		if (isUpdating)
			return;
		
		try{
			// A minimum time and distance of 0 ask for every fix the providers produce.
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
		}
		catch (Exception e){
            e.printStackTrace();
		}
		try{
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
		}
		catch (Exception e){
            e.printStackTrace();
		}
		
		// The flag is set even if a request threw, so requestUpdates then returns early until
		// cancelUpdates runs.
		isUpdating = true;
	}
	
	public boolean isGPSProviderActive(){
		return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}
	
	// Method to disable the localization process
	public void cancelUpdates(){
		
		/* not requesting updates */
		if (!isUpdating)
			return;
		
		locationManager.removeUpdates(this);
		// Clearing isGPSFix lets the first network fix be accepted after updates restart.
		isGPSFix = false;
		isUpdating = false;
	}
	
	public boolean isLocalizationActive(){
		return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
				locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}
	
	public Location getLastLocation(){
		return currentLocation;
	}
	
	public float getLastAccuracy(){
		return currentAccuracy;
	}

	// If a provider is disabled
	@Override
	public void onProviderDisabled(String provider){
		
	}
	
	// If a provider is enabled
	@Override
	public void onProviderEnabled(String provider){
		
	}

	// If status of a provider changes
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		
	} 
	
	// Location Listener callback
	@Override
	synchronized public void onLocationChanged(Location location){
		
		/* GPS_Provider Fix received and the new fix is coming from NETWORK_PROVIDER -> discard */
		if (isGPSFix && location.getProvider().equals(LocationManager.NETWORK_PROVIDER))
			return;
		
		/* update current location */
		this.currentLocation = location;
		currentAccuracy = location.getAccuracy();
		
		// Once a GPS fix arrives, network fixes are ignored until cancelUpdates clears the flag,
		// so a coarser fix never replaces a GPS one.
		if (location.getProvider().equals(LocationManager.GPS_PROVIDER))
			isGPSFix = true;
		else
			isGPSFix = false;
		
		/* notify any registered client, if any */
		if (toNotify.size() > 0)
			notifyAllClients();
	}
	
	/**
	 * Listeners are kept in a plain list, so registering the same one twice notifies it twice.
	 */
	public void registerNotification(OnPositionChangeListener oPC){
		toNotify.add(oPC);
	}
	
	public void unregisterNotification(OnPositionChangeListener oPC){
		toNotify.remove(oPC);
	}
	
	/**
	 * Listeners run on the thread that delivered the location. A listener must not register or
	 * unregister from inside its callback, because the list is being iterated.
	 */
	synchronized public void notifyAllClients(){
		for(OnPositionChangeListener oPC : toNotify)
			oPC.onLocationChange(currentLocation);
	}
	
	/**
	 * The first manual location stops provider updates so that real fixes cannot overwrite it;
	 * later calls only replace the location. Routing it through onLocationChanged also notifies
	 * the listeners.
	 */
	synchronized public void setFixedLocation(Location userLocation){
		
		// first time set = cancel updates
		if(!isFixedLocation){
			this.cancelUpdates();
			isFixedLocation = true;
		}
		
		this.onLocationChanged(userLocation);
	}
	
	/**
	 * Restarts provider updates. The last manual location stays current until a new fix arrives.
	 */
	public void cancelFixedLocation(){
		
		/* no fixed location set */
		if (!isFixedLocation)
			return;
		
		// request new Updates
		this.requestUpdates();
		isFixedLocation = false;
	}
	
	public boolean isFixedLocation(){
		return isFixedLocation;
	}
	
	public boolean isGPSFix(){
		return isGPSFix;
	}
}
