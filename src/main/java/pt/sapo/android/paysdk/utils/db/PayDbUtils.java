/*
 * Records one timed request as a JSON object and sends it out by broadcast for storage. add takes
 * the start time, elapsed time and URL from the caller, adds the connection type and operator name
 * from the two lookup helpers, and broadcasts the result.
 */
package pt.sapo.android.paysdk.utils.db;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import org.json.JSONException;
import org.json.JSONObject;

public class PayDbUtils
{
	private static final String TAG = PayDbUtils.class.getSimpleName();

	public static void add(Context mContext, long startedInMillis, int elapsed, String url)
	{
		JSONObject json = new JSONObject();
		// Keys come from RegisterTable. A JSONException is swallowed, so whichever keys were
		// already set are still broadcast.
		try
		{
			json.put(RegisterTable.startTimeMillis, startedInMillis);
			json.put(RegisterTable.elapsedTimeInMillis, elapsed);
			json.put(RegisterTable.url, url);

			json.put(RegisterTable.connectionType, checkIfOnWifi(mContext));
			json.put(RegisterTable.network, getNetworkOperatorName(mContext));
		}
		catch (JSONException e)
		{
		}

		// The action string and the "JSON" extra key must match what the receiver reads. The broadcast
		// names this package: a receiver declared only in the manifest gets no implicit broadcast.
		mContext.sendBroadcast(new Intent("receivers.DataBaseAddLineReceiver.ADD_LINE").setPackage(mContext.getPackageName()).putExtra("JSON", json.toString()));
	}

	/**
	 * Gives the type name plus its numeric type, such as "WIFI_(1)" for connected Wi-Fi. It gives
	 * "NO_CONNECTION" when the active network is not connected and "PROBLEM" when there is no
	 * active network.
	 */
	private static String checkIfOnWifi(Context mContext)
	{
		String method = "PROBLEM";
		ConnectivityManager mConnectivity = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo mNetworkInfo = mConnectivity.getActiveNetworkInfo();
		if (mNetworkInfo == null)
		{
			method = "PROBLEM";
		}
		else
		{
			int type = mNetworkInfo.getType();
			if (mNetworkInfo.isConnected())
			{
				method = mNetworkInfo.getTypeName() + "_(" + type + ")";
			}
			else
			{
				method = "NO_CONNECTION";
			}
		}
		return method;
	}

	/**
	 * Any exception, such as a null telephony service, leaves "PROBLEM".
	 */
	public static String getNetworkOperatorName(Context context)
	{
		String networkOperatorName = "PROBLEM";

		try
		{
			TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			networkOperatorName = manager.getNetworkOperatorName();
		}
		catch (Exception e)
		{
		}

		return networkOperatorName;
	}

}
