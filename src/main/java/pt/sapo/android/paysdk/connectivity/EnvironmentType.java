/*
 * Lists the server environments, each tied to the name of a string resource that getURL turns into
 * the base address.
 */
package pt.sapo.android.paysdk.connectivity;

import android.content.Context;

import pt.sapo.android.paysdk.utils.ResourcesUtils;

public enum EnvironmentType {
	//urls come from string.xml
	PRODUCTION("pay_prefix"),
	DEV("pay_prefix_dev"),
	STAGING("pay_prefix_stg"),
	SANDBOX("pay_prefix_sandbox");
	/**
	 * Holds a string resource name, not an address; getURL needs a Context to resolve it through
	 * ResourcesUtils.
	 */
	private String url;
	
	private EnvironmentType(String url) {
		this.url = url;
	}
	public boolean isProduction() {
		return this == PRODUCTION;
	}
	
	public boolean isSandbox() {
		return this == SANDBOX;
	}

	public boolean isStg() {
		return this == STAGING;
	}

	public boolean isDev() {
		return this == DEV;
	}

	
	//Need context when initial configuration is load from string
	public String getURL(Context context) {
		return ResourcesUtils.getStringResourceByName(context, url);
	}
}
