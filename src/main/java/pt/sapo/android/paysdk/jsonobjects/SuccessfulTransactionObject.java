/*
 * Holds a transaction record that Gson parses from JSON and exposes it through IPaymentInfo. Gson
 * fills fields by name, so each field name must match its JSON key, and the nested Payment carries
 * the amount, currency and merchant. The interface methods read through payment, with fallbacks
 * when it is absent, and return fixed answers for the rest, such as wallet as the only method and
 * no invoice or editing. Confirm and cancel URLs are built from string resources plus the
 * transaction id, and static helpers convert a whole object or just a Payment to and from JSON.
 */
package pt.sapo.android.paysdk.jsonobjects;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;

import java.math.BigDecimal;
import java.util.ArrayList;

import pt.sapo.android.paysdk.connectivity.Connection;
import pt.sapo.android.paysdk.jsonobjects.interfaces.IPaymentInfo;
import pt.sapo.android.paysdk.utils.FeesUtils;
import pt.sapo.android.paysdk.utils.MyLog;
import pt.sapo.android.paysdk.utils.PaymentMethod;
import pt.sapo.android.paysdk.utils.ResourcesUtils;

public class SuccessfulTransactionObject implements IPaymentInfo{
	
	private static final String TAG = SuccessfulTransactionObject.class.getSimpleName();
	
	/**
	 * Payment fields are filled only by Gson from matching JSON keys; status is the one field code
	 * can change after parsing, through setStatus.
	 */
	public class Payment{

		private String currency;
		private String id;
		private String type;
		private String status;
		private String notes;
		private BigDecimal fee;
		private BigDecimal amount;
		private String method;
		private String cardsecure_url_redirect;
		private BigDecimal amount_net;
		private String date;
		private MerchantObject merchant;
		private MbObject mb;
		private ClientObject client;
		
		public String getCurrency() {
			return currency;
		}
		public String getId() {
			return id;
		}
		public String getType() {
			return type;
		}
		public String getStatus() {
			return status;
		}
		public void setStatus(String status){
			this.status = status;
		}
		public String getNotes() {
			return notes;
		}
		public String getCardsecureUrlRedirect() {
			return cardsecure_url_redirect;
		}
		public BigDecimal getFee() {
			return fee;
		}
		public BigDecimal getAmount() {
			return amount;
		}
		public BigDecimal getAmount_net() {
			return amount_net;
		}
		public String getDate() {
			return date;
		}
		public String getMethod() {
			return method;
		}
		public MerchantObject getMerchant() {
			return merchant;
		}
		public MbObject getMb() {
			return mb;
		}
		public ClientObject getClient() {
			return client;
		}
	}

	/**
	 * Null when the JSON has no payment key; each payment-derived getter below checks for that
	 * before reading through it.
	 */
	private Payment payment;
	private boolean shipping_required;
	private boolean allows_punch_card_stamp;
	private String client_punch_card_program_state;
	private String punch_card_program_id;
	private PaymentMethod[] exclude;
	/**
	 * Set by Gson or by the setters below, and read back through getUrlCallbackConfirm and
	 * getUrlCallbackCancel rather than a same-named getter.
	 */
	private String url_confirm;
	private String url_cancel;
	private String id;
	private String url_redirect;
	
	/**
	 * @param url_confirm the url_confirm to set
	 */
	public void setUrl_confirm(String url_confirm) {
		this.url_confirm = url_confirm;
	}
	
	/**
	 * @param url_cancel the url_cancel to set
	 */
	public void setUrl_cancel(String url_cancel) {
		this.url_cancel = url_cancel;
	}
	

	@Override
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setPayment(Payment payment){
		this.payment = payment;
	}

	public boolean isShipping_required() {
		return shipping_required;
	}

	public PaymentMethod[] getExcludePayments() {
		return exclude;
	}
	
	public String getUrl_redirect() {
		return url_redirect;
	}
	
	public Payment getPayment(){
		return payment;
	}
	
	public String getPunch_card_program_id() {
		return punch_card_program_id;
	}
	
	public boolean isAllows_punch_card_stamp() {
		return allows_punch_card_stamp;
	}
	
	public String getClient_punch_card_program_state() {
		return client_punch_card_program_state;
	}
	
	@Override
	public boolean isValid() {
		
		// Each missing part is logged on its own before the combined check, so one log run shows
		// every reason rather than only the first.
		if(getPayment() == null){
			MyLog.v(TAG, "isValid: empty or null: payment ");
		}
		if(getAmount() == null){
			MyLog.v(TAG, "isValid: empty or null: amount ");
		}
		// getMerchantName returns an empty string when payment or its merchant is null, so this
		// check also catches a missing merchant.
		if(TextUtils.isEmpty(getMerchantName())){
			MyLog.v(TAG, "isValid: empty or null: merchant name ");
		}
		if(TextUtils.isEmpty(getId())){
			MyLog.v(TAG, "isValid: empty or null: id ");
		}
		
		// Valid needs payment, its amount, a merchant name and the outer id; for example, payment
		// with amount 10 but no merchant fails on the name.
		return (getPayment() != null) && (getAmount() != null)
				&& !TextUtils.isEmpty(getMerchantName()) && !TextUtils.isEmpty(getId());
	}

	@Override
	public boolean isInvoice() {
		return false;
	}

	@Override
	public boolean isAuthorization() {
		return false;
	}

	@Override
	public boolean isEditable() {
		return false;
	}

	@Override
	public boolean isQrCodeType1() {
		return true;
	}

	@Override
	public ArrayList<PaymentMethod> getPaymentMethods() {
		// A new list holding only WALLET is built on each call, so a caller that edits it does not
		// change what later calls return.
		ArrayList<PaymentMethod> paymentMethods = new ArrayList<PaymentMethod>();
		paymentMethods.add(PaymentMethod.WALLET);
		return paymentMethods;
	}

	@Override
	public String getMerchantName() {
		if(getPayment() != null && getPayment().getMerchant() != null){
			return getPayment().getMerchant().getName();
		}
		return "";
	}

	@Override
	public String getCurrency() {
		// Without payment the result is an empty string; with payment it is whatever Gson read,
		// which is still null if the currency key was absent.
		return getPayment() != null ? getPayment().getCurrency() : "";
	}

	@Override
	public BigDecimal getAmount() {
		// Unlike currency, a missing payment gives null here, and isValid counts that null as
		// invalid.
		return getPayment() != null ?  getPayment().getAmount() : null;
	}

	@Override
	public void setAmount(BigDecimal amount) {
	}

	@Override
	public FeesUtils getFees() {
		// A fresh FeesUtils on each call; nothing from the payment's fee field is passed into it.
		return new FeesUtils();
	}

	@Override
	public String getDescription() {
		return "";
	}

	@Override
	public String getWalletPublicId() {
		return "";
	}

	@Override
	public String getUrlCallbackConfirm() {
		return url_confirm;
	}

	@Override
	public String getUrlCallbackCancel() {
		return url_cancel;
	}

	@Override
	public String getUrlTransactionConfirm(Context context) {
		// The confirm path is looked up by resource name and joined with this object's id by
		// Connection.getURL.
		return Connection.getURL(context,
				ResourcesUtils.getStringResourceByName(context, "pay_transaction_checkout_confirm"), getId());
	}

	@Override
	public String getUrlTransactionCancel(Context context) {
		return Connection.getURL(context,
				ResourcesUtils.getStringResourceByName(context, "pay_transaction_checkout_cancel"), getId());
	}
	
	public static String convertSuccessfulTransactionToJson(SuccessfulTransactionObject paymentTransaction){
		return new Gson().toJson(paymentTransaction);
	}
	
	/**
	 * Each helper uses a new Gson with default settings; fromJson returns null for null input and
	 * throws JsonSyntaxException on malformed JSON.
	 */
	public static SuccessfulTransactionObject convertJsonToSuccessfulTransaction(String json){
		return new Gson().fromJson(json, SuccessfulTransactionObject.class);
	}
	
	/**
	 * Parses a bare payment object, as found under the payment key, without its enclosing
	 * transaction.
	 */
	public static Payment convertJsonToPayment(String json){
		return new Gson().fromJson(json, Payment.class);
	}
	
	public static String convertPaymentToJson(Payment payment){
		return new Gson().toJson(payment);
	}
}
