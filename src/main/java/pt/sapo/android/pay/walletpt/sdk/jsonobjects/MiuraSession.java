/*
 * Gson model holding a merchant id and merchant secret read from snake_case JSON keys.
 */
package pt.sapo.android.pay.walletpt.sdk.jsonobjects;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class MiuraSession {

	@SerializedName("merchant_id")
	@Expose
	private String merchantId;
	@SerializedName("merchant_secret")
	@Expose
	private String merchantSecret;

	/**
	 * 
	 * @return The merchantId
	 */
	public String getMerchantId() {
		return merchantId;
	}	

	/**
	 * 
	 * @return The merchantSecret
	 */
	public String getMerchantSecret() {
		return merchantSecret;
	}

	/**
	 * Prints the two fields on separate lines as name = value. An unset field prints as null.
	 */
	@Override
	public String toString() {
		return "merchantId = " + merchantId + "\n" + "merchantSecret = " + merchantSecret;
	}
}
