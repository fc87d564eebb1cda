/*
 * Gson model of one account movement: amounts, status, method, type, currency, date and the
 * parties involved. Field names match JSON keys exactly, including snake_case ones such as
 * amount_net.
 */
package pt.sapo.android.pay.walletpt.sdk.jsonobjects;

import java.math.BigDecimal;

import pt.sapo.android.paysdk.jsonobjects.MbObject;
import pt.sapo.android.paysdk.jsonobjects.MerchantObject;

public class MovementElementObject {

	/**
	 * BigDecimal keeps the JSON decimal digits exact, so fee, amount and amount_net carry no
	 * rounding from float parsing.
	 */
	private BigDecimal fee;
	private BigDecimal amount;
	private String id;
	private String status;

	private BigDecimal amount_net;
	private String method;
	private String type;
	private String currency;
	private String date;

	/**
	 * Nested objects stay null when their keys are missing.
	 */
	private ClientObject client;
	private MerchantObject merchant;
	private MbObject mb;
	private UserIdObject origin;
	private UserIdObject destination;
	
	/**
	 * Stays false when the JSON has no refundable key.
	 */
	private boolean refundable = false;

	

	public BigDecimal getAmount() {
		return amount;
	}

	public BigDecimal getFee() {
		return fee;
	}

	public String getId() {
		return id;
	}

	public String getStatus() {
		return status;
	}

	public BigDecimal getAmount_net() {
		return amount_net;
	}

	public String getMethod() {
		return method;
	}

	public String getType() {
		return type;
	}

	public String getCurrency() {
		return currency;
	}

	public String getDate() {
		return date;
	}

	public ClientObject getClient() {
		return client;
	}

	public MerchantObject getMerchant() {
		return merchant;
	}

	public MbObject getMb() {
		return mb;
	}

	public UserIdObject getOrigin() {
		return origin;
	}

	public UserIdObject getDestination() {
		return destination;
	}

	public boolean isRefundable() {
		return refundable;
	}

	

}
