// Stand-in for the map renderer (no tiles drawn), written from its callers: a marker on a
// GoogleMap, with its position and icon; remove() takes it off the map. getIcon() is not in the
// real API: it lets the icon set be read back.
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class Marker {

	private final LatLng position;
	private BitmapDescriptor icon;
	private final Collection<Marker> map;

	/** Made by GoogleMap.addMarker, which hands the collection of its markers. */
	public Marker(MarkerOptions options, Collection<Marker> map) {
		position = options.getPosition();
		icon = options.getIcon();
		this.map = map;
	}

	public LatLng getPosition() {
		return position;
	}

	public void setIcon(BitmapDescriptor icon) {
		this.icon = icon;
	}

	public BitmapDescriptor getIcon() {
		return icon;
	}

	public void remove() {
		map.remove(this);
	}

	@Override
	public String toString() {
		return "Marker{" + position + ", " + icon + "}";
	}
}
