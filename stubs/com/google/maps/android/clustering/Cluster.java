// Stand-in for the map clustering utility (no tiles drawn), written from its callers: items grouped
// under one marker, placed at the first item's position.
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

import java.util.Collection;

public interface Cluster<T extends ClusterItem> {

	LatLng getPosition();

	Collection<T> getItems();
}
