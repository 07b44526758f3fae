package org.syvivia.radartrap;

/**
 * This stub class provides access to constants found in the app's AndroidManifest.xml file.
 * 
 */
public final class Manifest {
	
	/**
	 * Stub class providing constants for this app's permissions.
	 */
	public static final class permission {

		/**
		 * Permission name: the package name plus ".permission.MAPS_RECEIVE".
		 */
		public static final String MAPS_RECEIVE ="org.syvivia.radartrap.permission.MAPS_RECEIVE";
	}
}
