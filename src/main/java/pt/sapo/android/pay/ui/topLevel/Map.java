/*
 * Shows points of interest as clustered markers on a map stacked above a list, with a search list
 * that can replace both. The activity hosts one map fragment and forwards back presses and search
 * text to it. When the location client connects, the fragment sets up the nested map, centres it
 * on the last fix or a fixed default, and loads nearby POIs page by page into both the cluster
 * manager and the list adapter. Camera moves in full-screen map mode trigger a debounced reload of
 * the POIs inside the visible bounds. Marker, cluster and detail-area clicks share the selection
 * fields, and resetSelectedMarkers restores icons and hides the detail area.
 */
package pt.sapo.android.pay.ui.topLevel;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import pt.sapo.android.pay.R;
import pt.sapo.android.pay.ui.adapter.MapListAdapter;
import pt.sapo.android.pay.utils.MapUtils;
import pt.sapo.android.pay.utils.ui.RobotoRegularTextView;
import pt.sapo.android.pay.walletpt.sdk.MyPtPay;
import pt.sapo.android.pay.walletpt.sdk.jsonobjects.POIsResponse;
import pt.sapo.android.pay.walletpt.sdk.jsonobjects.Poi;
import pt.sapo.android.paysdk.jsonobjects.exceptions.PayException;
import pt.sapo.android.sapokit.analytics.Log;
import pt.sapo.mobile.android.sapokit.annotation.Background;
import pt.sapo.mobile.android.sapokit.annotation.RunOnUiThread;
import pt.sapo.mobile.android.sapokit.annotation.Timestamp;

/**
 * Activity that puts a MyMapFragment into the content frame and wires the toolbar SearchView to
 * it; the fragment holds all map, list and search state.
 */
public class Map extends TopLevelActivity implements SearchView.OnQueryTextListener {
    private static final String TAG = Map.class.getSimpleName();

    // Lisbon latitude="38.730423" longitude="-9.146677"
    private static final double LATITUDE = 38.730423D;
    private static final double LONGITUDE = -9.146677D;

    /**
     * Page numbering for the POI service starts at 1; each page holds up to
     * DEFAULT_RECORDS_PER_PAGE entries.
     */
    public final static int DEFAULT_PAGE_NUMBER = 1;
    public static final int DEFAULT_RECORDS_PER_PAGE = 100;

    /**
     * Search radius passed with every coordinate query, so paging covers a wide area around the
     * chosen point.
     */
    private static final int DEFAULT_RADIUS = 1000000;
    /**
     * Zoom level for the first camera placement on connect or connection failure.
     */
    private static final int DEFAULT_ZOOM = 14;
    /**
     * Search only starts once the query has at least this many characters; shorter text still
     * switches the view to the search list.
     */
    private static final int MIN_CHARS_TO_SEARCH = 2;
    public static final int DEFAULT_SEARCH_QUERY_RESULTS = 10;

    private MyMapFragment mapFragment;

    public SearchView searchView;
    public MenuItem searchMenu;

    @Timestamp
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A new fragment is created on each onCreate and replaces whatever occupies the content
        // frame.
        mapFragment = new MyMapFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, mapFragment).commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_maps, menu);
        // searchMenu and searchView are re-resolved on every call, so after invalidateOptionsMenu
        // they point to the freshly inflated menu.
        searchMenu = menu.findItem(R.id.menu_search);
        searchView = (SearchView) searchMenu.getActionView();
        searchView.setOnQueryTextListener(this);
        searchView.setIconifiedByDefault(true);
        // Starts collapsed, so the map is visible and onBackPressed reaches the fragment until the
        // user opens search.
        searchView.onActionViewCollapsed();
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Restores the map container and clears the search results; returning false lets
                // the SearchView carry out its normal collapse.
                mapFragment.showMap();
                return false;
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Forces onCreateOptionsMenu to run again, rebuilding the search item in its collapsed
        // state.
        invalidateOptionsMenu();
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        // An expanded search is collapsed first, so one back press closes search and a later one
        // goes to the fragment's layout logic. searchView must already exist, which holds once the
        // options menu has been created.
        if (!searchView.isIconified()) {
            searchView.setIconified(true);
            return;
        }
        mapFragment.onBackPressed();
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit handling to the SearchView; results already follow each
        // text change.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Empty text, such as after clearing the field, keeps the current view and sends no query.
        if (!TextUtils.isEmpty(newText)) {
            mapFragment.showSearch();
            mapFragment.onQueryTextChange(newText);
        }
        return false;
    }

    /**
     * Map fragment that owns the location client, the nested GoogleMap and its cluster manager,
     * the POI list below the map and the search list. It moves between three layouts: default (map
     * and list both shown), map full screen (gestures on, list hidden) and list full screen (map
     * hidden).
     */
    public static class MyMapFragment extends SupportMapFragment implements GoogleApiClient.ConnectionCallbacks,
            GoogleApiClient.OnConnectionFailedListener, GoogleMap.OnMarkerClickListener, LocationListener {

        /**
         * Layout weights handed to LinearLayout params: 12 for the full-screen map, 13 for the
         * full-screen list, and in the default layout 5 for the map against 8 for the list.
         */
        private static final float MAP_WEIGHT_FULLSCREEN = 12;
        private static final float LIST_WEIGHT_FULLSCREEN = MAP_WEIGHT_FULLSCREEN + 1;
        private static final float MAP_WEIGHT_NORMAL = 5;
        private static final float LIST_WEIGHT_NORMAL = MAP_WEIGHT_NORMAL + 3;
        /**
         * Debounce delay in milliseconds: a bounds query runs only after the camera has stayed
         * still for 1200 ms, since each camera change cancels the pending one.
         */
        private static final long DELTA_BETWEEN_TILT = 1200;

        private GoogleApiClient googleApiClient;
        private View fragView;
        private View mapFullContainer;
        private View mapContainer;
        private View listContainer;
        private View poiDestailsArea;
        /**
         * Null until setUpMapIfNeeded resolves it from the nested map fragment; many methods
         * dereference it and assume setup has run.
         */
        GoogleMap googleMap;
        ClusterManager<Poi> clusterManager;
        private PoiRenderer poiRenderer;

        private RecyclerView recyclerView;
        private RecyclerView.LayoutManager layoutManager;

        /**
         * Current selection, used by the detail-area click: a single POI opens its detail screen,
         * a cluster fills the list with its items.
         */
        Poi selectedPoi;
        Cluster<Poi> selectedPoiCluster;
        /**
         * True while the list shows only a cluster's items, so the next return to the default
         * layout reloads the list by coordinates even when updateList is false.
         */
        boolean listOnlyCluster;
        boolean mapIsInFullMode;
        boolean listIsInFullMode;
        private MapListAdapter adapter;

        private View showListArea;
        private View showMapArea;

        private static final long LOCATION_UPDATE_INTERVAL = 20000;
        private static final long LOCATION_FASTEST_UPDATE_INTERVAL = 10000;
        private LocationRequest locationRequest;
        /**
         * Created anew in onStart; it carries only the delayed bounds queries, and
         * stopPoisRequestsWhenPossible drops everything queued on it.
         */
        Handler requestPoisHandler;
        private View searchFullContainer;
        private RecyclerView searchRecyclerView;
        private RecyclerView.LayoutManager searchLayoutManager;
        private MapListAdapter searchAdapter;
        private RobotoRegularTextView listHeaderLeft;
        private RobotoRegularTextView listHeaderRight;
        /**
         * Markers currently shown with the selected icon, each mapped to the drawable id of its
         * normal icon so resetSelectedMarkers can put it back.
         */
        private HashMap<Marker, Integer> selectedMarkers;
        /**
         * Point used for distances and as a candidate centre when the default layout reloads; set
         * on connect, on connection failure and on each location update.
         */
        private LatLng currentLocationToUse;
        /**
         * Extra point the zoom-to-fit bounds include besides the POIs, so the user's position or
         * the map centre stays in view.
         */
        private LatLng positionToIncludeInZoom;
        private List<Poi> temporaryListOfPois;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            super.onCreateView(inflater, container, savedInstanceState);

            fragView = inflater.inflate(R.layout.map_fragment, container, false);
            mapFullContainer = fragView.findViewById(R.id.map_fragment);
            mapContainer = fragView.findViewById(R.id.map_container);
            showListArea = fragView.findViewById(R.id.show_list_area);
            listContainer = fragView.findViewById(R.id.list_container);
            poiDestailsArea = fragView.findViewById(R.id.poi_details_area);
            showMapArea = fragView.findViewById(R.id.show_map_click_area);
            listHeaderLeft = (RobotoRegularTextView) fragView.findViewById(R.id.map_list_header_left);
            listHeaderRight = (RobotoRegularTextView) fragView.findViewById(R.id.map_list_header_right);

            recyclerView = (RecyclerView) fragView.findViewById(R.id.recycler_view);
            // Both lists share the same setup: fixed size and a vertical LinearLayoutManager.
            recyclerView.setHasFixedSize(true);
            layoutManager = new LinearLayoutManager(getActivity());
            recyclerView.setLayoutManager(layoutManager);

            searchRecyclerView = (RecyclerView) fragView.findViewById(R.id.search_recycler_view);
            searchRecyclerView.setHasFixedSize(true);
            searchLayoutManager = new LinearLayoutManager(getActivity());
            searchRecyclerView.setLayoutManager(searchLayoutManager);

            // Listeners are attached here because they need views found above; the selection map
            // is created in the same pass so resetSelectedMarkers finds it.
            setOnClickListeners();
            selectedMarkers = new HashMap<Marker, Integer>();

            return fragView;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
        }

        @Override
        public void onStart() {
            super.onStart();
            // Only the flag is reset here; the layout and map gestures are left as they are.
            mapIsInFullMode = false;
            // The handler must exist before onPause or a camera change uses it.
            requestPoisHandler = new Handler();
            // Updates removed in onStop start again here once the client is connected.
            if (googleApiClient != null && googleApiClient.isConnected() &&
                    ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                startLocationUpdates();
            }
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // A new location client is built and connected each time the view is created;
            // onDestroyView disconnects it.
            buildGoogleApiClient();
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            // Request code 0 matches the request made in setUpMapIfNeeded. Both results must be
            // granted, index 0 for fine and index 1 for coarse location, in the order they were
            // requested.
            if (grantResults.length > 0 && requestCode == 0) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    if (googleMap != null) {
                        googleMap.setMyLocationEnabled(true);
                    }
                    startLocationUpdates();
                }
            }
        }

        @Override
        public void onPause() {
            super.onPause();
            // Queued bounds queries are dropped so none runs while paused, and any highlighted
            // marker goes back to its normal icon.
            stopPoisRequestsWhenPossible();
            resetSelectedMarkers();
        }

        @Override
        public void onStop() {
            super.onStop();
            // Location updates stop while the fragment is not visible; onStart restarts them if
            // the client is still connected and both permissions are held.
            stopLocationUpdates();
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            if (googleApiClient != null) {
                googleApiClient.disconnect();
            }
        }

        /**
         * Leaving the map full-screen layout reloads the list by coordinates, while leaving the
         * list full-screen layout keeps the list unless it only showed a cluster. In the default
         * layout, back finishes the activity.
         */
        public void onBackPressed() {
            if (mapIsInFullMode || listIsInFullMode) {
                setDefaultLayout(mapIsInFullMode);
            } else {
                getActivity().finish();
            }
        }

        private void setOnClickListeners() {
            poiDestailsArea.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A single POI takes priority over a cluster; the highlight is reset before
                    // leaving, and nothing starts if no detail intent can be built for the POI.
                    if (selectedPoi != null) {
                        resetSelectedMarkers();
                        Intent detailIntent = MapUtils.getIntentToPoiDetails(getActivity(), selectedPoi);
                        if (detailIntent != null) {
                            startActivity(detailIntent);
                        }
                    } else if (selectedPoiCluster != null) {
                        Collection<Poi> items = selectedPoiCluster.getItems();
                        if (items != null) {
                            // Marks the list as cluster-only so the next default layout reloads
                            // the full list.
                            listOnlyCluster = true;
                            setList(items.toArray(new Poi[items.size()]), false, false);
                            setListInFullScreen();
                        }
                    }
                }
            });

            recyclerView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // The first touch on the list in the default layout expands it to full screen;
                    // returning false still lets the RecyclerView scroll.
                    if (!listIsInFullMode) {
                        setListInFullScreen();
                    }
                    return false;
                }
            });

            showListArea.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the list strip from the full-screen map returns to the default
                    // layout and reloads the list around the visible point.
                    setDefaultLayout(true);
                }
            });
            showMapArea.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Returning from the full-screen list keeps the current list unless it only
                    // held a cluster.
                    setDefaultLayout(false);
                }
            });
        }

        final void stopPoisRequestsWhenPossible() {
            // Passing null removes every callback and message on the handler, that is, any bounds
            // query still waiting on its debounce delay.
            requestPoisHandler.removeCallbacksAndMessages(null);
        }


        // --------------------------------------------------------------------------------------------------------------------
        // GOOGLE API CLIENT AND LOCATION STUFF
        // --------------------------------------------------------------------------------------------------------------------
        protected synchronized void buildGoogleApiClient() {
            // The application context keeps the client from holding onto the activity; the
            // callbacks come back to this fragment.
            googleApiClient = new GoogleApiClient.Builder(getActivity().getApplicationContext())
                    .addConnectionCallbacks(this) /* for connected(), connectionSuspended() */
                    .addOnConnectionFailedListener(this) /* for connectionFailed() */
                    .addApi(LocationServices.API) /* for location stuff */
                    .build();
            googleApiClient.connect();
        }

        private void setUpMapIfNeeded() {
            // Runs its body only once per map instance; later calls from onConnected or
            // onConnectionFailed do nothing.
            if (googleMap == null) {
                // Looks up the map fragment nested in this fragment's own layout, not this
                // fragment itself.
                googleMap = ((SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map)).getMap();
                if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    googleMap.setMyLocationEnabled(true);
                } else {
                    // Request code 0 is matched in onRequestPermissionsResult, which turns on the
                    // location layer and starts updates once both are granted.
                    requestPermissions(new String[] {android.Manifest.permission.ACCESS_FINE_LOCATION,
                            android.Manifest.permission.ACCESS_COARSE_LOCATION}, 0);
                }

                // Applies the current mode to the gestures; in the default layout all are off, so
                // the map is static there.
                setMapClicks();
                googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                    @Override
                    public void onCameraChange(CameraPosition cameraPosition) {
                        // Camera changes are ignored until the cluster manager exists. Each change
                        // reclusters and restarts the 1200 ms delay, so a drag that keeps moving
                        // sends no query until it stops.
                        if (clusterManager != null) {
                            clusterManager.onCameraChange(cameraPosition);
                            stopPoisRequestsWhenPossible();
                            requestPoisHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    getPoisInBounds(googleMap.getProjection().getVisibleRegion().latLngBounds);
                                }
                            }, DELTA_BETWEEN_TILT);
                        }
                    }
                });

                View overlay = fragView.findViewById(R.id.map_overlay);
                // A view over the map takes touches. In full-screen mode it returns false so the
                // map itself gets the gesture, and it clears any selection; otherwise it consumes
                // the touch and switches to the full-screen map.
                overlay.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (mapIsInFullMode) {
                            resetSelectedMarkers();
                            return false;
                        }
                        setMapInFullScreen();
                        return true;
                    }
                });

                // The cluster manager and renderer are created once. Marker clicks reach this
                // fragment first, and onMarkerClick hands cluster markers on to the cluster
                // manager, whose cluster listener records the cluster and shows the cluster text.
                if (clusterManager == null) {
                    clusterManager = new ClusterManager<Poi>(getActivity(), googleMap);
                    poiRenderer = new PoiRenderer(getActivity().getApplicationContext(), googleMap, clusterManager);
                    clusterManager.setRenderer(poiRenderer);
                    googleMap.setOnMarkerClickListener(this);
                    clusterManager.setOnClusterClickListener(new ClusterManager.OnClusterClickListener<Poi>() {
                        @Override
                        public boolean onClusterClick(Cluster<Poi> cluster) {
                            selectedPoiCluster = cluster;
                            populateDetailAreaWithCluser();
                            return true;
                        }
                    });
                }
            }
        }

        private void setMapClicks() {
            if (googleMap != null) {
                // Each gesture and the my-location button follow the one mode flag: enabled in map
                // full screen, disabled in both other layouts.
                googleMap.getUiSettings().setMyLocationButtonEnabled(mapIsInFullMode);
                googleMap.getUiSettings().setRotateGesturesEnabled(mapIsInFullMode);
                googleMap.getUiSettings().setScrollGesturesEnabled(mapIsInFullMode);
                googleMap.getUiSettings().setTiltGesturesEnabled(mapIsInFullMode);
                googleMap.getUiSettings().setZoomGesturesEnabled(mapIsInFullMode);
            }
        }

        final void setMapInFullScreen() {
            mapIsInFullMode = true;
            listIsInFullMode = false;
            // The list is hidden and, if an adapter exists, emptied; the list strip lets the user
            // come back to the default layout.
            listContainer.setVisibility(View.GONE);
            showListArea.setVisibility(View.VISIBLE);
            mapContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, MAP_WEIGHT_FULLSCREEN));
            setMapClicks();
            if (adapter != null) {
                adapter.clear();
            }
        }

        final void setDefaultLayout(boolean updateList) {
            // Pending bounds queries are dropped first so a late result cannot overwrite the
            // reloaded markers.
            stopPoisRequestsWhenPossible();

            if (updateList || listOnlyCluster) {
                listOnlyCluster = false;
                LatLng visibleLtLng = null;
                // Prefers the current location when it is on screen and otherwise takes the camera
                // centre. That point becomes the extra zoom point, and a value of 1 lets the first
                // page fit the camera to its POIs plus that point.
                if (MapUtils.isPositionVisible(googleMap, currentLocationToUse)) {
                    visibleLtLng = currentLocationToUse;
                } else {
                    visibleLtLng = googleMap.getCameraPosition().target;
                }
                positionToIncludeInZoom = visibleLtLng;
                getPoisByCoordiantes(visibleLtLng.latitude, visibleLtLng.longitude, 1);
            }
            mapIsInFullMode = false;
            listIsInFullMode = false;
            showListArea.setVisibility(View.GONE);
            showMapArea.setVisibility(View.GONE);
            listContainer.setVisibility(View.VISIBLE);
            mapContainer.setVisibility(View.VISIBLE);
            // Restores the 5 to 8 split between map and list and turns the map gestures off again.
            mapContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, MAP_WEIGHT_NORMAL));
            listContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, LIST_WEIGHT_NORMAL));
            resetSelectedMarkers();
            setMapClicks();
        }

        final void setListInFullScreen() {
            mapIsInFullMode = false;
            listIsInFullMode = true;
            showListArea.setVisibility(View.GONE);
            listContainer.setVisibility(View.VISIBLE);
            mapContainer.setVisibility(View.GONE);
            showMapArea.setVisibility(View.VISIBLE);
            // Only the list receives new weights; the map container is hidden and the map strip is
            // shown to go back.
            listContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, LIST_WEIGHT_FULLSCREEN));
            resetSelectedMarkers();
            setMapClicks();
        }

        @RunOnUiThread
        final void setList(Poi[] listOfPois, boolean append, boolean zoomToShowAll) {
            // A null array is ignored. The first non-null call only creates the adapter, so its
            // append and zoom flags have no effect; later calls replace or extend the adapter's
            // contents.
            if (listOfPois != null) {
                if (adapter == null) {
                    adapter = new MapListAdapter(getActivity().getApplicationContext(), listOfPois);
                    recyclerView.setAdapter(adapter);
                } else {
                    // The camera fit uses just the POIs of this call, not everything already in
                    // the adapter.
                    if (zoomToShowAll) {
                        setZoomToShowAllPoisAndMyLocation(listOfPois);
                    }
                    if (append) {
                        adapter.add(listOfPois);
                    } else {
                        adapter.reset(listOfPois);
                    }
                }
            }
        }

        @RunOnUiThread
        private void setZoomToShowAllPoisAndMyLocation(Poi[] listOfPois) {
            if (listOfPois != null) {
                // The bounds cover every POI in the array plus positionToIncludeInZoom when set,
                // with 80 pixels of padding (50 + 30) on the animated camera.
                LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
                for (Poi poiWallet : listOfPois) {
                    boundsBuilder.include(poiWallet.getPosition());
                }
                if (positionToIncludeInZoom != null) {
                    boundsBuilder.include(positionToIncludeInZoom);
                }
                LatLngBounds bounds = boundsBuilder.build();
                CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, 50 + 30);
                googleMap.animateCamera(cu);
            }
        }

        @Background
        private void getPoisByCoordiantes(double latitude, double longitude, int iterationsToShowAllPois) {
            try {
                POIsResponse initialPois = MyPtPay.getPOIByCoordinates(getActivity().getApplicationContext(),
                        latitude, longitude, DEFAULT_RADIUS, 1, DEFAULT_RECORDS_PER_PAGE);
                // The first page replaces the markers and the list; later pages append to both.
                setPoisOnMap(initialPois.getListOfPois(), true);
                setList(initialPois.getListOfPois(), false, iterationsToShowAllPois > 0);

                // Integer division sets the number of extra pages. Total 250 gives 2 more pages
                // (pages 2 and 3), total 99 gives none, and total 200 also asks for page 3.
                int iterations = (initialPois.getTotal() / DEFAULT_RECORDS_PER_PAGE);
                int count = 1;
                for (int i = 1; i <= iterations; i++) {
                    count++;
                    POIsResponse pois = MyPtPay.getPOIByCoordinates(getActivity().getApplicationContext(),
                            latitude, longitude, DEFAULT_RADIUS, count, DEFAULT_RECORDS_PER_PAGE);
                    setPoisOnMap(pois.getListOfPois(), false);
                    setList(pois.getListOfPois(), true, iterationsToShowAllPois > i);
                }
            } catch (IOException e) {
                Log.e(TAG, "getPoisByCoordiantes - IOException -- " + e.getMessage());
            } catch (PayException e) {
                Log.e(TAG, "getPoisByCoordiantes - PayException -- " + e.getMessage());
            } catch (Exception e) {
                Log.e(TAG, "getInitialPois -- " + e.getMessage());
            }
        }

        @Background
        final void getPoisInBounds(LatLngBounds bounds) {
            // Bounds queries apply only in the full-screen map; in other layouts a delayed run
            // does nothing. Only the markers are updated here, never the list.
            if (mapIsInFullMode) {
                try {
                    POIsResponse initialPois = MyPtPay.getPOIByBoundingBox(getActivity().getApplicationContext(), bounds);
                    setPoisOnMap(initialPois.getListOfPois(), true);

                    // Same paging rule as the coordinate query: the first page clears the markers,
                    // each of the total / 100 extra pages adds to them.
                    int iterations = (initialPois.getTotal() / DEFAULT_RECORDS_PER_PAGE);
                    int count = 1;
                    for (int i = 1; i <= iterations; i++) {
                        count++;
                        POIsResponse pois = MyPtPay.getPOIByBoundingBox(getActivity().getApplicationContext(), bounds, count, DEFAULT_RECORDS_PER_PAGE);
                        setPoisOnMap(pois.getListOfPois(), false);
                    }
                } catch (IOException e) {
                    Log.e(TAG, "getPoisInBounds - IOException -- " + e.getMessage());
                } catch (PayException e) {
                    Log.e(TAG, "getPoisInBounds - PayException -- " + e.getMessage());
                } catch (Exception e) {
                    Log.e(TAG, "getPoisInBounds -- " + e.getMessage());
                }
            }
        }

        @RunOnUiThread
        private void setPoisOnMap(Poi[] listOfPois, boolean clearPrevious) {
            try {
                // With clearPrevious the markers are replaced rather than added; cluster() then
                // re-renders the set. A null array still clears when asked but adds nothing.
                if (clearPrevious) {
                    clusterManager.clearItems();
                }

                if (listOfPois != null) {
                    clusterManager.addItems(Arrays.asList(listOfPois));
                    clusterManager.cluster();
                }
            } catch (Exception e) {
                Log.e(TAG, "setPoisOnMap -- " + e.getMessage());
            }
        }

        @Override
        public void onConnected(Bundle arg0) {
            Log.d(TAG, "onConnected");
            // The map is set up before the camera move and the first query, which both need it.
            setUpMapIfNeeded();
            Location lastLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
            // Missing fix falls back to the default coordinates, and the chosen point is stored
            // both here and in MapUtils.
            double latitude = lastLocation != null ? lastLocation.getLatitude() : LATITUDE;
            double longitude = lastLocation != null ? lastLocation.getLongitude() : LONGITUDE;
            setCurrentLocationToUse(new LatLng(latitude, longitude));
            if (googleMap != null) {
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(currentLocationToUse, DEFAULT_ZOOM));
            }
            // The first load passes 0, so the camera stays at the connect position instead of
            // fitting the results.
            getPoisByCoordiantes(latitude, longitude, 0);
            if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                startLocationUpdates();
            }
            if (lastLocation != null) {
                Log.d(TAG, String.valueOf(lastLocation.getLatitude()));
                Log.d(TAG, String.valueOf(lastLocation.getLongitude()));
            }
        }

        @Override
        public void onConnectionSuspended(int i) {
            Log.d(TAG, "onConnectionSuspended");
        }

        @Override
        public void onConnectionFailed(ConnectionResult connectionResult) {
            Log.d(TAG, "onConnectionFailed");
            // Without Play services there is no fix: the map and list start at the default place.
            setUpMapIfNeeded();
            setCurrentLocationToUse(new LatLng(LATITUDE, LONGITUDE));
            // Relies on setUpMapIfNeeded having set googleMap just above.
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(currentLocationToUse, DEFAULT_ZOOM));
            getPoisByCoordiantes(LATITUDE, LONGITUDE, 0);
        }

        @Override
        public void onLocationChanged(Location location) {
            if (location != null) {
                // Only the stored position changes; the camera, markers and list are not touched
                // until another layout change or query uses it.
                currentLocationToUse = new LatLng(location.getLatitude(), location.getLongitude());
                MapUtils.setLastKnownLocation(currentLocationToUse);
            }
        }

        private void createLocationRequest() {
            // Updates every 20 s, at most every 10 s, at balanced power accuracy; the request is
            // built once and reused on every restart.
            locationRequest = new LocationRequest();
            locationRequest.setInterval(LOCATION_UPDATE_INTERVAL);
            locationRequest.setFastestInterval(LOCATION_FASTEST_UPDATE_INTERVAL);
            locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        }

        private void startLocationUpdates() {
            // Without a client nothing is requested; callers check that both location permissions
            // are granted before calling.
            if (googleApiClient != null) {
                if (locationRequest == null) {
                    createLocationRequest();
                }
                LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);
            }
        }

        private void stopLocationUpdates() {
            // Updates are removed only when both the client and the map exist; otherwise only a
            // debug line is logged.
            if (googleApiClient != null && googleMap != null) {
                LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
            } else {
                Log.d(TAG, "stopLocationUpdates - googleApiClient is null. Why?!?");
            }
        }

        private void setCurrentLocationToUse(LatLng latLng) {
            // Keeps the fragment's copy and the one stored in MapUtils the same.
            currentLocationToUse = latLng;
            MapUtils.setLastKnownLocation(latLng);
        }


        // --------------------------------------------------------------------------------------------------------------------
        // POI DETAIL STUFF
        // --------------------------------------------------------------------------------------------------------------------

        @Override
        public boolean onMarkerClick(Marker marker) {
            // Clears any cluster selection first, so the detail area acts on a single POI.
            try {
                selectedPoiCluster = null;
                selectedPoi = poiRenderer.getClusterItem(marker);
                // Throws for cluster markers, which have no single POI behind them
                selectedPoi.getDetails().getDetails().getMeoWalletStore();
                // Highlights the marker and fills the detail row; any exception on the way,
                // including the one for cluster markers, falls through to the cluster path.
                populateDetailAreaWithPoi(selectedPoi, marker);
            } catch (Exception e) {
                Log.d(TAG, "It's a cluster. Call the clusterManager marker click");
                selectedPoi = null;
                // selectedPoi is cleared so a detail-area click does not open a stale POI; the
                // cluster manager's result is returned as this click's result.
                return clusterManager.onMarkerClick(marker);
            }
            return true;
        }

        private void populateDetailAreaWithPoi(Poi poiWallet, Marker selectedMarker) {
            if (poiWallet != null) {
                Poi.MeoWalletStore walletDetail = poiWallet.getDetails().getDetails().getMeoWalletStore();
                // The service derived from the store's services picks three icons: a selected map
                // icon now, a normal map icon kept for reset, and a list icon for the row.
                selectedMarker.setIcon(BitmapDescriptorFactory.fromResource(Poi.PoiService.getPoiServiceByName(walletDetail.getServices()).getMapResIdSelected()));
                selectedMarkers.put(selectedMarker,
                        Poi.PoiService.getPoiServiceByName(walletDetail.getServices()).getMapResId());

                // Shows the single-POI row and hides the cluster text that
                // populateDetailAreaWithCluser uses.
                poiDestailsArea.setVisibility(View.VISIBLE);
                poiDestailsArea.findViewById(R.id.cluster_text).setVisibility(View.GONE);
                poiDestailsArea.findViewById(R.id.row_poi_area).setVisibility(View.VISIBLE);

                ((RobotoRegularTextView) poiDestailsArea.findViewById(R.id.poi_name)).setText(poiWallet.getName());
                ((RobotoRegularTextView) poiDestailsArea.findViewById(R.id.poi_type)).setText(poiWallet.getCategory());
                // Distance is measured from the stored current location. The distance text is only
                // set when location is available, otherwise the view keeps its earlier text.
                selectedPoi.setDistance(MapUtils.computeDistance(currentLocationToUse, selectedPoi.getPosition()));
                if (MapUtils.isLocationAvailable(getActivity())) {
                    ((RobotoRegularTextView) poiDestailsArea.findViewById(R.id.poi_distance)).setText(selectedPoi.getDistance());
                }
                ((ImageView) poiDestailsArea.findViewById(R.id.poi_icon)).setImageResource(Poi.PoiService.getPoiServiceByName(walletDetail.getServices()).getListResId());
            }
        }

        final void populateDetailAreaWithCluser() {
            // Swaps the detail area to the cluster text; the area is hidden again by
            // resetSelectedMarkers.
            poiDestailsArea.setVisibility(View.VISIBLE);
            poiDestailsArea.findViewById(R.id.row_poi_area).setVisibility(View.GONE);
            poiDestailsArea.findViewById(R.id.cluster_text).setVisibility(View.VISIBLE);
        }

        @RunOnUiThread
        final void resetSelectedMarkers() {
            // Each highlighted marker gets back the icon id saved for it. The finally block clears
            // the map and hides the detail area even if restoring an icon throws, so the same
            // marker is not restored twice.
            if (selectedMarkers != null) {
                try {
                    Iterator<Marker> iter = selectedMarkers.keySet().iterator();
                    while (iter.hasNext()) {
                        Marker marker = iter.next();
                        BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(selectedMarkers.get(marker));
                        marker.setIcon(icon);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "resetSelectedMarkers", e);
                } finally {
                    selectedMarkers.clear();
                    poiDestailsArea.setVisibility(View.GONE);
                }
            }
        }

        // --------------------------------------------------------------------------------------------------------------------
        // SEARCH STUFF
        // --------------------------------------------------------------------------------------------------------------------
        public boolean onQueryTextChange(String newText) {
            // Reached only from the activity with non-empty text; one-character queries show the
            // search list but send no request.
            if (!TextUtils.isEmpty(newText) && newText.length() >= MIN_CHARS_TO_SEARCH) {
                search(newText);
            }
            return false;
        }

        @Background
        private void search(String query) {
            if (!TextUtils.isEmpty(query)) {
                try {
                    // Each query replaces the previous results; on any failure the list is reset
                    // with null.
                    POIsResponse initialPois = MyPtPay.getPOIBySearch(getActivity(), query);
                    setSearchResult(initialPois.getListOfPois());
                } catch (Exception e) {
                    Log.e(TAG, "search", e);
                    setSearchResult(null);
                }
            }
        }

        @RunOnUiThread
        private void setSearchResult(Poi[] listOfPois) {
            // The first result creates the adapter; later ones replace its contents.
            if (searchAdapter == null) {
                searchAdapter = new MapListAdapter(getActivity().getApplicationContext(), listOfPois);
                searchRecyclerView.setAdapter(searchAdapter);
            } else {
                searchAdapter.reset(listOfPois);
            }
        }

        public void showSearch() {
            // Hides the map, list and detail area together by hiding their shared container.
            if (searchRecyclerView.getVisibility() != View.VISIBLE) {
                mapFullContainer.setVisibility(View.GONE);
                searchRecyclerView.setVisibility(View.VISIBLE);
            }
        }

        public void showMap() {
            // Swaps back to the map and empties the search list so old results do not show on the
            // next search.
            if (mapFullContainer.getVisibility() != View.VISIBLE) {
                searchRecyclerView.setVisibility(View.GONE);
                mapFullContainer.setVisibility(View.VISIBLE);
                if (searchAdapter != null) {
                    searchAdapter.clear();
                }
            }
        }
    }

    /**
     * Cluster renderer that draws each single POI with the map icon of its service, using the
     * default marker when the icon cannot be resolved.
     */
    public static class PoiRenderer extends DefaultClusterRenderer<Poi> {

        public PoiRenderer(Context context, GoogleMap map, ClusterManager<Poi> clusterManager) {
            super(context, map, clusterManager);
        }

        @Override
        protected void onBeforeClusterItemRendered(Poi poi, MarkerOptions markerOptions) {
            try {
                BitmapDescriptor icon = null;
                // Any missing link in the POI's detail chain throws here and falls back to the
                // default marker options.
                int mapResId = Poi.PoiService.getPoiServiceByName(poi.getDetails().getDetails().getMeoWalletStore().getServices()).getMapResId();
                icon = BitmapDescriptorFactory.fromResource(mapResId);
                markerOptions.icon(icon);
            } catch (Exception e) {
                Log.e(TAG, "onBeforeClusterItemRendered", e);
                super.onBeforeClusterItemRendered(poi, markerOptions);
            }
        }

    }
}
