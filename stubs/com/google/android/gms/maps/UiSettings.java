// Stand-in for the map renderer (no tiles drawn), written from its callers: the map's gesture
// and button settings, kept as set.
package com.google.android.gms.maps;

public final class UiSettings {

	private boolean myLocationButton = true, rotate = true, scroll = true, tilt = true, zoom = true;

	UiSettings() {
	}

	public void setMyLocationButtonEnabled(boolean enabled) {
		myLocationButton = enabled;
	}

	public void setRotateGesturesEnabled(boolean enabled) {
		rotate = enabled;
	}

	public void setScrollGesturesEnabled(boolean enabled) {
		scroll = enabled;
	}

	public void setTiltGesturesEnabled(boolean enabled) {
		tilt = enabled;
	}

	public void setZoomGesturesEnabled(boolean enabled) {
		zoom = enabled;
	}

	public boolean isMyLocationButtonEnabled() {
		return myLocationButton;
	}

	public boolean isRotateGesturesEnabled() {
		return rotate;
	}

	public boolean isScrollGesturesEnabled() {
		return scroll;
	}

	public boolean isTiltGesturesEnabled() {
		return tilt;
	}

	public boolean isZoomGesturesEnabled() {
		return zoom;
	}
}
