// Stand-in for the map clustering utility (no tiles drawn), written from its callers: an item that has
// a place on the map.
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

public interface ClusterItem {

	LatLng getPosition();
}
