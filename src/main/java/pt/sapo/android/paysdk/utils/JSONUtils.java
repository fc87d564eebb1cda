package pt.sapo.android.paysdk.utils;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;

import pt.sapo.android.paysdk.jsonobjects.exceptions.ServerErrorException;

/**
 * JSONUtils class.
 */
public class JSONUtils
{
	private static final String TAG = JSONUtils.class.getSimpleName();

	/**
	 * An empty JSONUtils constructor.
	 */
	private JSONUtils() {
	}

	/**
	 * Converts a JSON String to the object whose Class is specified in {@code ClassOfJSon}.
	 *
	 * @param context     non-null reference to the current context
	 * @param json        The JSON that will be converted.
	 * @param classOfJSon The object Class to convert the {@code json}.
	 * @return The object with the converted {@code json} content.
	 * @throws ServerErrorException when an error occurs trying to convert the {@code json}.
	 */
	public static <T> T convert(final Context context, final String json, final Class<T> classOfJSon) throws ServerErrorException
	{
		// -1 stands for an unknown HTTP status.
		return convert(context, json, -1, classOfJSon);
	}

	/**
	 * Converts a JSON String to the object whose Class is specified in {@code ClassOfJSon}.
	 *
	 * @param context     non-null reference to the current context
	 * @param json        The JSON that will be converted.
	 * @param statusCode  HTTP status code.
	 * @param classOfJSon The object Class to convert the {@code json}.
	 * @return The object with the converted {@code json} content.
	 * @throws ServerErrorException when an error occurs trying to convert the {@code json}.
	 */
	public static <T> T convert(final Context context, final String json, final int statusCode, final Class<T> classOfJSon) throws ServerErrorException
	{
		// Built before parsing, so empty input and parse failures both throw this exception with
		// the same status code.
		final ServerErrorException exception = new ServerErrorException(context, statusCode);
		// Null or empty JSON throws without calling Gson.
		if(TextUtils.isEmpty(json))
			throw exception;
		try{
			return new Gson().fromJson(json, classOfJSon);
		}catch(Exception e){
			MyLog.e(TAG, "JSONUtils - convert" + e);
			// Keeps the Gson failure as the cause of the thrown exception.
			exception.initCause(e);
			throw exception;
		}
	}
}
