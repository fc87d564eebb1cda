// Stand-in for the map renderer (no tiles drawn), written from its callers: a camera move, as
// the new camera position it gives from the current one.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public abstract class CameraUpdate {

	CameraUpdate() {
	}

	abstract CameraPosition apply(CameraPosition from);
}
