// Stand-in for the map clustering utility (no tiles drawn), written from its callers: keeps the items;
// cluster() groups them and hands the groups to the renderer, which puts their markers on the
// map. Items are grouped on a grid whose cell is 100 of the 256 pixels of the view (see
// Projection) at the camera's whole zoom level; a new zoom level groups them again.
package com.google.maps.android.clustering;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

public class ClusterManager<T extends ClusterItem> {

	private final GoogleMap map;
	private final List<T> items = new ArrayList<T>();
	private DefaultClusterRenderer<T> renderer;
	private OnClusterClickListener<T> onClusterClickListener;
	private int clusteredZoom = -1;

	public interface OnClusterClickListener<T extends ClusterItem> {
		boolean onClusterClick(Cluster<T> cluster);
	}

	public ClusterManager(Context context, GoogleMap map) {
		this.map = map;
		renderer = new DefaultClusterRenderer<T>(context, map, this);
	}

	public void setRenderer(DefaultClusterRenderer<T> renderer) {
		this.renderer = renderer;
	}

	public void setOnClusterClickListener(OnClusterClickListener<T> listener) {
		onClusterClickListener = listener;
	}

	public void clearItems() {
		items.clear();
	}

	public void addItems(Collection<T> items) {
		this.items.addAll(items);
	}

	public void cluster() {
		clusteredZoom = (int) map.getCameraPosition().zoom;
		double cell = 360 / Math.pow(2, clusteredZoom) * 100 / 256;
		Map<String, StaticCluster<T>> cells = new LinkedHashMap<String, StaticCluster<T>>();
		for (T item : items) {
			LatLng p = item.getPosition();
			String key = Math.floor(p.latitude / cell) + "/" + Math.floor(p.longitude / cell);
			StaticCluster<T> cluster = cells.get(key);
			if (cluster == null) {
				cells.put(key, cluster = new StaticCluster<T>(p));
			}
			cluster.items.add(item);
		}
		renderer.onClustersChanged(new LinkedHashSet<Cluster<T>>(cells.values()));
	}

	public void onCameraChange(CameraPosition position) {
		if ((int) position.zoom != clusteredZoom) {
			cluster();
		}
	}

	public boolean onMarkerClick(Marker marker) {
		Cluster<T> cluster = renderer.getCluster(marker);
		return cluster != null && onClusterClickListener != null && onClusterClickListener.onClusterClick(cluster);
	}

	private static class StaticCluster<T extends ClusterItem> implements Cluster<T> {

		private final LatLng position;
		final List<T> items = new ArrayList<T>();

		StaticCluster(LatLng position) {
			this.position = position;
		}

		@Override
		public LatLng getPosition() {
			return position;
		}

		@Override
		public Collection<T> getItems() {
			return items;
		}
	}
}
