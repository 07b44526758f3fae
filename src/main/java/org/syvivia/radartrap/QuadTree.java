/*
 * Stores speed cameras in a point quad tree keyed on longitude as x and latitude as y, and answers
 * nearest-camera queries. Each node holds one camera and splits the plane around it into four
 * child quadrants. insert walks down by comparing coordinates with each node, and nearestRadar
 * walks the same way while comparing distances.
 */
package org.syvivia.radartrap;

import android.location.Location;

/**
 * Implementation of quad tree for the speed camera database
 * 
 * @category org.syvivia.radartrap
 */

public class QuadTree {
	
	//-----------------------------
	// VARIABLES
	//-----------------------------
	/** the starting node */
	private Node root = null;
	
	// Node class
	private class Node {
		/** X and Y */
		double lon, lat;
		/** Reference to the speed camera */
		Radar radar;
		/** NW NE  ^ SW SE */
		Node NW, NE, SE, SW;
		
		Node(double lon, double lat, Radar radar) {
			this.lon = lon;
			this.lat = lat;
			this.radar = radar;
			NW = NE = SE = SW = null;
		}
	}
	
	/**
	 * Clears the tree's root
	 */
	public void clear() {
		root = null;
	}
	
	public boolean isEmpty() {
		return root == null;
	}
	
	public void insert(Radar radar) {
		// The recursive insert returns the subtree's root, so the first insert into an empty tree
		// sets root here.
		root = insert(root, radar.getLon(), radar.getLat(), radar);
	}
	
	// Insert
	private Node insert(Node root, double lon, double lat, Radar radar) {
		// A null subtree becomes a new leaf. A camera whose longitude or latitude equals a node's
		// matches none of the four branches and is not stored, so exact duplicates are dropped.
		if (root == null){
			root = new Node(radar.getLon(), radar.getLat(), radar);
		} else if (lon < root.lon && lat < root.lat) {
			root.SW = insert(root.SW, lon, lat, radar);
		} else if (lon < root.lon && lat > root.lat) {
			root.NW = insert(root.NW, lon, lat, radar);
		} else if (lon > root.lon && lat < root.lat) {
			root.SE = insert(root.SE, lon, lat, radar);
		} else if (lon > root.lon && lat > root.lat){
			root.NE = insert(root.NE, lon, lat, radar);
		} 
		
		return root;
	}

	// Gets the nearest speedcamera to the input location's coordinates
	public Radar nearestRadar(Location location) {
		return nearestRadar(root, location.getLongitude(), location.getLatitude(), location);
	}

	/**
	 * Searches the node and its neighbouring quadrants for the speed camera nearest to the location
	 */
	private Radar nearestRadar(Node root, double lon, double lat, Location location) {
		
		// An empty subtree returns null, which callers skip; on an empty tree the public method
		// returns null.
		if (root == null) {
			return null;
		} else {
			
			// Distances come from Location.distanceTo in metres, and the node's own camera is the
			// starting best.
			float
				dist	= root.radar.getLocation().distanceTo(location),
				tmp;
			
			Radar radar = root.radar,
				  res;
		
			// The query point's quadrant is searched first, then the two quadrants sharing a side
			// with it; the diagonal quadrant is not searched. For a point west and south of the
			// node that order is SW, SE, then NW. The third result does not update dist since
			// nothing is compared after it.
			if (lon < root.lon && lat < root.lat) {
				
				res = nearestRadar(root.SW, lon, lat, location);
				if (res != null && (tmp = res.getLocation().distanceTo(location)) < dist) {
					dist = tmp;
					radar = res;
				}
				
				res = nearestRadar(root.SE, lon, lat, location);
				if (res != null && (tmp = res.getLocation().distanceTo(location)) < dist) {
					dist = tmp;
					radar = res;
				}
				
				res = nearestRadar(root.NW, lon, lat, location);
				if (res != null && (tmp = res.getLocation().distanceTo(location)) < dist) {
					radar = res;
				}

			} else if (lon < root.lon && lat > root.lat) {
				
				res = nearestRadar(root.NW, lon, lat, location);
				if (res != null && (tmp = res.getLocation().distanceTo(location)) < dist) {
					dist = tmp;
					radar = res;
				}
				
				res = nearestRadar(root.SW, lon, lat, location);
				if (res != null && (tmp = res.getLocation().distanceTo(location)) < dist) {
					dist = tmp;
					radar = res;
				}

				res = nearestRadar(root.NE, lon, lat, location);
				if (res != null && (tmp = res.getLocation().distanceTo(location)) < dist) {
					radar = res;
				}
			
			} else if (lon > root.lon && lat < root.lat) {
		
				res = nearestRadar(root.SE, lon, lat, location);
				if (res != null && (tmp = res.getLocation().distanceTo(location)) < dist) {
					dist = tmp;
					radar = res;
				}
				
				res = nearestRadar(root.NE, lon, lat, location);
				if (res != null && (tmp = res.getLocation().distanceTo(location)) < dist) {
					dist = tmp;
					radar = res;
				}
				
				res = nearestRadar(root.SW, lon, lat, location);
				if (res != null && (tmp = res.getLocation().distanceTo(location)) < dist) {
					radar = res;
				}

			} else if (lon > root.lon && lat > root.lat) {
				
				res = nearestRadar(root.NE, lon, lat, location);
				if (res != null && (tmp = res.getLocation().distanceTo(location)) < dist) {
					dist = tmp;
					radar = res;
				}
				
				res = nearestRadar(root.NW, lon, lat, location);
				if (res != null && (tmp = res.getLocation().distanceTo(location)) < dist) {
					dist = tmp;
					radar = res;
				}
				
				res = nearestRadar(root.SE, lon, lat, location);
				if (res != null && (tmp = res.getLocation().distanceTo(location)) < dist) {
					radar = res;
				}
			}
			
			// If the point shares a longitude or latitude with the node, no branch applies and the
			// node's own camera is returned without looking at its children.
			return radar;
		}
	}
}
