/*
 * Provides the two authenticated exchanges that start a wallet session: a login that encrypts the
 * credentials and payload, and a PIN exchange that requests a session. Both post through
 * Connection.postCustomAuth, which adds the ESB proxy token and turns error responses into the
 * declared exceptions. The login reply is itself encrypted, so doLogin decrypts it before
 * converting the JSON into the requested type. getSession returns the converted response directly.
 */
package pt.sapo.android.paysdk.bocalls;

import android.content.Context;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.Locale;

import org.apache.http.conn.ConnectTimeoutException;

import pt.sapo.android.paysdk.connectivity.Connection;
import pt.sapo.android.paysdk.jsonobjects.EncryptedLoginObject;
import pt.sapo.android.paysdk.jsonobjects.exceptions.BusErrorException;
import pt.sapo.android.paysdk.jsonobjects.exceptions.DeattachMobileException;
import pt.sapo.android.paysdk.jsonobjects.exceptions.DeattachMobileTpaException;
import pt.sapo.android.paysdk.jsonobjects.exceptions.InvalidParameterException;
import pt.sapo.android.paysdk.jsonobjects.exceptions.PayException;
import pt.sapo.android.paysdk.jsonobjects.exceptions.ResourceNotFoundException;
import pt.sapo.android.paysdk.jsonobjects.exceptions.ServerErrorException;
import pt.sapo.android.paysdk.jsonobjects.exceptions.SessionTokenException;
import pt.sapo.android.paysdk.security.CryptoException;
import pt.sapo.android.paysdk.security.SecurityUtils;
import pt.sapo.android.paysdk.utils.JSONUtils;
import pt.sapo.android.paysdk.utils.MyLog;

public final class Authentication {

	private static final String TAG = Authentication.class.getSimpleName();

	protected static <T> T doLogin(Context c, String url, String username,
			String password, String data, Class<T> classOfT)
			throws CryptoException, IOException, SessionTokenException,
			BusErrorException, DeattachMobileException,
			DeattachMobileTpaException, ResourceNotFoundException,
			ServerErrorException, InvalidParameterException, PayException {
		MyLog.d(TAG, "doLogin url = " + url);

		// Returns two parts: element 0 is sent as the Authorization credential and element 1 as
		// the request body. No password is passed, so the header is the AUTHTOKEN scheme followed
		// by element 0 alone.
		String[] input = SecurityUtils
				.encryptLoginMessageToBeSent(c,
						username, password, data);
		EncryptedLoginObject encryptObj = Connection.postCustomAuth(c, url,
				input[0], null, input[1], AuthorizationType.AUTHTOKEN,
				EncryptedLoginObject.class);

		// The reply data is upper-cased with a fixed pt-PT locale so the conversion does not
		// depend on the device's default locale. It is then decrypted with a key that pbkdf2
		// derives from the same username and password used for the request.
		String responseDecrypted = SecurityUtils.decryptLoginMessageReceived(
				encryptObj.getData()
						.toUpperCase(new Locale("pt", "PT")),
				SecurityUtils.pbkdf2(username, password));
		return JSONUtils.convert(c, responseDecrypted, classOfT);
	}

	protected static <T> T getSession(Context c, String url, String pin,
			String strEntity, Class<T> classOfT) throws CryptoException,
			ConnectTimeoutException, SocketTimeoutException, IOException,
			SessionTokenException, BusErrorException,
			DeattachMobileException, DeattachMobileTpaException,
			ResourceNotFoundException, ServerErrorException,
			InvalidParameterException, PayException {
		MyLog.d(TAG, "getSession url = " + url);

		// The empty password passed next makes the Authorization header just the SESSIONTOKEN
		// scheme and this encrypted PIN. The response is converted by Connection without any
		// decryption step.
		String input = SecurityUtils
				.encryptPintMessageToBeSent(
						c.getApplicationContext(), pin);
		return Connection.postCustomAuth(c, url, input, "", strEntity,
				AuthorizationType.SESSIONTOKEN, classOfT);
	}
}
