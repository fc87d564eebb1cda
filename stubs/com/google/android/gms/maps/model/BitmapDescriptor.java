// Stand-in for the map renderer (no tiles drawn), written from its callers: a marker icon,
// known by its drawable resource id; two descriptors of the same resource are equal.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

	private final int resourceId;

	BitmapDescriptor(int resourceId) {
		this.resourceId = resourceId;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof BitmapDescriptor && ((BitmapDescriptor) o).resourceId == resourceId;
	}

	@Override
	public int hashCode() {
		return resourceId;
	}

	@Override
	public String toString() {
		return "BitmapDescriptor{resourceId=0x" + Integer.toHexString(resourceId) + "}";
	}
}
