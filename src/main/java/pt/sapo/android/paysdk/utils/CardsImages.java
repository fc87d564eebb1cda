/*
 * Maps card type keys to drawable resource names. A static table built from every constant lets
 * get() resolve a type string. Unknown types, including null, fall back to DEFAULT.
 */
package pt.sapo.android.paysdk.utils;

import java.util.HashMap;
import java.util.Map;

public enum CardsImages {

	VISA("visa","visa_card_list"),
	VISA_ELECTRON("visa_electron","visa_electron_card_list"),
	AMEX("american_express","american_express_card_list"),
	CIRRUS("cirrus","card_icon_cirrus"),
	DELTA("delta","card_icon_delta"),
	DISCOVER("discover","card_icon_discover"),
	MAESTRO("maestro","card_icon_maestro"),
	MASTERCARD("mastercard","mastercard_card_list"),
	PAYPAL("paypal","card_icon_paypal"),
	DEFAULT("default","card_placeholder");


	private static final Map<String, CardsImages> lookup = new HashMap<>();
	
	static {
		for (CardsImages d : CardsImages.values())
	         lookup.put(d.getType(), d);
	}


	private String type;
	private String resName;

	private CardsImages(String type, String resName) { 
		this.type = type; 
		this.resName = resName;
	}

	public String getType() {
		return type;
	}

	public String getResName() {
		return resName;
	}
	 
	/**
	 * HashMap returns null for a missing or null key, which is replaced by DEFAULT here, so
	 * callers never receive null.
	 */
	public static CardsImages get(String type) { 
	        CardsImages toReturn = lookup.get(type);
	        if (toReturn == null){
	        	return CardsImages.DEFAULT; 
	        }
	        return toReturn;
	    }
	 
}
