/*
 * Models a list of money requests as a total and an element array, and converts single elements or
 * arrays of them to and from JSON with Gson. Each element carries amount, currency, status,
 * requester flag, message, origin and destination parties and a date. Every conversion method
 * builds its own Gson and keeps no state, so they can be called in any order.
 */
package pt.sapo.android.pay.walletpt.sdk.jsonobjects;

import com.google.gson.Gson;

import java.math.BigDecimal;

public class RequestMoneyObject {

	private int total;
	private RequestMoneyElementObject[] elements;

	public int getTotal() {
		return total;
	}

	public RequestMoneyElementObject[] getElements() {
		return elements;
	}

	// ***** Json ****** //

	public static String convertRequestMoneyElementsToJson(RequestMoneyElementObject[] obj) {
		String json = "";
		Gson gson = new Gson();
		json = gson.toJson(obj);
		return json;
	}

	/**
	 * Expects a JSON array at top level and returns one element per entry in the same order; a
	 * single object must go through convertJsonToRequestMoneyElement instead.
	 */
	public static RequestMoneyElementObject[] convertJsonToRequestMoneyElements(String jsonString) {
		Gson gson = new Gson();
		RequestMoneyElementObject[] objs = gson.fromJson(jsonString, RequestMoneyElementObject[].class);
		return objs;
	}

	public static String convertRequestMoneyElementToJson(RequestMoneyElementObject element) {
		String json = "";
		Gson gson = new Gson();
		json = gson.toJson(element);
		return json;
	}

	public static RequestMoneyElementObject convertJsonToRequestMoneyElement(String jsonString) {
		Gson gson = new Gson();
		RequestMoneyElementObject objs = gson.fromJson(jsonString, RequestMoneyElementObject.class);
		return objs;
	}

	public class RequestMoneyElementObject {

		private String id;
		/**
		 * Kept as BigDecimal so the amount keeps the exact decimal digits from the JSON, with no
		 * rounding through double.
		 */
		private BigDecimal amount;
		private String currency;
		private String status;
		/**
		 * The field name matches the JSON key as it stands, and the getter is isIsrequester.
		 */
		private boolean isrequester;
		private String message;
		private UserIdObject origin;
		private UserIdObject destination;
		private String date;

		public String getId() {
			return id;
		}

		public BigDecimal getAmount() {
			return amount;
		}

		public String getCurrency() {
			return currency;
		}

		public String getStatus() {
			return status;
		}

		public boolean isIsrequester() {
			return isrequester;
		}

		public String getMessage() {
			return message;
		}

		public UserIdObject getOrigin() {
			return origin;
		}

		public UserIdObject getDestination() {
			return destination;
		}

		public String getDate() {
			return date;
		}

	}

}
