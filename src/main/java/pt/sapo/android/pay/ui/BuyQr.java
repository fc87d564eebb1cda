/*
 * Scans a QR code and either hands its raw text back to the caller (transfer mode, extra
 * TRANSF_QR_CODE) or turns it into a wallet payment. A valid type-1 code is paid at once through
 * confirm, or sent to BuyStep2 when PayUtils says the amount needs confirming; other codes always
 * go to BuyStep2. confirm, getTc, subscribePf and unsubscribePf each wrap a static ...Body method
 * in a closure so the Background aspect runs it inside the IndeterminateProgress wrapping, while
 * error, showTc and exitActivityWithOkResult route their bodies to the UI thread the same way. The
 * fields qrCode, templateId, operationId and anonymous carry state between these steps, so confirm
 * must run before the loyalty terms, subscribe or unsubscribe calls. When a call needs a PIN or
 * device or transaction validation, a screen is started for a result and onActivityResult re-runs
 * the matching step.
 */
package pt.sapo.android.pay.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewConfiguration;
import android.widget.CheckBox;

import com.google.zxing.Result;
import com.google.zxing.client.android.CaptureActivity;

import java.io.InterruptedIOException;
import java.lang.reflect.Field;
import java.math.BigDecimal;

import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

import pt.sapo.android.pay.Launcher;
import pt.sapo.android.pay.PayApp;
import pt.sapo.android.pay.PayApplication;
import pt.sapo.android.pay.R;
import pt.sapo.android.pay.aspects.IndeterminateProgress;
import pt.sapo.android.pay.ui.register.Pin;
import pt.sapo.android.pay.ui.topLevel.Home;
import pt.sapo.android.pay.ui.topLevel.Map;
import pt.sapo.android.pay.ui.topLevel.TopLevelActivity;
import pt.sapo.android.pay.ui.topLevel.Transfer;
import pt.sapo.android.pay.ui.tpa.PaymentResult;
import pt.sapo.android.pay.utils.PayUtils;
import pt.sapo.android.pay.utils.PayUtilsDialog;
import pt.sapo.android.pay.utils.SaveVariablesUtils;
import pt.sapo.android.pay.utils.myenum.PaymentTechnology;
import pt.sapo.android.pay.utils.myenum.TokenType;
import pt.sapo.android.pay.utils.nfc.NfcUtils;
import pt.sapo.android.paysdk.bocalls.PTPay;
import pt.sapo.android.paysdk.jsonobjects.ErrorObject;
import pt.sapo.android.paysdk.jsonobjects.PunchCardObject;
import pt.sapo.android.paysdk.jsonobjects.SuccessfulTransactionObject;
import pt.sapo.android.paysdk.jsonobjects.exceptions.PayException;
import pt.sapo.android.paysdk.jsonobjects.exceptions.QrNotSupportedException;
import pt.sapo.android.paysdk.jsonobjects.exceptions.ResourceNotFoundException;
import pt.sapo.android.paysdk.jsonobjects.exceptions.SessionTokenException;
import pt.sapo.android.paysdk.jsonobjects.exceptions.VerificationNeededException;
import pt.sapo.android.paysdk.jsonobjects.exceptions.VerifyDeviceException;
import pt.sapo.android.paysdk.utils.LoyaltyAnonymus;
import pt.sapo.android.paysdk.utils.PunchCardProgramState;
import pt.sapo.android.paysdk.utils.QrCodeType1;
import pt.sapo.android.paysdk.utils.QrCodeUtils;
import pt.sapo.android.sapokit.analytics.SapoAnalytics;
import pt.sapo.android.sapokit.analytics.Tracker;
import pt.sapo.mobile.android.sapokit.annotation.Background;
import pt.sapo.mobile.android.sapokit.annotation.RunOnUiThread;
import pt.sapo.mobile.android.sapokit.common.Log;
import pt.sapo.mobile.android.sapokit.common.VersionCodes;
import pt.sapo.mobile.android.sapokit.ui.aspects.InjectViewAspect;
import pt.sapo.mobile.android.sapokit.ui.widget.MarshmallowAlertDialogBuilder;

@SuppressLint("NewApi")
public class BuyQr extends CaptureActivity {

	private static final String TAG = BuyQr.class.getSimpleName();

	// what to do after a completed payment
	private static final int DO_NOTHING = 0;
	/**
	 * Leads to getTc, so the user sees the loyalty programme terms before choosing to subscribe.
	 */
	private static final int REQUEST_LP_PROGRAM = 1;
	/**
	 * Leads to exitActivityWithOkResult(true), which tells Home that the payment earned a stamp.
	 */
	private static final int SUBCRIBE = 2;

	/**
	 * Set by handleDecodeExternallyByPay for type-1 codes and read by isAutomaticConfirm and
	 * confirmBody, so neither may run before a type-1 code has been decoded.
	 */
	private QrCodeType1 qrCode;
	/**
	 * Programme id and payment id from the last confirmBody result with a non-empty transaction
	 * id; getTc, subscribePf, unsubscribePf and the Home intent read them.
	 */
	private String templateId;
	private String operationId;
	/**
	 * Whether the subscription is anonymous; it starts TRUE and is changed only by the terms
	 * dialog checkbox, before subscribePf reads it.
	 */
	LoyaltyAnonymus anonymous = LoyaltyAnonymus.TRUE;

	/**
	 * Created in onCreate; onStop dispatches queued analytics through it, so onStop relies on
	 * onCreate having run.
	 */
	protected SapoAnalytics sapoAnalytics;
	protected Tracker tracker;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Transfer mode gets only the flash toggle; payment mode offers a switch to NFC, but only
		// on devices with NFC, and otherwise falls back to the superclass menu.
		if (getIntent() != null && getIntent().getBooleanExtra("TRANSF_QR_CODE", false)){
			Log.d(TAG, "onCreateOptionsMenu: menu_flash");
			getMenuInflater().inflate(R.menu.menu_flash, menu);	
		} else {
			if(NfcUtils.hasNfc(this)){
				Log.d(TAG, "onCreateOptionsMenu: menu_nfc");
				getMenuInflater().inflate(R.menu.menu_nfc, menu);
			} else {
				Log.d(TAG, "onCreateOptionsMenu: no menu");
				return super.onCreateOptionsMenu(menu);
			}
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;
		case R.id.action_flash:

			// The item title is the only record of the torch state: ab_flash_off means it is off,
			// so this branch sends a volume-up key press and relabels the item as on, while the
			// other branch sends volume-down and relabels it as off.
			if (item.getTitle().toString().equals(getString(R.string.ab_flash_off))){

				//Turning flash On					
				final KeyEvent k = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);
				dispatchKeyEvent(k);
				item.setTitle(R.string.ab_flash_on);
				item.setIcon(R.drawable.ab_flash_on);

			} else {

				//Turning flash Off
				final KeyEvent k = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN);
				dispatchKeyEvent(k);
				item.setTitle(R.string.ab_flash_off);
				item.setIcon(R.drawable.ab_flash_off);
			}

			break;
		case R.id.action_nfc:
			// start Nfc
			startActivity(new Intent(this, BuyNfc.class).setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT));
			finish();
			break;
		default:
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		Log.d(TAG, "onActivityResult: " + requestCode + "  resultCode: " + resultCode);

		// Any non-OK result, including a cancelled PIN or validation screen, ends in the generic
		// error screen. OK results re-run the step that asked for them: 1 comes from confirmBody's
		// PIN request, 18, 19 and 20 from the terms fetch, subscribe and unsubscribe PIN requests,
		// and 70 and 72 from device and transaction validation.
		if (resultCode != RESULT_OK) {
			error(PTPay.Error.GENERIC_ERROR, "onActivityResult: resultCode: " + resultCode);

		} else if (requestCode == 1) {	
			confirm(null);

		} else if (requestCode == 18){
			getTc();

		} else if (requestCode == 19){
			subscribePf();

		} else if (requestCode == 20){
			unsubscribePf();

		} else if (requestCode == 70 || requestCode == 72) {
			Log.v(TAG, "onActivityResult: VALIDATE_DEVICE");
			// Validation results re-run confirm with the TOKEN extra from the returned intent, and
			// confirmBody hands that token to payWithWallet.
			if (intent != null){
				String token = intent.getExtras().getString("TOKEN");
				confirm(token);
			}
		}

	}

	@Override
	public void onCreate(final Bundle icicle) {
		super.onCreate(icicle);

		getActionBar().setDisplayShowTitleEnabled(true);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		// The finally block runs the view injection after the layout is set, and it also runs if
		// setContentView throws.
		try {
			setContentView(R.layout.buy_qr);
		} finally {
			// inject the views of the layout
			InjectViewAspect.aspectOf()
					.ajc$after$pt_sapo_mobile_android_sapokit_ui_aspects_InjectViewAspect$1$4c01fecb(this);
		}

		// Before Lollipop, clearing the private sHasPermanentMenuKey flag by reflection makes
		// action bar items appear as actions or in the overflow even on devices with a hardware
		// menu key; if the reflection fails, the exception is ignored and the defaults stay.
		if(!VersionCodes.SUPPORTS_LOLLIPOP){
			Log.v(TAG, "onCreate: not lollipop making AB actions work");
			try {
				ViewConfiguration config = ViewConfiguration.get(this);
				Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
				if(menuKeyField != null) {
					menuKeyField.setAccessible(true);
					menuKeyField.setBoolean(config, false);
				}
			} catch (Exception ex) {
			}
		}

		// In transfer mode the title changes, and invalidateOptionsMenu makes onCreateOptionsMenu
		// run again so that the flash menu is shown.
		if (getIntent() != null && getIntent().getBooleanExtra("TRANSF_QR_CODE", false)){
			setTitle(R.string.ab_title_transfer);

			// redraw menu
			invalidateOptionsMenu();
		}

		// init analytics
		sapoAnalytics = SapoAnalytics.getInstance(this);
		tracker 	  = sapoAnalytics.getTracker(getString(R.string.sapokit_analytics_domain));
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// check session token
		if (PayApp.INSTANCE.isEmptySessionToken()) {
			Log.w(TAG, "onStart: no session token: going to pin");
			startActivity(new Intent(this, Pin.class).putExtra("FINISH", true));
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// dispatch analytics
		sapoAnalytics.dispatch();
	}

	/**
	 * Called with each decoded scan. In transfer mode the raw text goes back to the caller as
	 * QR_STRING with RESULT_OK, without conversion. Otherwise QrCodeUtils.convertQr converts it
	 * first: an unsupported code shows the exception's message, any other failure shows
	 * error_19999, and both cases return without paying.
	 */
	@Override
	protected void handleDecodeExternallyByPay(Result rawResult) {
		Log.v(TAG, "handleDecodeExternallyByPay: rawResult: " + rawResult);

		if (getIntent() != null && getIntent().getBooleanExtra("TRANSF_QR_CODE", false)){
			Log.v(TAG, "handleDecodeExternallyByPay: transf qr code is valid");
			setResult(Activity.RESULT_OK, getIntent().putExtra("QR_STRING", rawResult.toString()));
			finish();
		} else {

			String qrString;

			try {
				qrString = QrCodeUtils.convertQr(this, rawResult.toString());
				Log.v(TAG, "handleDecodeExternallyByPay: qr code: " + qrString);

			} catch (QrNotSupportedException e) {
				Log.e(TAG, "handleDecodeExternallyByPay: QrNotSupportedException: ", e);
				error(e.getMessage());
				return;

			} catch (Exception e) {
				Log.e(TAG, "handleDecodeExternallyByPay: exception: ", e);
				error(getString(R.string.error_19999));
				return;
			}

			// A valid type-1 code goes on to payment and an invalid one shows error_19999. Any
			// other code goes to BuyStep2 as QR_STRING in QR-code mode, with its result forwarded
			// to this activity's caller.
			if (QrCodeType1.isQrCodeType1(qrString)){
				qrCode = new QrCodeType1(qrString);
				if (qrCode.isValid()){	
					Log.v(TAG, "handleDecodeExternallyByPay: qr code type 1: is valid");
					Log.v(TAG, "handleDecodeExternallyByPay: qr code type 1: amount: " + qrCode.getAmount().toString());

					//beep, tell the user that we have our info.
					PayApplication.beep(this);

					isAutomaticConfirm(qrString);
				} 
				else {
					Log.w(TAG, "handleDecodeExternallyByPay: qr code type 1: is not valid");
					error(getString(R.string.error_19999));
				}
			} 
			else {
				Log.v(TAG, "handleDecodeExternallyByPay: qr code not type 1");

				Intent intent = new Intent(this, BuyStep2.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
				intent.putExtra("QR_STRING", qrString);
				intent.putExtra("QR_CODE_MODE", true);
				startActivity(intent);
				finish();
			}
		}
	}

	public void completeTransaction(String status, int todo){
		try {
			Log.v(TAG, "completeTransaction: status: " + status);

			if ("NEW".equals(status)){	
				Log.v(TAG, "completeTransaction: NEW");			

				//beep, tell the user that we have our info.
				PayApplication.beep(this);

				isAutomaticConfirm("");

			} else if ("COMPLETED".equals(status)){
				Log.v(TAG, "completeTransaction: COMPLETED");

				switch (todo) {
				case DO_NOTHING:
					exitActivityWithOkResult(false);		
					break;
				case REQUEST_LP_PROGRAM:
					getTc();
					break;
				case SUBCRIBE:
					exitActivityWithOkResult(true);
					break;
				}

			} else {

				Log.w(TAG, "completeTransaction: ERROR");
				error(PTPay.Error.GENERIC_ERROR, "completeTransaction: status: " + status);
			}

		} catch (Exception e) {
			Log.e(TAG, "Error getting transaction", e);
			error(PTPay.Error.GENERIC_ERROR, e.getMessage());
		}		
	}

	/**
	 * Requires qrCode to be set. When PayUtils says the amount must be confirmed, BuyStep2
	 * receives qrString as QR_TYPE1 and this activity finishes; otherwise payment starts at once
	 * with no token. When called from completeTransaction the string is empty, so BuyStep2 then
	 * gets an empty QR_TYPE1.
	 */
	private void isAutomaticConfirm(String qrString) {

		BigDecimal value = qrCode.getAmount();

		if (PayUtils.hasToConfirmPaymentValue(this, value)) {
			Log.v(TAG, "isAutomaticConfirm: have to Confirm");
			Intent intent = new Intent(this, BuyStep2.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
			intent.putExtra("QR_TYPE1", qrString);
			intent.putExtra("QR_CODE_MODE", true);
			startActivity(intent);
			finish();
		}
		else {
			Log.v(TAG, "isAutomaticConfirm: automatic confirm");
			confirm(null);
		}
	}
	
	// runs the body on a background thread through the Background aspect
	@Background
	private void confirm(String token) {
		pt.sapo.mobile.android.sapokit.aspect.Background background = pt.sapo.mobile.android.sapokit.aspect.Background.aspectOf();
		// The closure state holds the activity at index 0 and the token at index 1, the order in
		// which ConfirmClosure reads them.
		Object[] state = {this, token};
		background.ajc$around$pt_sapo_mobile_android_sapokit_aspect_Background$1$4d6196a5(new ConfirmClosure(state));
	}

	/**
	 * Entry point used by ConfirmClosure. It passes the activity both as the target and as the
	 * activity whose progress indicator confirmAdvice drives, with no nested closure.
	 */
	static final void confirmAround(BuyQr buyQr, String token) {
		confirmAdvice(buyQr, token, IndeterminateProgress.aspectOf(), buyQr, null);
	}

	// shows a progress indicator while the body runs, except on Launcher and Transfer
	private static final void confirmAdvice(BuyQr buyQr, String token,
			IndeterminateProgress aspect, Activity activity, AroundClosure closure) {
		if (!(activity instanceof Launcher) && !(activity instanceof Transfer)) {
			// Map activities use the TopLevelActivity progress bar and all others use the generic
			// progress; in both cases the finally block turns the indicator off even if the body
			// throws.
			if (activity instanceof Map) {
				try {
					IndeterminateProgress.ajc$inlineAccessMethod$pt_sapo_android_pay_aspects_IndeterminateProgress$pt_sapo_android_pay_aspects_IndeterminateProgress$showProgressBarIndeterminate(aspect,
							(TopLevelActivity) activity, true);
					confirmBody((BuyQr) activity, token);
				} finally {
					IndeterminateProgress.ajc$inlineAccessMethod$pt_sapo_android_pay_aspects_IndeterminateProgress$pt_sapo_android_pay_aspects_IndeterminateProgress$showProgressBarIndeterminate(aspect,
							(TopLevelActivity) activity, false);
				}
			} else {
				try {
					IndeterminateProgress.ajc$inlineAccessMethod$pt_sapo_android_pay_aspects_IndeterminateProgress$pt_sapo_android_pay_aspects_IndeterminateProgress$showProgress(aspect,
							activity, true);
					confirmBody((BuyQr) activity, token);
				} finally {
					IndeterminateProgress.ajc$inlineAccessMethod$pt_sapo_android_pay_aspects_IndeterminateProgress$pt_sapo_android_pay_aspects_IndeterminateProgress$showProgress(aspect,
							activity, false);
				}
			}
		} else {
			confirmBody((BuyQr) activity, token);
		}
	}

	/**
	 * Pays the scanned code from the wallet, sending the user's name and NIF only when sharing
	 * them is enabled and empty strings otherwise. token is null on the first attempt and holds a
	 * validation token after ValidateDevice or ValidateTransaction returns.
	 */
	private static final void confirmBody(BuyQr buyQr, String token) {
		Log.d(TAG, "confirm");

		String name = "", nif = "";
		if (SaveVariablesUtils.getShareNifAndName(buyQr)){
			name = SaveVariablesUtils.getUserName(buyQr);
			nif = SaveVariablesUtils.getUserNif();
		}

		try {
			SuccessfulTransactionObject result = PTPay.payWithWallet(buyQr, buyQr.qrCode, name, nif, token);

			// An empty transaction id means a plain payment with no loyalty data, which finishes
			// with DO_NOTHING; otherwise the programme id and payment id are kept for the loyalty
			// steps.
			if (TextUtils.isEmpty(result.getId())){

				Log.v(TAG, "confirm: valid: payment ");
				buyQr.completeTransaction(result.getPayment().getStatus(), DO_NOTHING);

			} else {

				Log.v(TAG, "confirm: valid: SuccessfulTransactionObject");
				buyQr.templateId  = result.getPunch_card_program_id();
				buyQr.operationId = result.getPayment().getId();
				
				// Only a stampable payment looks at the client's programme state: SUBSCRIBED exits
				// with the stamp, REJECTED exits plainly, and any other state asks the user
				// through the terms, but only when a programme id is present.
				if (result.isAllows_punch_card_stamp()){	
					Log.v(TAG, "confirm: valid: has stamp");

					PunchCardProgramState pcState = PunchCardProgramState.NULL;
					// An unknown or null state string makes valueOf throw; the exception is
					// swallowed and the state stays NULL, which falls to the ask-user branch. For
					// example, an unrecognised state with a non-empty templateId completes with
					// REQUEST_LP_PROGRAM.
					try {
						pcState = PunchCardProgramState.valueOf(result.getClient_punch_card_program_state());
					} catch (Exception e){}

					if (pcState == PunchCardProgramState.SUBSCRIBED){

						Log.v(TAG, "confirm: valid: has stamp and subscribe");
						buyQr.completeTransaction(result.getPayment().getStatus(), SUBCRIBE);

					} else if (pcState == PunchCardProgramState.REJECTED) {

						Log.v(TAG, "confirm: valid: rejected");
						buyQr.completeTransaction(result.getPayment().getStatus(), DO_NOTHING);

					} else {

						Log.v(TAG, "confirm: valid: ask user. show T&C");						
						if (TextUtils.isEmpty(buyQr.templateId))
							buyQr.completeTransaction(result.getPayment().getStatus(), DO_NOTHING);
						else
							buyQr.completeTransaction(result.getPayment().getStatus(), REQUEST_LP_PROGRAM);
					}
					
				} else {
					Log.v(TAG, "confirm: valid: no stamp");
					buyQr.completeTransaction(result.getPayment().getStatus(), DO_NOTHING);
				}
			}

		} catch (InterruptedIOException e){
			Log.w(TAG, "confirm: not valid: reason: timeout");
			buyQr.error(buyQr.getString(R.string.error_timeout_mov));

		} catch (SessionTokenException e) {
			Log.w(TAG, "confirm: not valid: reason: pin");
			buyQr.startActivityForResult(new Intent(buyQr, Pin.class).putExtra("DO_NOT_GO_TO_DASHBOARD", true), 1);

		} catch (ResourceNotFoundException e){
			Log.w(TAG, "confirm: not valid: reason: resource not found");
			buyQr.error(e.getMessage(), e.getErrorObj());

		} catch (VerifyDeviceException e) { 
			Log.v(TAG, "confirm: not valid: VerifyDeviceException");
			buyQr.startActivityForResult(new Intent(buyQr, ValidateDevice.class), 70);
			
		} catch (VerificationNeededException e){ 
			// The validation screen is told the token is for a payment; its TOKEN result comes
			// back through onActivityResult as request 72.
			buyQr.startActivityForResult(new Intent(buyQr, ValidateTransaction.class).putExtra("TOKEN_TYPE", TokenType.PAYMENT), 72);
		
		} catch (PayException e) {
			Log.w(TAG, "confirm: not valid: reason: default");
			buyQr.error(e.getMessage(), e.getErrorObj());
		} catch (Exception e){
			Log.e(TAG, "Error accepting transaction", e);
			buyQr.error(PTPay.Error.GENERIC_ERROR, e.getMessage());
		}		
	}

	/**
	 * Background entry for the terms fetch; its closure state holds only the activity.
	 */
	@Background
	public void getTc() {
		pt.sapo.mobile.android.sapokit.aspect.Background background = pt.sapo.mobile.android.sapokit.aspect.Background.aspectOf();
		Object[] state = {this};
		background.ajc$around$pt_sapo_mobile_android_sapokit_aspect_Background$1$4d6196a5(new GetTcClosure(state));
	}

	/**
	 * Entry point used by GetTcClosure, set up the same way as confirmAround.
	 */
	static final void getTcAround(BuyQr buyQr) {
		getTcAdvice(buyQr, IndeterminateProgress.aspectOf(), buyQr, null);
	}

	/**
	 * Same progress wrapping as confirmAdvice, applied around getTcBody.
	 */
	private static final void getTcAdvice(BuyQr buyQr, IndeterminateProgress aspect,
			Activity activity, AroundClosure closure) {
		if (!(activity instanceof Launcher) && !(activity instanceof Transfer)) {
			if (activity instanceof Map) {
				try {
					IndeterminateProgress.ajc$inlineAccessMethod$pt_sapo_android_pay_aspects_IndeterminateProgress$pt_sapo_android_pay_aspects_IndeterminateProgress$showProgressBarIndeterminate(aspect,
							(TopLevelActivity) activity, true);
					getTcBody((BuyQr) activity);
				} finally {
					IndeterminateProgress.ajc$inlineAccessMethod$pt_sapo_android_pay_aspects_IndeterminateProgress$pt_sapo_android_pay_aspects_IndeterminateProgress$showProgressBarIndeterminate(aspect,
							(TopLevelActivity) activity, false);
				}
			} else {
				try {
					IndeterminateProgress.ajc$inlineAccessMethod$pt_sapo_android_pay_aspects_IndeterminateProgress$pt_sapo_android_pay_aspects_IndeterminateProgress$showProgress(aspect,
							activity, true);
					getTcBody((BuyQr) activity);
				} finally {
					IndeterminateProgress.ajc$inlineAccessMethod$pt_sapo_android_pay_aspects_IndeterminateProgress$pt_sapo_android_pay_aspects_IndeterminateProgress$showProgress(aspect,
							activity, false);
				}
			}
		} else {
			getTcBody((BuyQr) activity);
		}
	}

	/**
	 * Fetches the programme details for templateId and shows its terms dialog. Any failure shows a
	 * problem dialog, except the PIN request.
	 */
	private static final void getTcBody(BuyQr buyQr) {
		Log.d(TAG, "getTc");

		try {
			// Reads templateId, which confirmBody set; on success the details go to showTc, which
			// builds the dialog on the UI thread.
			PunchCardObject.PunchCardElementObject result = PTPay.getLpDetail(buyQr, buyQr.templateId);

			Log.v(TAG, "getTc: is valid");
			buyQr.showTc(result);

		} catch (InterruptedIOException e){
			Log.w(TAG, "getTc: not valid: reason: timeout");
			buyQr.error(buyQr.getString(R.string.error_timeout));

		} catch (SessionTokenException e) {			
			Log.w(TAG, "getTc: not valid: reason: pin");
			// The PIN request uses code 18, so onActivityResult calls getTc again after a
			// successful PIN entry.
			buyQr.startActivityForResult(new Intent(buyQr, Pin.class).putExtra("DO_NOT_GO_TO_DASHBOARD", true), 18);
		
		} catch (ResourceNotFoundException e){
			Log.w(TAG, "getTc: not valid: reason: resource not found");
			buyQr.error(e.getMessage(), e.getErrorObj());
			
		} catch (PayException e) {
			Log.w(TAG, "getTc: not valid: reason: default");
			buyQr.error(e.getMessage(), e.getErrorObj());

		} catch (Exception e) {
			Log.e(TAG, "Exception: trying to get cards list", e);
			buyQr.error(buyQr.getString(R.string.error_19999));
		}
	}

	/**
	 * Started from the terms dialog's confirm button; templateId, operationId and anonymous must
	 * already be set.
	 */
	@Background
	public void subscribePf() {
		pt.sapo.mobile.android.sapokit.aspect.Background background = pt.sapo.mobile.android.sapokit.aspect.Background.aspectOf();
		Object[] state = {this};
		background.ajc$around$pt_sapo_mobile_android_sapokit_aspect_Background$1$4d6196a5(new SubscribePfClosure(state));
	}

	/**
	 * Entry point used by the subscribe closure, set up the same way as confirmAround.
	 */
	static final void subscribePfAround(BuyQr buyQr) {
		subscribePfAdvice(buyQr, IndeterminateProgress.aspectOf(), buyQr, null);
	}

	/**
	 * Same progress wrapping as confirmAdvice, applied around subscribePfBody.
	 */
	private static final void subscribePfAdvice(BuyQr buyQr, IndeterminateProgress aspect,
			Activity activity, AroundClosure closure) {
		if (!(activity instanceof Launcher) && !(activity instanceof Transfer)) {
			if (activity instanceof Map) {
				try {
					IndeterminateProgress.ajc$inlineAccessMethod$pt_sapo_android_pay_aspects_IndeterminateProgress$pt_sapo_android_pay_aspects_IndeterminateProgress$showProgressBarIndeterminate(aspect,
							(TopLevelActivity) activity, true);
					subscribePfBody((BuyQr) activity);
				} finally {
					IndeterminateProgress.ajc$inlineAccessMethod$pt_sapo_android_pay_aspects_IndeterminateProgress$pt_sapo_android_pay_aspects_IndeterminateProgress$showProgressBarIndeterminate(aspect,
							(TopLevelActivity) activity, false);
				}
			} else {
				try {
					IndeterminateProgress.ajc$inlineAccessMethod$pt_sapo_android_pay_aspects_IndeterminateProgress$pt_sapo_android_pay_aspects_IndeterminateProgress$showProgress(aspect,
							activity, true);
					subscribePfBody((BuyQr) activity);
				} finally {
					IndeterminateProgress.ajc$inlineAccessMethod$pt_sapo_android_pay_aspects_IndeterminateProgress$pt_sapo_android_pay_aspects_IndeterminateProgress$showProgress(aspect,
							activity, false);
				}
			}
		} else {
			subscribePfBody((BuyQr) activity);
		}
	}

	/**
	 * Subscribes the client to the programme for this payment. Success exits to Home with the
	 * stamp flag. A PIN request uses code 19, so onActivityResult retries the subscription. Other
	 * failures show an error dialog that finishes on OK.
	 */
	private static final void subscribePfBody(BuyQr buyQr) {
		Log.d(TAG, "subscribePf");

		try {

			PTPay.subscribeLpPc(buyQr, buyQr.templateId, buyQr.anonymous, buyQr.operationId);

			Log.v(TAG, "subscribePf: is valid");
			buyQr.exitActivityWithOkResult(true);

		} catch (InterruptedIOException e) {
			Log.w(TAG, "subscribePf: not valid: reason: timeout");
			buyQr.error(buyQr.getString(R.string.error_timeout));
		} catch (SessionTokenException e) {
			Log.w(TAG, "subscribePf: not valid: reason: pin");
			buyQr.startActivityForResult(new Intent(buyQr, Pin.class).putExtra("DO_NOT_GO_TO_DASHBOARD", true), 19);
		} catch (PayException e) {
			Log.w(TAG, "subscribePf: not valid: reason: default");
			buyQr.error(e.getMessage(), e.getErrorObj());
		} catch (Exception e) {
			Log.e(TAG, "subscribePf: Exception: ", e);
			buyQr.error(buyQr.getString(R.string.error_19999));
		}
	}

	/**
	 * Started from the terms dialog's do-not-show-again button.
	 */
	@Background
	public void unsubscribePf() {
		pt.sapo.mobile.android.sapokit.aspect.Background background = pt.sapo.mobile.android.sapokit.aspect.Background.aspectOf();
		Object[] state = {this};
		background.ajc$around$pt_sapo_mobile_android_sapokit_aspect_Background$1$4d6196a5(new UnsubscribePfClosure(state));
	}

	/**
	 * Entry point used by UnsubscribePfClosure, set up the same way as confirmAround.
	 */
	static final void unsubscribePfAround(BuyQr buyQr) {
		unsubscribePfAdvice(buyQr, IndeterminateProgress.aspectOf(), buyQr, null);
	}

	/**
	 * Same progress wrapping as confirmAdvice, applied around unsubscribePfBody.
	 */
	private static final void unsubscribePfAdvice(BuyQr buyQr, IndeterminateProgress aspect,
			Activity activity, AroundClosure closure) {
		if (!(activity instanceof Launcher) && !(activity instanceof Transfer)) {
			if (activity instanceof Map) {
				try {
					IndeterminateProgress.ajc$inlineAccessMethod$pt_sapo_android_pay_aspects_IndeterminateProgress$pt_sapo_android_pay_aspects_IndeterminateProgress$showProgressBarIndeterminate(aspect,
							(TopLevelActivity) activity, true);
					unsubscribePfBody((BuyQr) activity);
				} finally {
					IndeterminateProgress.ajc$inlineAccessMethod$pt_sapo_android_pay_aspects_IndeterminateProgress$pt_sapo_android_pay_aspects_IndeterminateProgress$showProgressBarIndeterminate(aspect,
							(TopLevelActivity) activity, false);
				}
			} else {
				try {
					IndeterminateProgress.ajc$inlineAccessMethod$pt_sapo_android_pay_aspects_IndeterminateProgress$pt_sapo_android_pay_aspects_IndeterminateProgress$showProgress(aspect,
							activity, true);
					unsubscribePfBody((BuyQr) activity);
				} finally {
					IndeterminateProgress.ajc$inlineAccessMethod$pt_sapo_android_pay_aspects_IndeterminateProgress$pt_sapo_android_pay_aspects_IndeterminateProgress$showProgress(aspect,
							activity, false);
				}
			}
		} else {
			unsubscribePfBody((BuyQr) activity);
		}
	}

	/**
	 * Opts the client out of the programme. Success exits to Home without the stamp flag, and a
	 * PIN request uses code 20 so that onActivityResult retries the opt-out.
	 */
	private static final void unsubscribePfBody(BuyQr buyQr) {
		Log.d(TAG, "unsubscribePf");
		
		try {
			
			PTPay.unsubscribePf(buyQr, buyQr.templateId, buyQr.operationId);
			
			Log.v(TAG, "unsubscribePf: is valid");
			buyQr.exitActivityWithOkResult(false);
			
		} catch (InterruptedIOException e) {
			Log.w(TAG, "unsubscribePf: not valid: reason: timeout");
			buyQr.error(buyQr.getString(R.string.error_timeout));
		} catch (SessionTokenException e) {
			Log.w(TAG, "unsubscribePf: not valid: reason: pin");
			buyQr.startActivityForResult(new Intent(buyQr, Pin.class).putExtra("DO_NOT_GO_TO_DASHBOARD", true), 20);
		} catch (PayException e) {
			Log.w(TAG, "unsubscribePf: not valid: reason: default");
			buyQr.error(e.getMessage(), e.getErrorObj());
		} catch (Exception e) {
			Log.e(TAG, "unsubscribePf: Exception: ", e);
			buyQr.error(buyQr.getString(R.string.error_19999));
		}
	}

	// runs the body on the UI thread through the RunOnUiThread aspect
	@RunOnUiThread
	final void exitActivityWithOkResult(boolean withStamp) {
		pt.sapo.mobile.android.sapokit.aspect.RunOnUiThread thread = pt.sapo.mobile.android.sapokit.aspect.RunOnUiThread.aspectOf();
		// The boolean is boxed so that it fits the Object state array;
		// ExitActivityWithOkResultClosure unboxes it.
		Object[] state = {this, Conversions.booleanObject(withStamp)};
		thread.ajc$around$pt_sapo_mobile_android_sapokit_aspect_RunOnUiThread$2$7f40593(this,
				new ExitActivityWithOkResultClosure(state));
	}

	/**
	 * Marks the payment as made with a session token, stores it as a QR-code payment, then opens
	 * Home with CLEAR_TOP and either PAYMENT_SUCCESS_WITH_STAMP or PAYMENT_SUCCESS, plus
	 * operationId. operationId is set only by confirmBody, and only for a non-empty transaction
	 * id.
	 */
	static final void exitActivityWithOkResultBody(BuyQr buyQr, boolean withStamp) {
		Log.d(TAG, "exitActivityWithOkResult ");
		PayApp.INSTANCE.setPaymentWithSessionToken();
		
		try { 
			// If storing with an analytics tracker throws, the payment is stored again without a
			// tracker.
			SaveVariablesUtils.storePayment(buyQr, SapoAnalytics.getInstance(buyQr).getTracker(buyQr.getString(R.string.sapokit_analytics_domain)), PaymentTechnology.QR_CODE);
		} catch (Exception e) {
			SaveVariablesUtils.storePayment(buyQr, PaymentTechnology.QR_CODE);
		}

		if (withStamp){
			Log.v(TAG, "exitActivityWithOkResult: with stamp");
			buyQr.startActivity(new Intent(buyQr, Home.class).addFlags(
							Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("PAYMENT_SUCCESS_WITH_STAMP", true).putExtra("id", buyQr.operationId));
		}
		else {
			buyQr.startActivity(new Intent(buyQr, Home.class).addFlags(
							Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("PAYMENT_SUCCESS", true).putExtra("id", buyQr.operationId));
		}
	}

	@RunOnUiThread
	private void error(final PTPay.Error error, final String message){
		pt.sapo.mobile.android.sapokit.aspect.RunOnUiThread thread = pt.sapo.mobile.android.sapokit.aspect.RunOnUiThread.aspectOf();
		Object[] state = {this, error, message};
		thread.ajc$around$pt_sapo_mobile_android_sapokit_aspect_RunOnUiThread$2$7f40593(this,
				new ErrorWithCodeClosure(state));
	}

	/**
	 * Gives PaymentResult the error code and, only when non-empty, the message, forwards its
	 * result to this activity's caller, then finishes.
	 */
	static final void errorBody(BuyQr buyQr, PTPay.Error error, String message) {
		Intent i = new Intent(buyQr, PaymentResult.class);
		i.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
		i.putExtra("SDK_ERROR_CODE", error.getErrorCode());
		if (!TextUtils.isEmpty(message)) i.putExtra("MESSAGE", message);
		buyQr.startActivity(i);
		buyQr.finish();
	}

	@RunOnUiThread
	private void error(String msg) {
		pt.sapo.mobile.android.sapokit.aspect.RunOnUiThread thread = pt.sapo.mobile.android.sapokit.aspect.RunOnUiThread.aspectOf();
		Object[] state = {this, msg};
		thread.ajc$around$pt_sapo_mobile_android_sapokit_aspect_RunOnUiThread$2$7f40593(this,
				new ErrorMessageClosure(state));
	}

	/**
	 * The OK button finishes the activity, so every plain error ends the scan.
	 */
	static final void errorBody(final BuyQr buyQr, String msg) {
		new MarshmallowAlertDialogBuilder(buyQr)
		.setTitle(R.string.dialog_problem_title)
		.setMessage(msg)
		.setPositiveButton(buyQr.getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				buyQr.finish();
			}
		}).create().show();
	}

	@RunOnUiThread
	private void error(String msg, ErrorObject e){
		pt.sapo.mobile.android.sapokit.aspect.RunOnUiThread thread = pt.sapo.mobile.android.sapokit.aspect.RunOnUiThread.aspectOf();
		Object[] state = {this, msg, e};
		thread.ajc$around$pt_sapo_mobile_android_sapokit_aspect_RunOnUiThread$2$7f40593(this,
				new ErrorDetailClosure(state));
	}

	static final void errorBody(final BuyQr buyQr, String msg, ErrorObject e) {
		AlertDialog.Builder b = PayUtilsDialog.generalDialog(buyQr, msg, e);

		b.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				buyQr.finish();					
			}
		});

		b.create().show();
	}

	@RunOnUiThread
	private void showTc(PunchCardObject.PunchCardElementObject pf) {
		pt.sapo.mobile.android.sapokit.aspect.RunOnUiThread thread = pt.sapo.mobile.android.sapokit.aspect.RunOnUiThread.aspectOf();
		Object[] state = {this, pf};
		thread.ajc$around$pt_sapo_mobile_android_sapokit_aspect_RunOnUiThread$2$7f40593(this,
				new ShowTcClosure(state));
	}

	static final void showTcBody(final BuyQr buyQr, PunchCardObject.PunchCardElementObject pf) {

		// getTCDialog returns the builder at index 0 and the anonymity CheckBox at index 1. The
		// buttons below read both: confirm subscribes, decide-later exits without a stamp, and
		// do-not-show-again unsubscribes.
		final Object[] obj = PayUtilsDialog.getTCDialog(buyQr, pf);
		final AlertDialog.Builder b = (AlertDialog.Builder) obj[0];

		b.setPositiveButton(R.string.dialog_confirm, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// A checked box means the subscription is not anonymous, so FALSE is stored; an
				// unchecked box stores TRUE.
				buyQr.anonymous = ((CheckBox) obj[1]).isChecked() ? LoyaltyAnonymus.FALSE : LoyaltyAnonymus.TRUE;
				buyQr.subscribePf();					
			}
		});

		b.setNeutralButton(R.string.dialog_decide_later, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {					
				buyQr.exitActivityWithOkResult(false);
			}
		});
		
		b.setNegativeButton(R.string.dialog_do_not_show_again, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				buyQr.unsubscribePf();
			}
		});
		
		b.create().show();
	}
	
	/**
	 * These two switch the window's indeterminate progress bar on and off.
	 */
	public void startProgress(){
		setProgressBarIndeterminate(true);
	}

	public void stopProgress(){
		setProgressBarIndeterminate(false);
	}
	
}
