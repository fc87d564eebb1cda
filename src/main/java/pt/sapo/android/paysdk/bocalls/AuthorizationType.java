package pt.sapo.android.paysdk.bocalls;

/**
 * Different Authorization types for http requests
 * 
 */
public enum AuthorizationType {

	/**
	 * Default type
	 */
	DEFAULT("WalletPT"),

	/**
	 * Type used to authorize the login request
	 */
	AUTHTOKEN("WalletPTAuth"),

	/**
	 * Type used to authorize session requests
	 */
	SESSIONTOKEN("WalletPTSession");

	/**
	 * This is the scheme prefix placed before the credentials in the Authorization header, for
	 * example "WalletPTAuth <credentials>".
	 */
	private String name;

	private AuthorizationType(String name) {
		this.name = name;
	}

	/**
	 * 
	 * @return the name description of this enum
	 */
	public String getName() {
		return this.name;
	}
}
