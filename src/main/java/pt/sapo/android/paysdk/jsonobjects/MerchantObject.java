package pt.sapo.android.paysdk.jsonobjects;

/**
 * Merchant of a payment or checkout. Field names are the JSON keys.
 */
public class MerchantObject {
	private int id;
	private String name;

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
