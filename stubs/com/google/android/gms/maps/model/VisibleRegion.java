// Stand-in for the map renderer (no tiles drawn), written from its callers: the part of the
// world the camera shows (see Projection).
package com.google.android.gms.maps.model;

public final class VisibleRegion {

	public final LatLngBounds latLngBounds;

	public VisibleRegion(LatLngBounds latLngBounds) {
		this.latLngBounds = latLngBounds;
	}
}
