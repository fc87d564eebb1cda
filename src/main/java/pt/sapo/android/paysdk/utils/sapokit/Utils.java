package pt.sapo.android.paysdk.utils.sapokit;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.StringTokenizer;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pt.sapo.android.paysdk.utils.MyLog;
import pt.sapo.mobile.android.sapokit.notification.Crypto;

/**
 * This class has several operations that can be used throughout the application
 */
public class Utils {
    private static final String TAG = "Utils";
    
    /**
     * Shared Preferences constants
     */
    public static final String APPLICATION_PREFS_NAME = "Timestamp";
    public static final String SHAREDPREFS_KEY_TIMESTAMP = "timestamp";
    public static final String SHAREDPREFS_KEY_INSTALLATION_TIMESTAMP = "installationTimestamp";
    public static final String SHAREDPREFS_KEY_UNIQUE_ID = "UniqueID";

    public static final String NOTIFICATIONS_PREFS_NAME = "NotificationList";
    public static final String SHAREDPREFS_KEY_NOTIFICATION_JSON = "NotificationJSON";
    
    public static final String ANSWER_PREFS_NAME = "AnswerList";
    public static final String SHAREDPREFS_KEY_ANSWER_STRING = "AnswerString";
    
    /**
     * This method is used to retrieve the timestamp from the SharedPreferences
     * @param context Context that is going to be used for retrieving the SharedPreferences
     * @return null if the timestamp is not stored in SharedPreferences or the date specified
     *         in long format if exists
     */
    public static Long retrieveTimestamp(Context context){
        // Preferences are opened on the given context with mode 0 (private); the application
        // context fetched here is never used.
        Application appContext = (Application)context.getApplicationContext();
        SharedPreferences timestampInfo = context.getSharedPreferences(APPLICATION_PREFS_NAME, Context.MODE_PRIVATE);
        
        Long ts = null;
        final Long INVALID_VALUE = -1L;
        
        // The key may hold a long or be absent; both absent and a stored -1 give null.
        if (timestampInfo.contains(SHAREDPREFS_KEY_TIMESTAMP)){
            ts = timestampInfo.getLong(SHAREDPREFS_KEY_TIMESTAMP, INVALID_VALUE);
            // Storing -1 reads back as absent, e.g. storeTimestamp(ctx, -1) then
            // retrieveTimestamp(ctx) gives null.
            if (ts.equals(INVALID_VALUE)) ts = null;
        }
        
        return ts;
    }
    
    /**
     * Stores the current system timestamp in the SharedPreferences
     * @param context Context that is going to be used for retrieving the SharedPreferences
     */
    public static void storeTimestamp(Context context) {
        storeTimestamp(context, System.currentTimeMillis());
    }    
    
    /**
     * Stores a specific timestamp in the SharedPreferences
     * @param context Context that is going to be used for retrieving the SharedPreferences
     * @param timestamp Timestamp value to be stored
     */
    public static void storeTimestamp(Context context, final long timestamp) {
        Application appContext = (Application)context.getApplicationContext();
        SharedPreferences timestampInfo = context.getSharedPreferences(APPLICATION_PREFS_NAME, Context.MODE_PRIVATE);
        
        SharedPreferences.Editor edit = timestampInfo.edit();
        edit.putLong(SHAREDPREFS_KEY_TIMESTAMP, timestamp);
        edit.commit();
    }
    
    /**
     * This method is used to retrieve the installation timestamp from the SharedPreferences
     * @param context Context that is going to be used for retrieving the SharedPreferences
     * @return null if the installation timestamp is not stored in SharedPreferences or the
     *         installation date specified if it exists
     */
    public static String retrieveInstallationTimestamp(Context context){
        SharedPreferences timestampInfo = context.getSharedPreferences(APPLICATION_PREFS_NAME, Context.MODE_PRIVATE);
        
        String ts = null;
        
        if (timestampInfo.contains(SHAREDPREFS_KEY_INSTALLATION_TIMESTAMP)){
            final String INVALID_VALUE = "";
            ts = timestampInfo.getString(SHAREDPREFS_KEY_INSTALLATION_TIMESTAMP, INVALID_VALUE);
            // A stored empty string reads back as null, the same as a missing key.
            if (ts.equals(INVALID_VALUE)) ts = null;
        }
        
        return ts;
    }
    
    /**
     * Stores the current system timestamp to be used as installation timestamp 
     * in the SharedPreferences
     * @param context Context that is going to be used for retrieving the SharedPreferences
     */
    public static String storeInstallationTimestamp(Context context) {
        SharedPreferences timestampInfo = context.getSharedPreferences(APPLICATION_PREFS_NAME, Context.MODE_PRIVATE);
        
        SharedPreferences.Editor edit = timestampInfo.edit();
        String ts = Long.valueOf(System.currentTimeMillis()).toString();
        edit.putString(SHAREDPREFS_KEY_INSTALLATION_TIMESTAMP, ts);
        edit.commit();
        
        return ts;
    }
    
    /**
     * This method is used to retrieve the Unique Id in the SharedPreferences.
     * @param context Context that is going to be used for retrieving the SharedPreferences
     * @return null if the unique id is not stored in SharedPreferences or the
     *         unique id if it exists
     */
    private static String retrieveUniqueId(Context context){
        Application appContext = (Application)context.getApplicationContext();
        String uid = null;
        
        if (TextUtils.isEmpty(uid)){
            MyLog.v(TAG, "retrieveUniqueId() - Unique ID not found in static variable. Retrieving it from SharedPreferences.");
            SharedPreferences timestampInfo = context.getSharedPreferences(APPLICATION_PREFS_NAME, Context.MODE_PRIVATE);
            if (timestampInfo.contains(SHAREDPREFS_KEY_UNIQUE_ID)){
                // The literal text "null" is treated as absent, so storing that string reads back
                // as null.
                final String INVALID_VALUE = "null";
                uid = timestampInfo.getString(SHAREDPREFS_KEY_UNIQUE_ID, INVALID_VALUE);
                if (uid.equals(INVALID_VALUE)) uid = null;
            }
        }        
        
        return uid;
    }
    
    /**
     * Stores the unique identifier in the SharedPreferences
     * @param context Context that is going to be used for retrieving the SharedPreferences
     * @param uid Unique identifier to be stored
     */
    private static void storeUniqueId(Context context, String uid){
        Application appContext = (Application)context.getApplicationContext();
        SharedPreferences timestampInfo = context.getSharedPreferences(APPLICATION_PREFS_NAME, Context.MODE_PRIVATE);
        
        SharedPreferences.Editor edit = timestampInfo.edit();
        edit.putString(SHAREDPREFS_KEY_UNIQUE_ID, uid);
        edit.commit();
    }
    
    
    // OAID GENERATION //
    private static final String OAID = "&OAID=";
    
    /**
     * The ID is built once and saved under UniqueID. Later calls return the saved value even if
     * the device ID, package or installation timestamp change.
     */
    public static String getAndroidId(final Context context) {
        String androidID = Utils.retrieveUniqueId(context);
        if (androidID == null) {
            MyLog.d(TAG, "getAndroidId() - No Unique ID found in storage. Generating it.");
            // Stores a timestamp if none exists, so the installation timestamp records the first
            // call that needed it.
            String installationTimestamp = Utils.retrieveInstallationTimestamp(context.getApplicationContext());
            if (installationTimestamp == null) {
                installationTimestamp = Utils.storeInstallationTimestamp(context.getApplicationContext());
            }
            MyLog.d(TAG, "getAndroidId() - installationTimestamp=" + installationTimestamp);

            String deviceID = Settings.Secure.getString(context.getContentResolver(), "android_id");
            if (deviceID == null) {
                // Every device with no android_id shares this fallback, so only the package and
                // installation timestamp vary between them.
                deviceID = "EMULATOR";
            }
            MyLog.d(TAG, "getAndroidId() - deviceID=" + deviceID);

            // This is the Java package of the Application class, which can differ from the
            // application ID in the manifest.
            String applicationPackage = ((Application)context.getApplicationContext()).getClass().getPackage().getName();
            MyLog.d(TAG, "getAndroidId() - applicationPackage=" + applicationPackage);

            androidID = Crypto.getInstance().encrypt(deviceID, applicationPackage, installationTimestamp, false);
            // Results longer than 100 characters keep only their first 99, e.g. 150 becomes 99. A
            // result of exactly 100 is kept whole.
            if (androidID.length() > 100) {
                androidID = androidID.substring(0, 99);
            }
            MyLog.d(TAG, "getAndroidId() - AndroidId=" + androidID);
            // Store the Unique Id in the SharedPreferences
            Utils.storeUniqueId(context, androidID);
        } else {
            MyLog.d(TAG, "getAndroidId() - Unique ID found in storage: " + androidID);
        }

        return androidID;
    }

    /**
     * Modifies the received URL by adding OAID parameter only if not present in the URL
     * 
     * @param cw
     *            Wrapper for Application or Activity
     * @param url
     *            URL to be amended
     * @return URL with OAID argument
     */
    public static String addOaidParameterToUrl(final ContextWrapper cw, final String url) {
        String newUrl = url;
        // Null or empty URLs come back unchanged. Only the exact text "&OAID=" counts as present,
        // and the value is always appended with "&", so the URL should already carry a query
        // string.
        if (!TextUtils.isEmpty(url) && !url.contains(OAID)) {
            newUrl = url + OAID + getAndroidId(cw);
        }
        return newUrl;
    }
    
    // APP-HUB RELATED //    
    /**
     * Method used to retrieve notification message
     * @param context Context was used to create the SharedPreferences
     * @param requestUrl Url to be called to get the notification message
     * @param httpClient HTTP Client to be used. 
     * @return String with the response from the server of null if an error occurred
     */
    public static String retrieveMessage(Context context, String requestUrl, HttpClient httpClient) {
        // Null on protocol or I/O errors and when the response has no body. Any other exception
        // reaches the caller.
        String result = null;
        
        HttpGet httpGetRequest = new HttpGet(requestUrl);
        try {
            HttpResponse httpResponse = httpClient.execute(httpGetRequest);
          
            // We will get the response if the return is a string
            HttpEntity entity = httpResponse.getEntity();
            if (entity != null) {
                InputStream instream = entity.getContent();
                result = Utils.convertStreamToString(instream);
                MyLog.d(TAG, "retrieveMessage() result=" + result);
            }                   
        } catch (ClientProtocolException cpe) {
            MyLog.e(TAG, "retrieveMessage() - Unable to get notification message.", cpe);
        } catch (IOException ioe) {
            MyLog.e(TAG, "retrieveMessage() - Unable to get notification message.", ioe);
        }
        
        return result;
    }
    
    /**
     * Method used to convert an InputStream to String
     * @param is InputStream with the incoming response.
     * @return String with the expected HttpResponse
     * @throws IOException thrown in case something went wrong reading the InputStream
     */
    public static String convertStreamToString(final InputStream is) throws IOException {
        // Decodes with the platform default charset.
        final InputStreamReader isr = new InputStreamReader(is);
        final BufferedReader rd = new BufferedReader(isr);

        StringBuilder sb = new StringBuilder();
        String line = null;
        try {
            // readLine drops line terminators, so lines are joined with no separator, e.g. "a\nb"
            // becomes "ab".
            while ((line = rd.readLine()) != null) {
                sb.append(line);
            }
        } finally {
            // Closes the caller's stream, whether reading succeeds or readLine throws.
            is.close();
        }
        
        return sb.toString();
    }
    
    /**
     * Method used to retrieve the notification JSON Object in String format from the SharedPreferences
     * @param context Context was used to create the SharedPreferences
     * @return String with the notification ids in JSON format
     */
    public static String retrieveNotificationList(Context context) {
        String notificationList = null;
        
        // getString throws ClassCastException when the key holds a non-String value, which the
        // catch below handles.
        try {
            final SharedPreferences notificationInfo = context.getSharedPreferences(NOTIFICATIONS_PREFS_NAME, Context.MODE_PRIVATE);
            if (notificationInfo.contains(Utils.SHAREDPREFS_KEY_NOTIFICATION_JSON)){
                notificationList = notificationInfo.getString(Utils.SHAREDPREFS_KEY_NOTIFICATION_JSON, null);
            }
        } catch (Exception e) {
            // On failure, reset the stored list and assume there are no cached app-hub notifications
            storeNotificationList(context, "");
            // After a reset, the next call returns "" rather than null, because the key now
            // exists.
            notificationList = null;
        }
        
        return notificationList;
    }
    
    /**
     * Method used to store in SharedPreferences the notification JSON Object in Sting format
     * @param context Context was used to create the SharedPreferences
     * @param notificationList String that represents a JSON with all the valid notifications
     */
    public static void storeNotificationList(final Context context, String notificationList) {
        SharedPreferences notificationInfo = context.getSharedPreferences(NOTIFICATIONS_PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = notificationInfo.edit();
        edit.putString(Utils.SHAREDPREFS_KEY_NOTIFICATION_JSON, notificationList);
        edit.commit();
    }
    
    /**
     * Method used to generate a JSON object from one single notification value
     * @param key int value that is going to be used as the notification id
     * @param expireDate Long value that is going to represent the expire date of the notification
     * @return JSONObject, or null if it could not be created
     */
    public static JSONObject getJsonObjectFromValue(final int key, final Long expireDate) {
        // With key 7 and expireDate 1000 this yields {"7":1000}. A null expireDate gives an empty
        // object, since put with null removes the mapping.
        JSONObject notsObject = new JSONObject();
        try {
            notsObject.put(String.valueOf(key), expireDate);
        } catch (JSONException e) {
            MyLog.e(TAG, "getJsonObjectFromValue() - Unable to create a JSON object.", e);
            notsObject = null;
        }
        
        return notsObject;
    }
    
    /**
     * Method used to convert a JSONArray to String format
     * @param notsArray JSONArray that is going to be converted
     * @return String that represents the JSONArray
     */
    public static String convertJSON2String(final JSONArray notsArray) {
        String jsonString = notsArray.toString();
        MyLog.d(TAG, "convertJSON2String() - jsonString=" + jsonString);
        
        return jsonString;
    }
    
    /**
     * Method used to convert a string with JSON to JSONArray
     * @param notificationList String with JSON to be converted
     * @return Valid JSONArray
     */
    public static JSONArray convertString2JSON(final String notificationList) {
        // Catch any badly formatted String
        JSONArray notsArray = new JSONArray();
        // Never returns null: null or malformed input gives an empty array.
        if (notificationList != null) {
            try {
                notsArray = new JSONArray(notificationList);
            } catch (JSONException je) {
                MyLog.e(TAG, "convertString2JSON() - Impossible to create a JSON Array.", je);
            } catch (NullPointerException npe) {
                MyLog.e(TAG, "convertString2JSON() - Impossible to create a JSON Array.", npe);
            }
        }
        
        return notsArray;
    }

    /**
     * Method used to convert a String collection of notification ids
     * to an array of these ids
     * @param stringIds String with comma separated notification ids
     * @return ArrayList<Integer>
     */
    public static ArrayList<Integer> convertStringToArray(final String stringIds) {
        ArrayList<Integer> resultingArray = new ArrayList<Integer>();
        // A null argument throws NullPointerException. Empty tokens are skipped, so "1,,2" gives
        // [1, 2].
        final StringTokenizer st = new StringTokenizer(stringIds, ",");
        while (st.hasMoreTokens()) {
            // Tokens are not trimmed, so "1, 2" throws NumberFormatException on " 2".
            resultingArray.add(Integer.valueOf(st.nextToken()));
        }

        return resultingArray;
    }
    
    /**
     * Method used to retrieve the notification ID from the SharedPreferences
     * @param context Context was used to create the SharedPreferences
     * @return String null if there's no notification saved in SharedPreferences or
     *         a String with the notification ID
     */
    public static String retrieveAnswerList(Context context) {
        String nId = null;
        
        try {
            final SharedPreferences notificationInfo = context.getSharedPreferences(ANSWER_PREFS_NAME, Context.MODE_PRIVATE);
            // Same recovery as retrieveNotificationList: a non-String value resets the key to "",
            // which later reads return as "".
            if (notificationInfo.contains(SHAREDPREFS_KEY_ANSWER_STRING)){
                nId = notificationInfo.getString(SHAREDPREFS_KEY_ANSWER_STRING, null);
            }
        } catch (Exception e) {
            // On failure, reset the stored answer list
            storeAnswerList(context, "");
            nId = null;
        }
        
        return nId;
    }
    
    /**
     * Method used to store the Answer String in SharedPreferences
     * @param context Context used to store the Answer
     * @param nId String with a set of Notification IDs that were answered
     */
    public static void storeAnswerList(final Context context, final String nId) {
        SharedPreferences notificationInfo = context.getSharedPreferences(ANSWER_PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = notificationInfo.edit();
        edit.putString(SHAREDPREFS_KEY_ANSWER_STRING, nId);
        edit.commit();
    }
}
