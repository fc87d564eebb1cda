/*
 * Map point of interest read by Gson from capitalized JSON keys, plus the service types used to
 * choose its icons and label. As a ClusterItem it supplies a position for map clustering, built
 * from latitude and longitude. Details lead through DetailXml, then Details, then MeoWalletStore.
 * PoiService finds a service by its exact enum name. Distance is set later as text and formatted
 * on each read.
 */
package pt.sapo.android.pay.walletpt.sdk.jsonobjects;

import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.SerializedName;
import com.google.maps.android.clustering.ClusterItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import pt.sapo.android.pay.R;
import pt.sapo.android.pay.utils.MapUtils;
import pt.sapo.android.sapokit.analytics.Log;

public class Poi implements ClusterItem {

	private static final String TAG = Poi.class.getSimpleName();

	/**
	 * Each constant carries, in constructor order, the map pin, selected map pin, list icon, venue
	 * drawable and label string.
	 */
	public enum PoiService {
		PaymentsAndLoyalty(R.drawable.map_pin_pay_bonus, R.drawable.map_pin_pay_bonus_selected, R.drawable.list_pay_bonus, R.drawable.venue_pay_bonus, R.string.payments_and_loyalty),
		OnlyPayments(R.drawable.map_pin_pay, R.drawable.map_pin_pay_selected, R.drawable.list_pay, R.drawable.venue_pay, R.string.only_payments),		
		OnlyLoyalty(R.drawable.map_pin_bonus, R.drawable.map_pin_bonus_selected, R.drawable.list_bonus, R.drawable.venue_bonus, R.string.only_bonus);			
		
		private int mapResId;
		private int mapResIdSelected;
		private int listResId;
		private int textId;
		private int venueRedId;
		
		/**
		 * Keyed by the constant name, filled once when the enum loads.
		 */
		private static final Map<String, PoiService> lookup = new HashMap<String, PoiService>();

		static {
			for (PoiService poi : PoiService.values()) {
				lookup.put(poi.name(), poi);
			}
		}

		PoiService(@DrawableRes int mapResId, @DrawableRes int mapResIdSelected, @DrawableRes int listResId, @DrawableRes int venueRedId, @StringRes int textId) {
			this.mapResId = mapResId;
			this.mapResIdSelected = mapResIdSelected;
			this.listResId = listResId;
			this.venueRedId = venueRedId;
			this.textId = textId;
		}

		public int getMapResId() {
			return mapResId;
		}

		public int getMapResIdSelected() {
			return mapResIdSelected;
		}

		public int getListResId() {
			return listResId;
		}

		public int getVenueRedId() {
			return venueRedId;
		}

		public int getTextId() {
			return textId;
		}

		/**
		 * The match is exact and case-sensitive: "OnlyPayments" finds OnlyPayments, while
		 * "onlypayments" or null gives null.
		 */
		@Nullable
		public static PoiService getPoiServiceByName(String serviceName) {
			PoiService poiService = lookup.get(serviceName);
			if (poiService != null) Log.d(TAG, "poiService is: " + poiService.name());
			else Log.d(TAG, "poiService is null");
			return poiService;
		}
	}

	/**
	 * service is an Object because the JSON may hold either one string or an array of strings.
	 */
	public static class Services {
		@SerializedName("Service")
		private Object service;

		/**
		 * Returns one service name; for a list, only the first entry is used.
		 */
		@Nullable
		public String getService() {
			String serv;

			// Gson turns a JSON array into an ArrayList and a string into a String. An empty list
			// gives null. A number or object throws ClassCastException at
			// the String cast.
			if (service == null) {
				Log.d(TAG, "service is null");
				serv = null;
			} else if (service instanceof String[]) {
				Log.d(TAG, "service is: " + ((String[]) service)[0]);
				serv = ((String[]) service)[0];
			} else if (service instanceof ArrayList) {
				serv = ((ArrayList<String>) service).isEmpty() ? null : ((ArrayList<String>) service).get(0);
			} else {
				Log.d(TAG, "service is: " + (String) service);
				serv = (String) service;
			}

			return serv;
		}
	}

	/**
	 * services here is a plain String, unlike the Services class.
	 */
	public static class MeoWalletStore {
		@SerializedName("Brand")
		private String brand;
		@SerializedName("Name")
		private String name;
		@SerializedName("Services")
		private String services;
		@SerializedName("Schedule")
		private Schedule schedule;

		public String getServices() {
			return services;
		}

		/**
		 * A null or empty brand comes back as "", so callers can use the result without a null
		 * check; getName does the same.
		 */
		public String getBrand() {
			return TextUtils.isEmpty(brand) ? "" : brand;
		}

		public String getName() {
			return TextUtils.isEmpty(name) ? "" : name;
		}

		public Schedule getSchedule() {
			return schedule;
		}
	}

	public static class Schedule {
		@SerializedName("Observation")
		private String observations;

		public String getObservations() {
			return observations;
		}
	}

	/**
	 * Wrapper for the "Details" key; DetailXml, then Details, then MeoWalletStore mirror the
	 * nested JSON.
	 */
	public static class DetailXml {
		@SerializedName("Details")
		private Details details;

		public Details getDetails() {
			return details;
		}
	}

	public static class Details {
		@SerializedName("MeoWalletStore")
		private MeoWalletStore meoWalletStore;

		public MeoWalletStore getMeoWalletStore() {
			return meoWalletStore;
		}
	}

	@SerializedName("Name")
	private String name;
	@SerializedName("Address")
	private String address;
	@SerializedName("ZipCode")
	private String zipCode;
	@SerializedName("Phone")
	private String phone;
	@SerializedName("EMail")
	private String email;
	@SerializedName("URL")
	private String url;
	@SerializedName("Category")
	private String category;
	/**
	 * Primitive coordinates default to 0.0 when a key is missing, so getPosition then yields 0,0.
	 */
	@SerializedName("Latitude")
	private double latitude;
	@SerializedName("Longitude")
	private double longitude;
	@SerializedName("DetailXml")
	private DetailXml detailXml;

	private LatLng position;
	private String distance;

	/**
	 * Built once from latitude and longitude and cached; later calls return the same LatLng.
	 */
	@Override
	public LatLng getPosition() {
		if(position == null) position = new LatLng(latitude, longitude);
		return position;
	}

	public DetailXml getDetails() {
		return detailXml;
	}

	/**
	 * Stored as raw text; it is parsed only when getDistance runs.
	 */
	public void setDistance(String distance) {
		this.distance = distance;
	}

	/**
	 * Parses the text as a float and passes it to MapUtils.formatDistance. A null or non-numeric
	 * value such as "abc" throws inside the try, so the result is "".
	 */
	public String getDistance() {
		String dist = "";

		try {
			dist = MapUtils.formatDistance(Float.parseFloat(distance));
		} catch(Exception ex) {}

		return dist;
	}

	public String getName() {
		return name;
	}

	public String getCategory() {
		return category;
	}

	public String getAddress() {
		return address;
	}

	public String getPhone() {
		return phone;
	}
}
