/*
 * Builds the JSON bodies for confirming a payment by wallet, by card or anonymously. The card
 * variant starts from the wallet body, then overwrites the method and adds card fields, so both
 * follow the same amount, currency, merchant, description, token and client rules. Each builder
 * logs the finished JSON only when verbose logging is on.
 */
package pt.sapo.android.paysdk.bocalls;

import android.text.TextUtils;

import java.math.BigDecimal;

import org.json.JSONException;
import org.json.JSONObject;

import pt.sapo.android.paysdk.jsonobjects.AnonCardObject;
import pt.sapo.android.paysdk.utils.MyLog;

public class Utils {

	private static final String TAG = "Connection";

	public static JSONObject createConfirmWallet(BigDecimal price,
			String currency, String merchantName, String description,
			String userName, String nif, String token)
			throws JSONException {
		JSONObject json = new JSONObject();
		json.put("method", "WALLET");
		// price must not be null. Optional string fields are added only when they are non-empty,
		// so empty strings and nulls both leave their keys out.
		json.put("amount", price.toString());
		json.put("currency", currency);
		if (!TextUtils.isEmpty(merchantName))
			json.put("merchant", merchantName);
		if (!TextUtils.isEmpty(description))
			json.put("description", description);
		if (!TextUtils.isEmpty(token))
			json.put("token", token);

		// added to client
		JSONObject clientJson = new JSONObject();
		if (!TextUtils.isEmpty(userName))
			clientJson.put("name", userName);
		if (!TextUtils.isEmpty(nif))
			clientJson.put("nif", nif);

		// The client object is attached only when name or nif was non-empty, so a call with
		// neither sends no client key at all.
		if (clientJson.length() != 0)
			json.put("client", clientJson);

		if (MyLog.isVerbose()) {
			MyLog.v(TAG, "createConfirmWallet: " + json.toString());
		}
		return json;
	}

	public static JSONObject createConfirmCc(BigDecimal price,
			String currency, String cardToken, String merchantName,
			String description, String userName, String nif,
			String cardsecureUrlConfirm, String cardsecureUrlCancel,
			String token) throws JSONException {
		JSONObject json = createConfirmWallet(price, currency,
				merchantName, description, userName, nif, token);
		// Overwrites the WALLET method set by createConfirmWallet. With org.json, a null cardToken
		// or URL removes its key instead of storing null.
		json.put("method", "CC");
		json.put("cardtoken", cardToken);
		json.put("cardsecure_url_confirm", cardsecureUrlConfirm);
		json.put("cardsecure_url_cancel", cardsecureUrlCancel);

		if (MyLog.isVerbose()) {
			MyLog.v(TAG, "createConfirmCc: " + json.toString());
		}
		return json;
	}

	public static JSONObject createAnonConfirm(BigDecimal price,
			String method, AnonCardObject card,
			String cardsecureUrlConfirm, String cardsecureUrlCancel)
			throws JSONException {
		JSONObject json = new JSONObject();
		json.put("type", "EXTERNAL");
		json.put("method", method);
		json.put("amount", price.toString());
		// Without a card the body carries only type, method and amount. The cardsecure URLs are
		// sent only together with a card.
		if (card != null) {
			JSONObject cardJson = new JSONObject(
					AnonCardObject.convertAnonCardObjectToJson(card));
			json.put("card", cardJson);
			json.put("cardsecure_url_confirm", cardsecureUrlConfirm);
			json.put("cardsecure_url_cancel", cardsecureUrlCancel);
		}

		if (MyLog.isVerbose()) {
			MyLog.v(TAG, "createAnonConfirm: " + json.toString());
		}
		return json;
	}
}
