/*
 * Stores radars in a point quadtree keyed on longitude and latitude: each node holds one radar and
 * up to four children, one per quadrant around its own coordinates. insert descends by quadrant to
 * an empty slot, so the shape depends on insertion order and nothing rebalances it. nearestRadar
 * compares the distance from a Location to each node's radar with the best results from three of
 * its quadrants. clear drops every radar at once.
 */
package org.syvivia.radartrap.utils;

import android.location.Location;

import org.syvivia.radartrap.Radar;

public class QuadTree {
	
	/**
	 * lon and lat hold the radar's coordinates at insertion and are what every quadrant comparison
	 * uses.
	 */
	private class Node{
		double lon, lat;
		Radar radar; /* dati */
		Node NW;
		Node NE;
		Node SE;
		Node SW;
		
		Node(double x, double y, Radar r){
			lon = x; lat = y; radar = r;
			NW = NE = SE = SW = null;
		}
	}
	
	private Node root = null;
	
	public void clear(){
		root = null;
	}
	
	public boolean isEmpty(){
		return (root == null);
	}
	
	public void insert(Radar r){
		// The recursive insert returns the subtree root, so root changes only when the tree was
		// empty.
		root = insert(root, r.getLon(), r.getLat(), r);
	}
	
	/**
	 * A radar sharing a node's longitude or latitude goes east or north of it, as in nearestRadar.
	 */
	private Node insert(Node root, double x, double y, Radar r){  
		if(root == null){
			return new Node(r.getLon(),r.getLat(),r); /* Arrivati all'esterno */
		}
		// With a node at longitude 10, latitude 45, a radar at (9, 44) goes to SW and one at (10,
		// 44) to SE.
		if(x < root.lon && y < root.lat){
			root.SW = insert(root.SW, x, y, r); /* inserisco ricorsivamente */
		}
		else if(x < root.lon && y >= root.lat){
			root.NW = insert(root.NW, x, y, r);
		}
		else if(x >= root.lon && y < root.lat){
			root.SE = insert(root.SE, x, y, r);
		}
		else if(x >= root.lon && y >= root.lat){
			root.NE = insert(root.NE, x, y, r);
		}
        return root;
	}
	
	public Radar nearestRadar(Location uLoc){
		return nearestRadar(this.root, uLoc.getLongitude(), uLoc.getLatitude(), uLoc);
	}
	
	private Radar nearestRadar(Node root, double x, double y, Location uLoc){
		if(root == null){
			return null;
		}
		Radar n;
		
		// The node's own radar is the starting best; Location.distanceTo gives metres, and each
		// Radar must supply a Location.
		float min = root.radar.getLocation().distanceTo(uLoc);
		Radar minRadar = root.radar;
		
		// Only the query's quadrant and its two neighbours are searched; for a query south-west of
		// a node, NE is never visited. A query sharing the node's longitude or latitude counts as
		// east or north of it.
		if(x < root.lon && y < root.lat){
			
			n = nearestRadar(root.SW, x, y, uLoc);
			if( n != null){
				float newDist = n.getLocation().distanceTo(uLoc);
				// Strict less-than keeps the earlier candidate on equal distances, so the node's
				// own radar wins ties and the order of the three searches decides between equally
				// close subtrees.
				if(newDist < min){
					min = newDist;
					minRadar = n;
				}
			}
			
			n = nearestRadar(root.SE, x, y, uLoc);
			if( n != null){
				float newDist = n.getLocation().distanceTo(uLoc);
				if(newDist < min){
					min = newDist;
					minRadar = n;
				}
			}
			
			n = nearestRadar(root.NW, x, y, uLoc);
			if( (n != null) ){
				float newDist = n.getLocation().distanceTo(uLoc);
				if(newDist < min){
					min = newDist;
					minRadar = n;
				}
			}
			
		}

		else if(x < root.lon && y >= root.lat){
			
			n = nearestRadar(root.NW, x, y, uLoc);
			if( n != null){
				float newDist = n.getLocation().distanceTo(uLoc);
				if(newDist < min){
					min = newDist;
					minRadar = n;
				}
			}
			
			n = nearestRadar(root.SW, x, y, uLoc);
			if( n != null){
				float newDist = n.getLocation().distanceTo(uLoc);
				if(newDist < min){
					min = newDist;
					minRadar = n;
				}
			}
			
			n = nearestRadar(root.NE, x, y, uLoc);
			if( n != null){
				float newDist = n.getLocation().distanceTo(uLoc);
				if(newDist < min){
					min = newDist;
					minRadar = n;
				}
			}
		}
		else if(x >= root.lon && y < root.lat){
			
			n = nearestRadar(root.SE, x, y, uLoc);
			if( n != null){
				float newDist = n.getLocation().distanceTo(uLoc);
				if(newDist < min){
					min = newDist;
					minRadar = n;
				}
			}
			
			n = nearestRadar(root.NE, x, y, uLoc);
			if( n != null){
				float newDist = n.getLocation().distanceTo(uLoc);
				if(newDist < min){
					min = newDist;
					minRadar = n;
				}
			}
			
			n = nearestRadar(root.SW, x, y, uLoc);
			if( (n != null) ){
				float newDist = n.getLocation().distanceTo(uLoc);
				if(newDist < min){
					min = newDist;
					minRadar = n;
				}
			}
		}
		else if(x >= root.lon && y >= root.lat){
			
			n = nearestRadar(root.NE, x, y, uLoc);
			if( n != null){
				float newDist = n.getLocation().distanceTo(uLoc);
				if(newDist < min){
					min = newDist;
					minRadar = n;
				}
			}
			
			n = nearestRadar(root.NW, x, y, uLoc);
			if( (n != null) ){
				float newDist = n.getLocation().distanceTo(uLoc);
				if(newDist < min){
					min = newDist;
					minRadar = n;
				}
			}
			
			n = nearestRadar(root.SE, x, y, uLoc);
			if( (n != null) ){
				float newDist = n.getLocation().distanceTo(uLoc);
				if(newDist < min){
					min = newDist;
					minRadar = n;
				}
			}
		}
		// An empty subtree yields null, which each branch above skips; from the public method,
		// null means the tree is empty.
		return minRadar;
	}
}
