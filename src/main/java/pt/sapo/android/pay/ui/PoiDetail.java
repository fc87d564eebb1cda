/*
 * Shows one point of interest passed in through intent extras, with its text fields and icons
 * injected from the extras and layout views by annotation, while the coordinates are read by hand
 * in onCreate. onCreate sets up the toolbar and reads the coordinates. It then builds a fixed,
 * non-interactive map centered on a marker, and only after that fills the detail views. Rows with
 * no phone or schedule are hidden, a missing distance is computed when location is available, and
 * the directions row opens an external view intent only when both coordinates are nonzero.
 */
package pt.sapo.android.pay.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.Locale;

import pt.sapo.android.pay.R;
import pt.sapo.android.pay.utils.MapUtils;
import pt.sapo.android.pay.utils.ui.RobotoRegularTextView;
import pt.sapo.android.sapokit.analytics.Log;
import pt.sapo.mobile.android.sapokit.annotation.InjectExtra;
import pt.sapo.mobile.android.sapokit.annotation.Timestamp;
import pt.sapo.mobile.android.sapokit.ui.annotations.InjectView;

/**
 * A class that holds the information about the POI and a small map showing that location
 * allowing to get directions to that POI.
 */
public class PoiDetail extends PayActivity implements GoogleMap.OnMarkerClickListener {

  /**
   * Extra keys that callers put on the launching intent; most are read through the InjectExtra
   * annotations below, but the latitude and longitude keys are read directly in onCreate.
   */
  public static final String INTENT_NAME = "poiName";
  public static final String INTENT_CATEGORY = "poiCategory";
  public static final String INTENT_DISTANCE = "poiDistance";
  public static final String INTENT_ADDRESS = "poiAddress";
  public static final String INTENT_PHONE = "poiPhone";
  public static final String INTENT_SCHEDULE = "poiSchedule";
  public static final String INTENT_PAYMENT_TYPE = "poiPaymentType";
  public static final String INTENT_LATITUDE = "poiLatitude";
  public static final String INTENT_LONGITUDE = "poiLongitude";
  public static final String INTENT_LIST_ICON = "poiListIcon";
  public static final String INTENT_MAP_ICON = "poiMapIcon";
  public static final String INTENT_VENUE_ICON = "poiVenueIcon";
  private static final String TAG = PoiDetail.class.getSimpleName();
  /**
   * Camera zoom level passed to newLatLngZoom when setMap centers the map on the marker.
   */
  private static final int DEFAULT_ZOOM = 16;
  @InjectExtra(INTENT_NAME)
  private String intentPoiName;
  @InjectView(R.id.poi_name)
  private RobotoRegularTextView poiName;
  @InjectExtra(INTENT_CATEGORY)
  private String intentPoiCategory;
  @InjectView(R.id.poi_type)
  private RobotoRegularTextView poiCategory;
  @InjectExtra(INTENT_DISTANCE)
  private String intentPoiDistance;
  @InjectView(R.id.poi_distance)
  private RobotoRegularTextView poiDistance;
  @InjectExtra(INTENT_ADDRESS)
  private String intentPoiAddress;
  @InjectView(R.id.poi_detail_address)
  private RobotoRegularTextView poiAddress;
  @InjectView(R.id.poi_detail_directions)
  private RobotoRegularTextView poiDirections;
  @InjectExtra(INTENT_PHONE)
  private String intentPoiPhone;
  @InjectView(R.id.poi_detail_phone)
  private RobotoRegularTextView poiPhone;
  @InjectExtra(INTENT_SCHEDULE)
  private String intentPoiSchedule;
  @InjectView(R.id.poi_detail_schedule)
  private RobotoRegularTextView poiSchedule;
  @InjectExtra(INTENT_PAYMENT_TYPE)
  private String intentPoiPaymentType;
  @InjectView(R.id.poi_detail_wallet_type)
  private RobotoRegularTextView poiPaymentType;
  /**
   * Not injected; onCreate fills these from the intent with a default of 0 when an extra is
   * absent, and a 0 in either one also leaves the directions view without a listener.
   */
  private double intentPoiLatitude;
  private double intentPoiLongitude;
  /**
   * Drawable resource ids passed as ints; the map icon becomes the marker bitmap and the other two
   * are set on the image views.
   */
  @InjectExtra(INTENT_LIST_ICON)
  private int intentListIcon;
  @InjectView(R.id.poi_icon)
  private ImageView poiIcon;
  @InjectExtra(INTENT_MAP_ICON)
  private int intentMapIcon;
  @InjectExtra(INTENT_VENUE_ICON)
  private int intentVenueIcon;
  @InjectView(R.id.poi_detail_venue_icon)
  private ImageView poiVenueIcon;

  /**
   * Stays null until setMap runs; the null check there keeps the map from being configured twice
   * or given a second marker.
   */
  private GoogleMap googleMap;

  @Override
  @Timestamp
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.poi_detail);

    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    getSupportActionBar().setDisplayShowTitleEnabled(true);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    setTitle(intentPoiName);

    // The coordinates must be read before setMap and populateDetails, which both build a LatLng
    // from them; with a missing extra the marker lands at 0,0.
    intentPoiLatitude = getIntent().getDoubleExtra(INTENT_LATITUDE, 0);
    intentPoiLongitude = getIntent().getDoubleExtra(INTENT_LONGITUDE, 0);

    setMap();
    populateDetails();

  }

  @Override
  protected void onResume() {
    super.onResume();
    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    // getChildAt returns null for an index that does not exist, so the null check below covers a
    // toolbar with a single child; the back listener goes on the child at index 1.
    if (toolbar != null && toolbar.getChildCount() > 0) {
      View topView = toolbar.getChildAt(1);
      if (topView != null) {
        topView.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            onBackPressed();
          }
        });
      }
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      // The up arrow enabled in onCreate arrives as android.R.id.home and simply finishes this
      // activity.
      case android.R.id.home:
        finish();
        return true;
    }
    return super.onOptionsItemSelected(item);
  }

  private void setMap() {
    if (googleMap == null) {
      Log.d(TAG, "latitude: " + intentPoiLatitude);
      Log.d(TAG, "longitude: " + intentPoiLongitude);

      // The map fragment is looked up from the layout, so setContentView must already have run
      // when setMap is called.
      final SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
          .findFragmentById(R.id.poi_detail_map);
      googleMap = mapFragment.getMap();

      // All gestures and the location button are turned off, so the map acts as a fixed preview of
      // the POI.
      googleMap.getUiSettings().setMyLocationButtonEnabled(false);
      googleMap.getUiSettings().setRotateGesturesEnabled(false);
      googleMap.getUiSettings().setScrollGesturesEnabled(false);
      googleMap.getUiSettings().setTiltGesturesEnabled(false);
      googleMap.getUiSettings().setZoomGesturesEnabled(false);
      googleMap.setOnMarkerClickListener(this);

      final LatLng intentLocation = new LatLng(intentPoiLatitude, intentPoiLongitude);

      googleMap.addMarker(new MarkerOptions().position(intentLocation)
          .icon(BitmapDescriptorFactory.fromResource(intentMapIcon)));
      googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(intentLocation, DEFAULT_ZOOM));
    }
  }

  private void populateDetails() {
    poiName.setText(intentPoiName);
    poiCategory.setText(intentPoiCategory);

    // The distance row is only written when location is available; otherwise it keeps what the
    // layout holds. An empty extra is replaced by a distance computed from the POI coordinates.
    if (MapUtils.isLocationAvailable(this)) {
      if (TextUtils.isEmpty(intentPoiDistance)) {
        // The injected extra is written back to the intent
        intentPoiDistance = MapUtils.computeDistanceToMe(new LatLng(intentPoiLatitude,
                                                                    intentPoiLongitude));
      }
      poiDistance.setText(intentPoiDistance);
    }

    poiAddress.setText(intentPoiAddress);

    // A null or empty value hides the whole area, not just the text, so no blank row is left
    // behind.
    if (TextUtils.isEmpty(intentPoiPhone)) {
      findViewById(R.id.poi_detail_phone_area).setVisibility(View.GONE);
    } else {
      poiPhone.setText(intentPoiPhone);
    }

    if (TextUtils.isEmpty(intentPoiSchedule)) {
      findViewById(R.id.poi_detail_schedule_area).setVisibility(View.GONE);
    } else {
      poiSchedule.setText(intentPoiSchedule);
    }

    poiPaymentType.setText(intentPoiPaymentType);
    poiIcon.setImageResource(intentListIcon);
    poiVenueIcon.setImageResource(intentVenueIcon);

    // Both coordinates must be nonzero for the directions view to respond; for example, latitude
    // 38.7 with longitude 0 leaves it with no click listener.
    if (intentPoiLatitude != 0 && intentPoiLongitude != 0) {
      poiDirections.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
          final Intent intent = new Intent(Intent.ACTION_VIEW);
          // Locale.US keeps a decimal point in the formatted coordinates, so under a locale that
          // writes 38,7 the URI still receives 38.7.
          intent.setData(Uri.parse(String.format(Locale.US,
                                                 getString(R.string.google_maps_directions_url),
                                                 intentPoiLatitude, intentPoiLongitude)));
          startActivity(intent);
        }
      });
    }
  }

  @Override
  public boolean onMarkerClick(final Marker marker) {
    return true;
  }

}
