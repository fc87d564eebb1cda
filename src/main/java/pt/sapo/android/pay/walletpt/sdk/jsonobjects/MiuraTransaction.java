/*
 * Gson model of a transaction setup reply: a session id and the list of supported card names.
 */
package pt.sapo.android.pay.walletpt.sdk.jsonobjects;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class MiuraTransaction {

	@SerializedName("payworks_session_id")
	@Expose
	private String payworksSessionId;
	/**
	 * Filled from a JSON array of strings. It stays null when the key is absent.
	 */
	@SerializedName("payworks_supported_cards")
	@Expose
	private List<String> supportedCards;

	/**
	 * Gson uses this no-argument constructor to create instances.
	 */
	public MiuraTransaction() {

	}

	public String getPayworksSessionId() {
		return payworksSessionId;
	}	

	public List<String> getSupportedCards() {
		return supportedCards;
	}

}
