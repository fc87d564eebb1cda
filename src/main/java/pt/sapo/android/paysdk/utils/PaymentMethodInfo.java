/*
 * Holds one payment option for display and selection: a name, an optional card or SEPA token, the
 * last four digits and an icon resource. The main constructor works out the PaymentMethod from the
 * text and token, and the others set it directly or mark an "add card" entry. Gson converts
 * instances to and from JSON.
 */
package pt.sapo.android.paysdk.utils;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;

public class PaymentMethodInfo {

	private String name = "";
	private int resId = 0;
	private String cardToken = "";
	private String sepaToken = "";
	private String last4 = "";
	private PaymentMethod paymentMethod = PaymentMethod.WALLET;
	private boolean addCc = false;

	/**
	 * Checks run in order: empty name, the transfer text, the MB text, then the token. A token
	 * with no last4 means SEPA, a token with last4 means card, and no token leaves WALLET.
	 */
	public PaymentMethodInfo(Context context , String str, String token, String type, String last4){
		this.name = str;

		paymentMethod = PaymentMethod.WALLET;

		if(TextUtils.isEmpty(str)) {
			return;
		}

		if(ResourcesUtils.getStringResourceByName(context, "transf_bank").equalsIgnoreCase(str)){
			paymentMethod =PaymentMethod.TRANSF_BANK;
		}else if(ResourcesUtils.getStringResourceByName(context, "mb").equalsIgnoreCase(str)){
			paymentMethod =PaymentMethod.MB;
		}else if(!TextUtils.isEmpty(token)){

			if(TextUtils.isEmpty(last4)){
				//SEPA payment
				this.sepaToken = token;
				paymentMethod =PaymentMethod.SEPA;
			}else{
				//Credit Card
				this.cardToken = token;
				paymentMethod =PaymentMethod.CC;
				try{
					// The type is lowercased and matched in CardsImages. Any exception, such as a
					// null type, leaves resId 0.
					this.resId = ResourcesUtils.getDrawableID(context, CardsImages.get(type.toLowerCase()).getResName());
				}catch (Exception e) {
					this.resId=0;
				}
				this.last4 = last4;
			}
		}
	}

	//Add credit card
	public PaymentMethodInfo(String str){
		this.name = str;
		addCc = true;
	}

	public PaymentMethodInfo(String str, String token, int resId, String last4){
		this.name = str;
		this.cardToken = token;
		this.resId = resId;
		this.last4 = last4;
		paymentMethod =PaymentMethod.CC;
	}

	public PaymentMethodInfo(String name, PaymentMethod pm) {
		this.name = name;
		this.paymentMethod = pm;
	}

	public String getName() {
		return name;
	}

	public int getResId() {
		return resId;
	}

	public String getCardToken() {
		return cardToken;
	}

	public String getSepaToken() {
		return sepaToken;
	}

	public String getLast4() {
		return last4;
	}

	public PaymentMethod getPaymentMethod() {
		return paymentMethod;
	}

	public boolean isAddCc() {
		return addCc;
	}

	/**
	 * Gson writes every private field, tokens included; convertJsonToMethodTypeData reads it back.
	 */
	public static String convertMethodTypeDataToJson(PaymentMethodInfo obj) {
		Gson gson = new Gson();
		return gson.toJson(obj);
	}

	public static PaymentMethodInfo convertJsonToMethodTypeData(String jsonString) {
		Gson gson = new Gson();

		return gson.fromJson(jsonString, PaymentMethodInfo.class);
	}

	@Override
	public String toString() {
		// Fields are joined with two spaces, and the method is shown by its display text.
		return Utils.join("  ", new String[] {name, cardToken, last4, sepaToken, paymentMethod.toString()} );
	}

}
