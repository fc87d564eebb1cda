/*
 * Turns a broadcast carrying a JSON timing record into one TimeRegister row. Only the action
 * receivers.DataBaseAddLineReceiver.ADD_LINE is handled: the JSON extra is parsed, its five known
 * fields are copied into ContentValues, and MyPayDbUtils.add inserts them.
 */
package pt.sapo.android.pay.receivers;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import pt.sapo.android.pay.db.MyPayDbUtils;
import pt.sapo.mobile.android.sapokit.common.Log;

public class DataBaseAddLineReceiver extends BroadcastReceiver
{

    private static final String TAG = "DB_Register_"
	    + DataBaseAddLineReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent)
    {
	Log.v(TAG, "onReceive: " + intent.getAction());

	if ("receivers.DataBaseAddLineReceiver.ADD_LINE".equals(intent.getAction()))
	{

	    Log.v(TAG, "add: " + intent.getStringExtra("JSON"));

	    JSONObject jsonObject = null;
	    try
	    {
		// JSON that cannot be parsed leaves jsonObject null, and the broadcast is dropped without
		// any insert.
		jsonObject = new JSONObject(
			intent.getStringExtra("JSON"));
	    } catch (JSONException e)
	    {// Do nothing
	    }

	    if (jsonObject != null)
	    {
		ContentValues values = new ContentValues();

		// We need to ask in each field individually
		try
		{
		    // Each field is read in its own try, so a missing or mistyped field is simply left out
		    // of the row. Without startTimeInMillis, the row breaks that column's not-null rule.
		    values.put(
			    "startTimeInMillis",
			    jsonObject
				    .getLong("startTimeInMillis"));
		} catch (JSONException e)
		{
		    // Do nothing
		}

		try
		{
		    values.put("elapsedTimeInMillis",
			    jsonObject
				    .getInt("elapsedTimeInMillis"));
		} catch (JSONException e)
		{
		    // Do nothing
		}

		try
		{
		    values.put("url",
			    jsonObject.getString("url"));
		} catch (JSONException e)
		{
		    // Do nothing
		}

		try
		{
		    values.put(
			    "connectionType",
			    jsonObject.getString("connectionType"));
		} catch (JSONException e)
		{
		    // Do nothing
		}

		try
		{
		    values.put("network",
			    jsonObject.getString("network"));
		} catch (JSONException e)
		{
		    // Do nothing
		}
		
		MyPayDbUtils.add(context, values);
	    }
	}
    }

}
