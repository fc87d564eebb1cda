/*
 * Builds environment-specific URLs and runs HTTP GET, POST, PUT and DELETE requests whose JSON
 * responses are converted to a caller-chosen type. The public helpers are layered: get, post,
 * delete and put fill in a default scheme or token and delegate to a custom-auth variant, which
 * sets the Authorization and Proxy-Authorization headers. Every request ends in invoke. invoke
 * executes the request on the shared client, records start time, duration and URI through
 * PayDbUtils, and reads the body. It then either converts the body or maps an error body to a
 * typed exception.
 */
package pt.sapo.android.paysdk.connectivity;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;

import pt.sapo.android.paysdk.bocalls.AuthorizationType;
import pt.sapo.android.paysdk.constants.PayConstants;
import pt.sapo.android.paysdk.jsonobjects.ErrorObject;
import pt.sapo.android.paysdk.jsonobjects.exceptions.BusErrorException;
import pt.sapo.android.paysdk.jsonobjects.exceptions.DeattachMobileException;
import pt.sapo.android.paysdk.jsonobjects.exceptions.DeattachMobileTpaException;
import pt.sapo.android.paysdk.jsonobjects.exceptions.ExpiredTokenException;
import pt.sapo.android.paysdk.jsonobjects.exceptions.InvalidParameterException;
import pt.sapo.android.paysdk.jsonobjects.exceptions.PayException;
import pt.sapo.android.paysdk.jsonobjects.exceptions.ResourceNotFoundException;
import pt.sapo.android.paysdk.jsonobjects.exceptions.ServerErrorException;
import pt.sapo.android.paysdk.jsonobjects.exceptions.SessionTokenException;
import pt.sapo.android.paysdk.jsonobjects.exceptions.VerificationNeededException;
import pt.sapo.android.paysdk.jsonobjects.exceptions.VerifyDeviceException;
import pt.sapo.android.paysdk.utils.JSONUtils;
import pt.sapo.android.paysdk.utils.MyLog;
import pt.sapo.android.paysdk.utils.db.PayDbUtils;

public final class Connection {

	private static final String TAG = Connection.class.getSimpleName();

	private static boolean useGISHttpClient = false;

	/**
	 * Returns true only when an active network exists and reports itself connected.
	 * getActiveNetworkInfo returns null when there is no default network.
	 */
	public static boolean isConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info != null && info.isConnected()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Call this method does not mean that the client will be secure or not.
	 * Call this method to build a URL specific for an environment or another
	 * based on a defined constant in the sdk
	 */
	public static String getURL(Context context, String urlPath, Object... args) {
		// The fixed pt-PT locale means locale-sensitive conversions in urlPath, such as %f, use a
		// comma decimal separator whatever the device setting is.
		return getURL(context, new Locale("pt", "PT"), urlPath, false, args);
	}

	/**
	 * Call this method does not mean that the client will be secure or not.
	 * Call this method to build a URL specific for an environment or another
	 * based on a defined constant in the sdk and using the given Locale for
	 * formatting.
	 */
	public static String getURLWithLocale(Context context, Locale locale,
			String urlPath, Object... args) {
		return getURL(context, locale, urlPath, false, args);
	}

	/**
	 * Call this method does not mean that the client will be secure or not.
	 * Call this method to build a URL specific for an environment or another
	 * based on a defined constant in the sdk, with the mobile service
	 * parameter appended.
	 */
	public static String getURLWithTypeMobile(Context context, String urlPath,
			Object... args) {
		MyLog.d(TAG, "getURLWithTypeMobile");
		return getURL(context, new Locale("pt", "PT"), urlPath, true, args);
	}

	/**
	 * Formats urlPath with args first, then passes that string as the argument to the environment
	 * template from PayConstants.envType. The path's own specifiers are therefore consumed before
	 * the template's; for example, path "cards/%d" with 7 becomes "cards/7" before insertion.
	 */
	private static String getURL(Context context, Locale locale, String urlPath,
			boolean typeMobile, Object... args) {
		StringBuilder sb = new StringBuilder(String.format(locale,
				PayConstants.envType.getURL(context),
				String.format(locale, urlPath, args)));
		if (typeMobile) {
			MyLog.d(TAG, "service is mobile");
			// Picks the separator by whether a query already exists: ".../x" becomes
			// ".../x?service=MOBILE" and ".../x?a=1" becomes ".../x?a=1&service=MOBILE".
			sb.append((sb.toString().contains("?")) ? "&" : "?");
			sb.append("service=MOBILE");
		}
		MyLog.d(TAG, "url = " + sb.toString());
		return sb.toString();
	}

	/**
	 * Any status of 300 or above, or a null or empty body, counts as failure. A 200 with body ""
	 * is therefore handled as an error by invoke.
	 */
	public static boolean isResponseValid(int code, String response) {
		return code < 300 && !TextUtils.isEmpty(response);
	}

	public static <T> T get(Context c, String url, String user, Class<T> classOfT)
			throws ConnectTimeoutException, SocketTimeoutException,
			IOException, SessionTokenException, BusErrorException,
			DeattachMobileException, DeattachMobileTpaException,
			ResourceNotFoundException, ServerErrorException,
			InvalidParameterException, PayException {

		return getCustomAuth(c, url, user, AuthorizationType.DEFAULT, classOfT);

	}

	/**
	 * The ESB proxy token from ESBTokenManager is always attached. The Authorization header, made
	 * of scheme, space and user, is added only for a non-empty user.
	 */
	public static <T> T getCustomAuth(Context c, String url, String user,
			AuthorizationType authorizationType, Class<T> classOfT)
			throws ConnectTimeoutException, SocketTimeoutException,
			IOException, SessionTokenException, BusErrorException,
			DeattachMobileException, DeattachMobileTpaException,
			ResourceNotFoundException, ServerErrorException,
			InvalidParameterException, PayException {

		HttpGet httpGet = new HttpGet(url);
		httpGet.setHeader("Proxy-Authorization", "ESB Token="
				+ ESBTokenManager.getToken());
		if (!TextUtils.isEmpty(user)) {
			httpGet.setHeader("Authorization", authorizationType.getName()
					+ " " + user);
		}
		return invoke(c, httpGet, classOfT);
	}

	/**
	 * Unlike getCustomAuth, this sends no Proxy-Authorization header. The caller's token goes in
	 * Authorization under the DEFAULT scheme.
	 */
	public static <T> T getWithCustomToken(Context c, String url,
			String customToken, Class<T> classOfT)
			throws ConnectTimeoutException, SocketTimeoutException,
			IOException, SessionTokenException, BusErrorException,
			DeattachMobileException, DeattachMobileTpaException,
			ResourceNotFoundException, ServerErrorException,
			InvalidParameterException, PayException {

		HttpGet httpGet = new HttpGet(url);

		if (!TextUtils.isEmpty(customToken)) {
			httpGet.setHeader("Authorization",
					AuthorizationType.DEFAULT.getName() + " " + customToken);
		}
		MyLog.d(TAG, "getWithCustomToken --- url: "+ url);
		return invoke(c, httpGet, classOfT);
	}
	
	/**
	 * Puts the given ESB token in the Authorization header rather than Proxy-Authorization, and
	 * sends no wallet credential.
	 */
	public static <T> T getWithCustomESBToken(Context c, String url,
			String customESBToken, Class<T> classOfT)
			throws ConnectTimeoutException, SocketTimeoutException,
			IOException, SessionTokenException, BusErrorException,
			DeattachMobileException, DeattachMobileTpaException,
			ResourceNotFoundException, ServerErrorException,
			InvalidParameterException, PayException {

		HttpGet httpGet = new HttpGet(url);

		if (!TextUtils.isEmpty(customESBToken)) {
			httpGet.setHeader("Authorization",
					"ESB Token= " + customESBToken);
		}
		MyLog.d(TAG, "getWithCustomESBToken --- url: "+ url);
		return invoke(c, httpGet, classOfT);
	}

	/**
	 * Uses the DEFAULT scheme and the current token from ESBTokenManager as the proxy credential.
	 */
	public static <T> T post(Context c, String url, String user, String pwd,
			String strEntity, Class<T> classOfT)
			throws ConnectTimeoutException, SocketTimeoutException,
			IOException, SessionTokenException, BusErrorException,
			DeattachMobileException, DeattachMobileTpaException,
			ResourceNotFoundException, ServerErrorException,
			InvalidParameterException, PayException {

		return postCustomAuthAndToken(c, url, user, pwd, strEntity,
				AuthorizationType.DEFAULT, ESBTokenManager.getToken(), classOfT);

	}

	public static <T> T postCustomAuth(Context c, String url, String user,
			String pwd, String strEntity, AuthorizationType authorizationType,
			Class<T> classOfT) throws ConnectTimeoutException,
			SocketTimeoutException, IOException, SessionTokenException,
			BusErrorException, DeattachMobileException,
			DeattachMobileTpaException, ResourceNotFoundException,
			ServerErrorException, InvalidParameterException, PayException {

		return postCustomAuthAndToken(c, url, user, pwd, strEntity,
				authorizationType, ESBTokenManager.getToken(), classOfT);

	}

	/**
	 * Lets the caller choose the proxy token. An empty token means the request carries no
	 * Proxy-Authorization header.
	 */
	public static <T> T postCustomToken(Context c, String url, String user,
			String pwd, String strEntity, String customToken, Class<T> classOfT)
			throws ConnectTimeoutException, SocketTimeoutException,
			IOException, SessionTokenException, BusErrorException,
			DeattachMobileException, DeattachMobileTpaException,
			ResourceNotFoundException, ServerErrorException,
			InvalidParameterException, PayException {

		return postCustomAuthAndToken(c, url, user, pwd, strEntity,
				AuthorizationType.DEFAULT, customToken, classOfT);
	}

	/**
	 * Shared builder for every POST helper. Apart from Accept and Content-Type, each header is
	 * present only when its input is non-empty.
	 */
	public static <T> T postCustomAuthAndToken(Context c, String url,
			String user, String pwd, String strEntity,
			AuthorizationType authorizationType, String customToken,
			Class<T> classOfT) throws ConnectTimeoutException,
			SocketTimeoutException, IOException, SessionTokenException,
			BusErrorException, DeattachMobileException,
			DeattachMobileTpaException, ResourceNotFoundException,
			ServerErrorException, InvalidParameterException, PayException {
		HttpPost httpPost = new HttpPost(url);

		if (!TextUtils.isEmpty(user)) {
			// The password is joined after a colon only when present. With DEFAULT, user u and
			// password p give "WalletPT u:p", while an empty or null password gives "WalletPT u".
			String s = TextUtils.isEmpty(pwd) ? user : user + ":" + pwd;

			httpPost.setHeader("Authorization", authorizationType.getName()
					+ " " + s);
		}

		if (!TextUtils.isEmpty(strEntity)) {
			// The body is encoded as UTF-8 and omitted when empty. The JSON Accept and
			// Content-Type headers below are set either way.
			StringEntity se = new StringEntity(strEntity, "UTF-8");
			httpPost.setEntity(se);
		}

		httpPost.setHeader("Accept", "application/json");
		httpPost.setHeader("Content-Type", "application/json");

		if (!TextUtils.isEmpty(customToken)) {
			httpPost.setHeader("Proxy-Authorization", "ESB Token="
					+ customToken);
		}

		return invoke(c, httpPost, classOfT);
	}

	public static <T> T delete(Context c, String url, String user,
			Class<T> classOfT) throws ConnectTimeoutException,
			SocketTimeoutException, IOException, SessionTokenException,
			BusErrorException, DeattachMobileException,
			DeattachMobileTpaException, ResourceNotFoundException,
			ServerErrorException, InvalidParameterException, PayException {

		// Uses the DEFAULT scheme. deleteCustomAuth always adds the ESB proxy token and the JSON
		// headers.
		return deleteCustomAuth(c, url, user, AuthorizationType.DEFAULT,
				classOfT);

	}

	public static <T> T deleteCustomAuth(Context c, String url, String user,
			AuthorizationType authorizationType, Class<T> classOfT)
			throws ConnectTimeoutException, SocketTimeoutException,
			IOException, SessionTokenException, BusErrorException,
			DeattachMobileException, DeattachMobileTpaException,
			ResourceNotFoundException, ServerErrorException,
			InvalidParameterException, PayException {

		HttpDelete httpDelete = new HttpDelete(url);

		if (!TextUtils.isEmpty(user)) {
			httpDelete.setHeader("Authorization", authorizationType.getName()
					+ " " + user);
		}
		httpDelete.setHeader("Accept", "application/json");
		httpDelete.setHeader("Content-Type", "application/json");
		httpDelete.setHeader("Proxy-Authorization", "ESB Token="
				+ ESBTokenManager.getToken());

		return invoke(c, httpDelete, classOfT);
	}

	public static <T> T put(Context c, String url, String user,
			String strEntity, Class<T> classOfT)
			throws ConnectTimeoutException, SocketTimeoutException,
			IOException, SessionTokenException, BusErrorException,
			DeattachMobileException, DeattachMobileTpaException,
			ResourceNotFoundException, ServerErrorException, PayException {

		// Defaults to the AUTHTOKEN scheme, whereas get, post and delete default to DEFAULT.
		return putCustomAuth(c, url, user, strEntity,
				AuthorizationType.AUTHTOKEN, classOfT);
	}

	public static <T> T putCustomAuth(Context c, String url, String user,
			String strEntity, AuthorizationType authorizationType,
			Class<T> classOfT) throws ConnectTimeoutException,
			SocketTimeoutException, IOException, SessionTokenException,
			BusErrorException, DeattachMobileException,
			DeattachMobileTpaException, ResourceNotFoundException,
			ServerErrorException, InvalidParameterException, PayException {

		HttpPut httpPut = new HttpPut(url);
		// Authorization is set without the emptiness check on user that the other builders apply.
		httpPut.setHeader("Authorization", authorizationType.getName() + " "
				+ user);
		if (!TextUtils.isEmpty(strEntity)) {
			StringEntity se = new StringEntity(strEntity, "UTF-8");
			httpPut.setEntity(se);
		}
		httpPut.setHeader("Accept", "application/json");
		httpPut.setHeader("Content-Type", "application/json");
		httpPut.setHeader("Proxy-Authorization", "ESB Token="
				+ ESBTokenManager.getToken());

		return invoke(c, httpPut, classOfT);
	}

	/**
	 * Joins every header, one per line between dashed rules, into a single verbose log entry.
	 */
	private static void getHeadersAsString(Header[] headers) {
		StringBuffer s = new StringBuffer("Headers:");

		s.append("------------\n");
		for (Header h : headers) {
			s.append(h.toString());
			s.append("\n");
		}
		s.append("------------");

		MyLog.v (TAG, "" + s.toString());
	}

	private static <T> T invoke(Context c, HttpRequestBase httpmethod,
			Class<T> classOfT) throws SessionTokenException,
			BusErrorException, DeattachMobileException,
			DeattachMobileTpaException, ResourceNotFoundException,
			ServerErrorException, ConnectTimeoutException,
			SocketTimeoutException, IOException, InvalidParameterException,
			PayException {
		
		// All requests run on the client that MySslHttpClient.getInstance returns for this
		// context.
		HttpClient httpclient = MySslHttpClient.getInstance(c);

		long s = System.currentTimeMillis();
		HttpResponse response;

		// ClientProtocolException is caught before IOException because it is a subclass of it. The
		// two failures are recorded in PayDbUtils with durations -1 and -2 against the start time
		// and URI, then rethrown unchanged.
		try {
			response = httpclient.execute(httpmethod);
		} catch (ClientProtocolException e) {
			PayDbUtils.add(c, s, -1, httpmethod.getURI().toString());
			throw e;
		} catch (IOException e) {
			PayDbUtils.add(c, s, -2, httpmethod.getURI().toString());
			throw e;
		}

		int statusCode = response.getStatusLine().getStatusCode();
		HttpEntity entity = response.getEntity();

		MyLog.v(TAG, "code: " + statusCode);

		long f = System.currentTimeMillis();
		long diff = f - s;
		MyLog.v(TAG,
				"Total elapsed http request/response time in milliseconds: "
						+ diff);
		// A completed round trip is recorded with its elapsed milliseconds, cast to int, where the
		// failure paths record -1 or -2.
		PayDbUtils.add(c, s, (int) diff, httpmethod.getURI().toString());
		String result = null;
		if (entity != null) {
			// Reads the whole body as UTF-8, then consumeContent releases the entity's content.
			result = EntityUtils.toString(entity, "UTF-8");
			entity.consumeContent();

			if (httpmethod != null)
				MyLog.v(TAG, "httpmethod: " + httpmethod.getMethod());

			MyLog.v(TAG, "Expected type result: " + classOfT.getSimpleName());
			MyLog.v(TAG, "response: " + result);
			// Error mapping runs only when the response has an entity. Without one, result stays
			// null and goes straight to the conversion below, whatever the status.
			if (!isResponseValid(statusCode, result)) {
				// The status code is passed to the converter and stored on the ErrorObject before
				// the predicates below are checked.
				ErrorObject error = JSONUtils.convert(c, result, statusCode,
						ErrorObject.class);

				error.setStatusCode(statusCode);
				// Checks run in a fixed order and the first match wins. Session-token problems
				// come first, with the two deattach cases taking priority inside them. Then come
				// bus error, not found, invalid parameter, device verification, verification
				// needed and expired token, and anything else becomes a plain PayException.
				// Reordering changes which exception a response matching several predicates
				// produces.
				if (error.isSessionTokenProblem()) {
					if (error.deattachMobile())
						throw new DeattachMobileException(c, error);
					if (error.deattachMobileTpa())
						throw new DeattachMobileTpaException(c, error);
					throw new SessionTokenException(c, error);
				}
				if (error.isBusError())
					throw new BusErrorException(c, error);
				if (error.isResourceNotFound())
					throw new ResourceNotFoundException(c, error);
				if (error.isInvalidParameterError())
					throw new InvalidParameterException(c, error);
				if (error.isVerifyDeviceProblem())
					throw new VerifyDeviceException(c, error);
				if (error.isVerificationNeeded())
					throw new VerificationNeededException(c, error);
				if (error.isTokenExpired())
					throw new ExpiredTokenException(c, error);

				throw new PayException(c, error);
			}
		}
		// On success the body is converted to classOfT. The parsing time logged next is measured
		// from f, taken just after execute returned, so it also covers reading the body.
		T toReturn = JSONUtils.convert(c, result, statusCode, classOfT);

		long parsingTime = (System.currentTimeMillis() - f);
		MyLog.v(TAG, "Total elapsed parsing time in milliseconds: "
				+ parsingTime);

		return toReturn;
	}
}
