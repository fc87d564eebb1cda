// Stand-in for the map clustering utility (no tiles drawn), written from its callers: on each new
// clustering, takes the previous markers off the map and adds a marker per cluster of more than
// four items, or else one per item (its options first handed to onBeforeClusterItemRendered); it
// knows the item or cluster behind each marker.
package com.google.maps.android.clustering.view;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class DefaultClusterRenderer<T extends ClusterItem> {

	private static final int MIN_CLUSTER_SIZE = 4;

	private final GoogleMap map;
	private final Map<Marker, T> itemMarkers = new HashMap<Marker, T>();
	private final Map<Marker, Cluster<T>> clusterMarkers = new HashMap<Marker, Cluster<T>>();

	public DefaultClusterRenderer(Context context, GoogleMap map, ClusterManager<T> clusterManager) {
		this.map = map;
	}

	public void onClustersChanged(Set<? extends Cluster<T>> clusters) {
		for (Marker marker : itemMarkers.keySet()) {
			marker.remove();
		}
		for (Marker marker : clusterMarkers.keySet()) {
			marker.remove();
		}
		itemMarkers.clear();
		clusterMarkers.clear();
		for (Cluster<T> cluster : clusters) {
			if (cluster.getItems().size() > MIN_CLUSTER_SIZE) {
				clusterMarkers.put(map.addMarker(new MarkerOptions().position(cluster.getPosition())), cluster);
				continue;
			}
			for (T item : cluster.getItems()) {
				MarkerOptions options = new MarkerOptions().position(item.getPosition());
				onBeforeClusterItemRendered(item, options);
				itemMarkers.put(map.addMarker(options), item);
			}
		}
	}

	/** Leaves the default marker icon. */
	protected void onBeforeClusterItemRendered(T item, MarkerOptions markerOptions) {
	}

	public T getClusterItem(Marker marker) {
		return itemMarkers.get(marker);
	}

	public Cluster<T> getCluster(Marker marker) {
		return clusterMarkers.get(marker);
	}
}
