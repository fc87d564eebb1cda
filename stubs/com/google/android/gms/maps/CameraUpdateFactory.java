// Stand-in for the map renderer (no tiles drawn), written from its callers: makes camera
// moves. newLatLngBounds centres on the bounds at the highest zoom whose visible region (see
// Projection) holds them; the padding is not used, as the stand-in has no view size.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

	private CameraUpdateFactory() {
	}

	public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
		return new CameraUpdate() {
			@Override
			CameraPosition apply(CameraPosition from) {
				return CameraPosition.fromLatLngZoom(latLng, zoom);
			}
		};
	}

	public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, int padding) {
		return new CameraUpdate() {
			@Override
			CameraPosition apply(CameraPosition from) {
				LatLng center = bounds.getCenter();
				double lng = bounds.northeast.longitude - bounds.southwest.longitude;
				double lat = (bounds.northeast.latitude - bounds.southwest.latitude) / Math.cos(Math.toRadians(center.latitude));
				// A hair wider than the bounds, so rounding never leaves a corner just outside.
				double needed = Math.max(lng < 0 ? lng + 360 : lng, lat) * 1.0001;
				return CameraPosition.fromLatLngZoom(center, (float) (Math.log(Projection.span(0) / needed) / Math.log(2)));
			}
		};
	}
}
