/*
 * Maps a push message, an event name plus successful-transaction data, to and from JSON with Gson;
 * each call builds its own Gson, so no state is shared.
 */
package pt.sapo.android.pay.walletpt.sdk.jsonobjects;

import com.google.gson.Gson;

import pt.sapo.android.paysdk.jsonobjects.SuccessfulTransactionObject;

public class PushMessage {

	/**
	 * Defaults to an empty string, which is kept when the parsed JSON has no event key.
	 */
	private String event = "";
	private SuccessfulTransactionObject data;

	public String getEvent() {
		return event;
	}

	public SuccessfulTransactionObject getData() {
		return data;
	}

	/*** json ***/

	public static String convertPushMessageToJson(PushMessage obj) {
		String json = "";
		Gson gson = new Gson();
		json = gson.toJson(obj);
		return json;
	}

	public static PushMessage convertJsonToPushMessage(String jsonString) {
		Gson gson = new Gson();
		PushMessage pushMessage = gson.fromJson(jsonString, PushMessage.class);
		return pushMessage;
	}

}
