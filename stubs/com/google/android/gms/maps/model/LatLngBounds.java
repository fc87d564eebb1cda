// Stand-in for the map renderer (no tiles drawn), written from its callers: a box from its
// south-west to its north-east corner; the Builder grows it to hold every point included.
package com.google.android.gms.maps.model;

public final class LatLngBounds {

	public final LatLng southwest;
	public final LatLng northeast;

	/**
	 * No check that south lies at or below north, unlike the library, which throws
	 * IllegalArgumentException.
	 */
	public LatLngBounds(LatLng southwest, LatLng northeast) {
		this.southwest = southwest;
		this.northeast = northeast;
	}

	public boolean contains(LatLng point) {
		double lng = point.longitude;
		return southwest.latitude <= point.latitude && point.latitude <= northeast.latitude
				&& (southwest.longitude <= northeast.longitude ? southwest.longitude <= lng && lng <= northeast.longitude
						: southwest.longitude <= lng || lng <= northeast.longitude);
	}

	public LatLng getCenter() {
		double east = northeast.longitude < southwest.longitude ? northeast.longitude + 360 : northeast.longitude;
		return new LatLng((southwest.latitude + northeast.latitude) / 2, (southwest.longitude + east) / 2);
	}

	@Override
	public String toString() {
		return "LatLngBounds{southwest=" + southwest + ", northeast=" + northeast + "}";
	}

	public static final class Builder {

		private double south = Double.POSITIVE_INFINITY, north = Double.NEGATIVE_INFINITY;
		private double west = Double.POSITIVE_INFINITY, east = Double.NEGATIVE_INFINITY;

		public Builder include(LatLng point) {
			south = Math.min(south, point.latitude);
			north = Math.max(north, point.latitude);
			// Plain min and max, so unlike the library's Builder the box never wraps across the
			// 180th meridian.
			west = Math.min(west, point.longitude);
			east = Math.max(east, point.longitude);
			return this;
		}

		public LatLngBounds build() {
			if (south > north) {
				throw new IllegalStateException("no included points");
			}
			return new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
		}
	}
}
