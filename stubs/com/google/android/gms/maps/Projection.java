// Stand-in for the map renderer (no tiles drawn), written from its callers: the visible region
// of a camera. The view is taken as one square 256-pixel tile: at zoom z it spans 360 / 2^z
// degrees of longitude, and that many times cos(latitude) of latitude, centred on the target.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {

	private final CameraPosition camera;

	Projection(CameraPosition camera) {
		this.camera = camera;
	}

	/** Degrees of longitude the view spans at this zoom. */
	static double span(double zoom) {
		return 360 / Math.pow(2, zoom);
	}

	public VisibleRegion getVisibleRegion() {
		LatLng t = camera.target;
		double halfLng = span(camera.zoom) / 2;
		double halfLat = halfLng * Math.cos(Math.toRadians(t.latitude));
		return new VisibleRegion(new LatLngBounds(new LatLng(t.latitude - halfLat, t.longitude - halfLng),
				new LatLng(t.latitude + halfLat, t.longitude + halfLng)));
	}
}
