/*
 * Holds one party's name and email, as nested in money-request elements.
 */
package pt.sapo.android.pay.walletpt.sdk.jsonobjects;

public class UserIdObject {

	private String name;
	private String email;
	
	public String getName() {
		return name;
	}
	
	public String getEmail() {
		return email;
	}

}
