/*
 * Location helpers for the map screens. They build the intent that opens PoiDetail from a Poi,
 * compute and format distances, check whether location is enabled and check whether a position is
 * on screen. A static last-known location, set through setLastKnownLocation, is shared by all
 * callers and feeds computeDistanceToMe.
 */
package pt.sapo.android.pay.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import pt.sapo.android.pay.ui.PoiDetail;
import pt.sapo.android.pay.walletpt.sdk.jsonobjects.Poi;
import pt.sapo.android.sapokit.analytics.Log;

public class MapUtils {
    
    private static final String TAG = MapUtils.class.getSimpleName();
    /**
     * Stays null until setLastKnownLocation is called. Because it is static, every caller shares
     * it.
     */
    private static LatLng lastKnownLocation;

    @Nullable
    public static Intent getIntentToPoiDetails(Context c,Poi selectedPoi){
        try {
            Poi.PoiService pService  = Poi.PoiService.getPoiServiceByName(selectedPoi.getDetails().getDetails().getMeoWalletStore().getServices());
            Intent i = new Intent(c, PoiDetail.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.putExtra("poiLatitude", selectedPoi.getPosition().latitude);
            i.putExtra("poiLongitude", selectedPoi.getPosition().longitude);
            i.putExtra("poiName",selectedPoi.getName());
            i.putExtra("poiCategory",selectedPoi.getCategory());
            i.putExtra("poiDistance", selectedPoi.getDistance());
            i.putExtra("poiAddress", selectedPoi.getAddress());
            i.putExtra("poiPhone", selectedPoi.getPhone());
            i.putExtra("poiSchedule", selectedPoi.getDetails().getDetails().getMeoWalletStore().getSchedule().getObservations());
            i.putExtra("poiPaymentType",c.getString(pService.getTextId()));
            i.putExtra("poiMapIcon", pService.getMapResId());
            i.putExtra("poiVenueIcon",pService.getVenueRedId());
            i.putExtra("poiListIcon",pService.getListResId());
            return i;
        } catch (Exception e) {
            Log.e(TAG, "getIntentToPoiDetails",e);
        }
        return null;
    }
    
    public static void setLastKnownLocation(LatLng latlng){
        lastKnownLocation = latlng;
    }

    public static String computeDistanceToMe(LatLng b){
        // Returns "" while no location has been recorded.
        return computeDistance(lastKnownLocation, b);
    }

    public static String computeDistance(LatLng a, LatLng b){
        if(a==null || b == null)
            return "";
        // distanceBetween fills results[0] with the distance in metres and the second slot with
        // the initial bearing. The return value is the raw float as text, such as "1234.5", not
        // the formatDistance form.
        float[]results=new float[2];
        Location.distanceBetween(a.latitude,a.longitude,
                b.latitude,b.longitude, results);
        return String.valueOf(results[0]);
    }
    
    @TargetApi(19)
    public static boolean isLocationAvailable(Context context) {
        boolean valid = false;

        // From KitKat, the LOCATION_MODE setting decides availability, and a missing setting is
        // logged and counts as unavailable. Earlier versions treat any non-empty list of allowed
        // providers as available.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                int locationsMode = Settings.Secure.getInt(context.getContentResolver(),Settings.Secure.LOCATION_MODE);

                if (locationsMode != Settings.Secure.LOCATION_MODE_OFF) {
                    valid = true;
                }

            } catch (Settings.SettingNotFoundException e) {
                Log.e(TAG, "SettingNotFoundException", e);
            }
        } else {
            String locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);

            if (!TextUtils.isEmpty(locationProviders)) {
                valid = true;
            }
        }

        return valid;
    }

    public static boolean isPositionVisible(GoogleMap map,LatLng pos) {
        return map.getProjection().getVisibleRegion().latLngBounds.contains(pos);
    }
    
    /**
     * Examples: 999.9 gives "999m", 2560 gives "2.5km" and 12345 gives "12km". Values are
     * truncated, not rounded.
     */
    public static String formatDistance(float dist)
    {
    	String result ="";
    	if (dist < 1000)
    		result = (int) dist +"m";
    	else if (dist < 10000)

    		result = formatDec(dist/1000f,1) +"km";
    	else
    		result = (int)(dist/1000f)+"km";
    	
    	return result;
    }

    /**
     * Truncates to dec digits. For val 2.56 and dec 1, factor is 10, front is 2 and back is
     * (int)25.6 % 10 = 5, giving "2.5".
     */
    static String formatDec(float val, int dec)
    {
    	int factor = (int) Math.pow(10,dec);
    	
    	int front = (int)(val);
    	int back = (int) Math.abs(val * (factor)) % factor;
    	
    	return front+"."+back;
    }
    

}
