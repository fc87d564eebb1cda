/*
 * Lists the payment methods, each with display text and a server name. Gson maps JSON values
 * through @SerializedName; TRANSF_BANK has none, so Gson uses its constant name. Static maps look
 * up methods by ordinal and by server name, and parcels carry the ordinal, so reordering constants
 * changes what stored numbers mean.
 */
package pt.sapo.android.paysdk.utils;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

public enum PaymentMethod implements Parcelable {
	@SerializedName("WALLET")
	WALLET("WalletPT", "WALLET"),

	@SerializedName("CC")
	CC("Cart\u00e3o de Cr\u00e9dito", "CC"),

	@SerializedName("MB")
	MB("MB", "MB"),

	@SerializedName("PAYPAL")
	PAYPAL("PayPal", "PAYPAL"),

	@SerializedName("MBPHONE")
	MBPHONE("MB Phone", "MBPHONE"),

	@SerializedName("SEPA")
	SEPA("SEPA", "SEPA"),

	TRANSF_BANK("TRANSF_BANK", "TRANSF_BANK"),

	@SerializedName("UNICRE")
	UNICRE("UNICRE", "UNICRE");



	/**
	 * Both maps are filled in the static block, after all constants exist. Server names are
	 * distinct here, so no entry overwrites another.
	 */
	private static final Map<Integer, PaymentMethod> lookup = new HashMap<Integer,PaymentMethod>();
	private static final Map<String,  PaymentMethod> lookupByServerName = new HashMap<String,PaymentMethod>();
	
	private String text;
	private String serverName;
	
	static {

		PaymentMethod[] p = PaymentMethod.values();
		
		for (PaymentMethod paymentMethod : p) {
			lookup.put(paymentMethod.ordinal(), paymentMethod);
			lookupByServerName.put(paymentMethod.serverName, paymentMethod);
		}
	}

	private PaymentMethod(String text, String serverName) {
		this.text = text;
		this.serverName = serverName;
	}

	/**
	 * number is the ordinal; an unknown number returns null.
	 */
	public static PaymentMethod get(int number) {	
		return lookup.get(number); 
	}
	
	/**
	 * An unknown or null server name returns null.
	 */
	public static PaymentMethod get(String serverName) {	
		return lookupByServerName.get(serverName); 
	}
	
	public String getText() {
		return text;
	}
	
	/**
	 * Kept in declaration order, so index i matches get(i).
	 */
	public static String[] getTextArray() {
		PaymentMethod[] p = PaymentMethod.values();
		
		String[] result = new String[p.length];
		
		for(int i=0;i<p.length;i++) {
			result[i] = p[i].getText();
		}
		
		return result;
	}

	@Override
	public String toString() {
		// Returns the display text, not the constant name, so it cannot be fed back to valueOf.
		return text;
	}

	
	@SuppressWarnings("hiding")
	public static final Parcelable.Creator<PaymentMethod> CREATOR
	= new Parcelable.Creator<PaymentMethod>() {

		@Override
		public PaymentMethod[] newArray(int size) {
			return new PaymentMethod[size];
		}

		@Override
		public PaymentMethod createFromParcel(Parcel source) {
			// Reads the ordinal written by writeToParcel; a value out of range throws
			// ArrayIndexOutOfBoundsException.
			return PaymentMethod.values()[source.readInt()];
		}
	};


	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(ordinal());
	}
}
