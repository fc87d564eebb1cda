/*
 * Gson-style holder for a card validation reply: its type, an authentication URL, a verification
 * status and the remaining retries.
 */
package pt.sapo.android.pay.walletpt.sdk.jsonobjects;

public class CardValidationObject {

	/**
	 * TOKEN ou AUTHENTICATION
	 */
	private String type;
	private String authentication_url;
	private String verification_status;
	private int verification_available_retries;

	public String getType() {
		return type;
	}

	/**
	 * The match ignores case, so "authentication" also counts. A null or unknown type makes both
	 * this and isNot3Ds false.
	 */
	public boolean is3Ds() {
		return "AUTHENTICATION".equalsIgnoreCase(type);
	}

	public boolean isNot3Ds() {
		return "TOKEN".equalsIgnoreCase(type);
	}

	public String getAuthentication_url() {
		return authentication_url;
	}

	public String getVerification_status() {
		return verification_status;
	}

	public int getVerification_available_retries() {
		return verification_available_retries;
	}
	
	
}
