/*
 * Shows a punch card's barcode as a full-width image. onCreate parses the card from the intent's
 * "JSON" extra and reads the screen width in pixels. Only then does it call setBarcodeView, which
 * picks the number to encode and draws the bitmap into the icon1 image view. If the extra is
 * missing or empty, or parsing returns null, the layout is shown with no barcode.
 */
package pt.sapo.android.pay.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import pt.sapo.android.pay.R;
import pt.sapo.android.pay.utils.PayUtils;
import pt.sapo.android.pay.utils.myenum.BarcodeType;
import pt.sapo.android.paysdk.jsonobjects.PunchCardObject;
import pt.sapo.mobile.android.sapokit.annotation.Timestamp;
import pt.sapo.mobile.android.sapokit.common.Log;

public class PunchCardDetailLarge extends PayActivity {

    private static String TAG = PunchCardDetailLarge.class.getSimpleName();
    private PunchCardObject.PunchCardElementObject pc;
    /**
     * Overwritten with the display width before setBarcodeView runs, then passed through
     * PayUtils.getDimensionBarcode to size the barcode bitmap.
     */
    private int width=320;
    
    @Override
    @Timestamp
    public void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState);
        setContentView(R.layout.punch_card_detail_barcode_large);
        if (getIntent() != null) {
        	String json = getIntent().getStringExtra("JSON");
        	if (!TextUtils.isEmpty(json)) {
        	pc = PunchCardObject.convertJsonToPunchCardElement(json);
        	if (pc!=null) {
        		DisplayMetrics dm = new DisplayMetrics();
        		getWindowManager().getDefaultDisplay().getMetrics(dm);
        		width= dm.widthPixels;
        		setBarcodeView();
        		
        	}
        	}
        }
    }

    private void setBarcodeView() {
    	if (pc.isBarcodeOk()) {
			String numberToPrint;
			// Use the barcode number when the card has that field, otherwise fall back to the card number
	    	if (pc.isHasFieldBarcodeNumber() && !TextUtils.isEmpty(pc.getBarcodeNumber())) {
	    		numberToPrint = pc.getBarcodeNumber();
			} else if (!pc.isHasFieldBarcodeNumber() && !TextUtils.isEmpty(pc.getCardNumber())) {
				numberToPrint = pc.getCardNumber();
			} else {
				Log.v(TAG, "setBarcodeView: not valid or does not have it: " + pc.printBarcode());
				return;
			}
	    	
	        final ImageView ivBarcode = (ImageView) findViewById(android.R.id.icon1);
	        // Any encoding failure is only logged, leaving the image view as the layout set it.
	        try {
	            ivBarcode.setImageBitmap(PayUtils.encodeAsBitmap(this, numberToPrint, BarcodeType.getSessionStatusType(pc.getBarcodeType()).getBarcodeFormat(), PayUtils.getDimensionBarcode(width)));
	        } catch (Exception e) {
	        	Log.e(TAG, "setBarcodeView: ", e);
	        }
		} else {
			Log.v(TAG, "setBarcodeView: not valid or does not have it: " + pc.printBarcode());
		} 
    }

    
}
