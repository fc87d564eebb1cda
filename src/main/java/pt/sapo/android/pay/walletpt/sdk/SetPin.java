/*
 * Builds an encrypted PIN payload and sends it to the set-PIN endpoint. setPin derives two keys
 * with SecurityUtils.pbkdf2, one from id and pwd and one from id alone. The first key encrypts the
 * PIN and MACs the ciphertext. The second MACs the id to form the authorization value. The hex
 * pieces go into a JSON body under "data", and Connection.putCustomAuth sends it and returns the
 * parsed ResultObject.
 */
package pt.sapo.android.pay.walletpt.sdk;

import android.content.Context;

import java.io.IOException;

import javax.crypto.SecretKey;

import org.json.JSONException;
import org.json.JSONObject;

import pt.sapo.android.pay.R;
import pt.sapo.android.pay.walletpt.sdk.jsonobjects.ResultObject;
import pt.sapo.android.paysdk.bocalls.AuthorizationType;
import pt.sapo.android.paysdk.connectivity.Connection;
import pt.sapo.android.paysdk.jsonobjects.exceptions.BusErrorException;
import pt.sapo.android.paysdk.jsonobjects.exceptions.DeattachMobileException;
import pt.sapo.android.paysdk.jsonobjects.exceptions.DeattachMobileTpaException;
import pt.sapo.android.paysdk.jsonobjects.exceptions.PayException;
import pt.sapo.android.paysdk.jsonobjects.exceptions.ResourceNotFoundException;
import pt.sapo.android.paysdk.jsonobjects.exceptions.ServerErrorException;
import pt.sapo.android.paysdk.jsonobjects.exceptions.SessionTokenException;
import pt.sapo.android.paysdk.security.CryptoException;
import pt.sapo.android.paysdk.security.HexEncoder;
import pt.sapo.android.paysdk.security.SecurityUtils;

public class SetPin
{

public static ResultObject setPin(Context context, String id, String pwd, String pin) throws IOException, CryptoException, NullPointerException, IllegalStateException, SessionTokenException, BusErrorException, DeattachMobileException, DeattachMobileTpaException, ResourceNotFoundException, ServerErrorException, PayException
{
	// A one-byte version marker, hex-encoded as the leading field of data.
	byte[] version = {1};
	String versionHex = HexEncoder.toHex(version);

	SecretKey pwKey = SecurityUtils.pbkdf2(id, pwd);
	SecretKey idKey = SecurityUtils.pbkdf2(id, id);
	byte[] cipherText = SecurityUtils.encrypt(pwKey, pin, 16, null);

	String cipherTextHMacHex = SecurityUtils.hmacSha256(pwKey, cipherText);
	// Lowercased and given to putCustomAuth as the custom authorization value, sent with
	// AuthorizationType.AUTHTOKEN.
	String idHMacHex = SecurityUtils.hmacSha256(idKey, id).toLowerCase();

	// The order is fixed: version hex, then the HMAC of the ciphertext, then the ciphertext hex.
	// The whole string is lowercased so it has one case whatever the encoders return.
	String data = (versionHex + cipherTextHMacHex + HexEncoder.toHex(cipherText)).toLowerCase();

	JSONObject parameters = new JSONObject();

	try
	{
		parameters.put("data", data);
	} catch (JSONException e)
	{
	}
	
	
	String url = Connection.getURL(context, context.getString(R.string.pay_set_pin));
	
	return Connection.putCustomAuth(context, url, idHMacHex, parameters.toString(), AuthorizationType.AUTHTOKEN, ResultObject.class);

}
}
