/*
 * Builds the SDK's alert dialogs and amount breakdown views. It finds resources by name through
 * ResourcesUtils and wraps the context in a ContextThemeWrapper that picks Holo Light on API 14
 * and up and Theme_Light below. getTCDialog, generalDialog and fillMathView cast the Context to
 * Activity to get a LayoutInflater, so callers must pass an Activity. The public fillMathView
 * overloads only work out three formatted strings (value, commission, total). They then hand these
 * to a private overload that inflates the layout and sizes each text by its length.
 */
package pt.sapo.android.paysdk.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import java.math.BigDecimal;

import pt.sapo.android.paysdk.constants.PayConstants;
import pt.sapo.android.paysdk.jsonobjects.ErrorObject;
import pt.sapo.android.paysdk.jsonobjects.PunchCardObject;
import pt.sapo.android.paysdk.jsonobjects.SuccessfulTransactionObject;
import pt.sapo.android.paysdk.views.MarshmallowAlertDialogBuilder;

public class PayUtilsDialog {

	/**
	 * Log tag passed to MyLog in this class.
	 */
	private static final String TAG = PayUtilsDialog.class.getSimpleName();

	/**
	 * Calls the three-argument form with checkBox true, so the checkbox stays visible.
	 */
	public static Object[] getTCDialog(final Context context , PunchCardObject.PunchCardElementObject info) {
		return getTCDialog(context, info, true);
	}
	
	/**
	 * Returns a two-element array of the unbuilt AlertDialog.Builder and the checkbox view, which
	 * the caller must cast. A null info gives an array of two nulls, so indexing the result never
	 * throws but both entries must be null-checked.
	 */
	public static Object[] getTCDialog(final Context context , PunchCardObject.PunchCardElementObject info, boolean checkBox) {

		if(info==null) {
			return new Object[2];
		}

		LayoutInflater inflater = ((Activity)context).getLayoutInflater();
		// The layout is looked up by name. The title and merchant fields use android.R ids, but
		// the other five fields are found by the view tags "text3" to "text7", so the layout must
		// carry those tags or the setText calls throw NullPointerException.
		View v = inflater.inflate(ResourcesUtils.getLayoutID(context, "edit_t_c_mobile"), null);

		((TextView) v.findViewById(android.R.id.text1)).setText(info.getTitle());
		((TextView) v.findViewById(android.R.id.text2)).setText(info.getMerchantName());
		((TextView) v.findViewWithTag("text3")).setText(info.getTotalNumberPunchesEvents());
		((TextView) v.findViewWithTag("text4")).setText(BigDecimalUtils.balanceFormat(context, info.getRequiredValueToPunch(), ResourcesUtils.getStringResourceByName(context, "currency_eur")));
		((TextView) v.findViewWithTag("text5")).setText(info.getRewardDescription());
		((TextView) v.findViewWithTag("text6")).setText(info.getTermsAndConditions());
		((TextView) v.findViewWithTag("text7")).setText(ResourcesUtils.getStringResourceByName(context, "pc_val", Utils.getDateFormatPc(info.getExpirationDate())));

		// GONE removes the checkbox from the layout entirely. It is still returned in the array,
		// so callers reading its state see whatever default it has.
		if(!checkBox) {
			v.findViewById(android.R.id.checkbox).setVisibility(View.GONE);
		}
		
		AlertDialog.Builder b = new MarshmallowAlertDialogBuilder(new ContextThemeWrapper(context, Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH?android.R.style.Theme_Holo_Light_DarkActionBar:android.R.style.Theme_Light));
		b.setTitle(ResourcesUtils.getStringResourceByName(context, "pushCard"));
		b.setView(v);


		// Element 0 is a Builder rather than a dialog, so the caller still has to call create or
		// show.
		return new Object[] {b,  v.findViewById(android.R.id.checkbox)};

	}


	/**
	 * Returns a created dialog whose only button opens a store page. It has no negative button, so
	 * dismissal is left to back or outside touches.
	 */
	public static AlertDialog busErrorDialog(final Context context) {
		AlertDialog.Builder builder = new MarshmallowAlertDialogBuilder(new ContextThemeWrapper(context, Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH?android.R.style.Theme_Holo_Light_DarkActionBar:android.R.style.Theme_Light));
		
		return builder.setTitle(ResourcesUtils.getStringResourceByName(context, "dialog_problem_title"))
				.setMessage(ResourcesUtils.getStringResourceByName(context, "error_2610"))
				.setPositiveButton(ResourcesUtils.getStringResourceByName(context, "dialog_update"), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The "google_play" string is formatted with the application's package
						// name before parsing. startActivity runs on the context that was passed
						// in.
						Uri uri = Uri.parse(ResourcesUtils.getStringResourceByName(context, "google_play", context.getApplicationContext().getPackageName()));
						MyLog.v(TAG, "busErrorDialog: uri: " + uri);
						context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
					}
				})
				.create();
	}

	/**
	 * Same shape as busErrorDialog and reuses the "dialog_update" label, but it formats the
	 * "wallet_site" string instead.
	 */
	public static AlertDialog goToWebDialog(final Context context) {
		AlertDialog.Builder builder = new MarshmallowAlertDialogBuilder(new ContextThemeWrapper(context, Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH?android.R.style.Theme_Holo_Light_DarkActionBar:android.R.style.Theme_Light));
		
		return builder.setTitle(ResourcesUtils.getStringResourceByName(context, "dialog_problem_title"))
				.setMessage(ResourcesUtils.getStringResourceByName(context, "dialog_redirect_to_site"))
				.setPositiveButton(ResourcesUtils.getStringResourceByName(context, "dialog_update"), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Uri uri = Uri.parse(ResourcesUtils.getStringResourceByName(context, "wallet_site", context.getApplicationContext().getPackageName()));
						MyLog.v(TAG, "goToWebDialog: uri: " + uri);
						context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
					}
				})
				.create();
	}

	/**
	 * Takes a string resource id as the message. It is applied after the shared builder is set up,
	 * so it comes after the custom title.
	 */
	public static AlertDialog.Builder generalDialog(final Context context, int message , final ErrorObject error){
		return generalDialog(context, error).setMessage(message);
	}

	/**
	 * Same as the int form but takes literal message text.
	 */
	public static AlertDialog.Builder generalDialog(final Context context, String message , final ErrorObject error){
		return generalDialog(context, error).setMessage(message);

	}

	/**
	 * Sets a custom title view with a long-press feedback action and an OK button. The button's
	 * null listener means a tap only dismisses the dialog.
	 */
	private static AlertDialog.Builder generalDialog(final Context context, final ErrorObject error) {

		View v = ((Activity)context).getLayoutInflater().inflate(ResourcesUtils.getLayoutID(context, "dialog_title"), null);

		// Long press on the title opens a feedback e-mail with device and error details
		v.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {

				// These start empty so that any failed lookup below still leaves a usable string
				// for the feedback text.
				String appVersion = "";
				String mobileVersion = "";
				String appId="";
				try{
					appId=context.getPackageName();

					// Adds an environment suffix unless the package name already contains the
					// marker: dev turns "com.a.b" into "com.a.b_dev". Staging checks for "stg" but
					// appends "_devstg".
					if(PayConstants.envType.isDev()) {
						appId+=appId.contains("dev")?"":"_dev";
					} else if(PayConstants.envType.isStg()) {
						appId+=appId.contains("stg")?"":"_devstg";
					} else if(PayConstants.envType.isSandbox()) {
						appId+=appId.contains("sandbox")?"":"_sandbox";
					}
				}catch (Exception e) {
					// Any exception while building appId resets it to empty rather than leaving a
					// partial value.
					appId="";
				}

				try{
					// Reads versionName; a lookup failure leaves appVersion empty.
					appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
				}catch (Exception e) {
				}

				try{
					mobileVersion=Build.MANUFACTURER+"/"+Build.MODEL+"/"+Build.VERSION.RELEASE+"/"+Build.VERSION.SDK_INT;
				}catch (Exception e) {
				}

				Intent i = new Intent(Intent.ACTION_SEND);
				// The "message/rfc822" type limits the chooser to e-mail handlers.
				i.setType("message/rfc822");
				i.putExtra(Intent.EXTRA_EMAIL  , new String[]{ResourcesUtils.getStringResourceByName(context, "feedback_email")});
				i.putExtra(Intent.EXTRA_SUBJECT, ResourcesUtils.getStringResourceByName(context, "feedback_dialog_subject"));

				if(error==null) {
					// The format string takes seven arguments in a fixed order: device, app id,
					// version, tid, status code, error code and user e-mail. With no error, the
					// three error slots are empty.
					i.putExtra(Intent.EXTRA_TEXT   , ResourcesUtils.getStringResourceByName(context, "feedback_dialog_text", mobileVersion , appId , appVersion , "" , "" , "" , SharedPreferencesManager.getUserEmail(context)));
				}else{
					// Status and error codes are turned into strings by concatenating with "".
					i.putExtra(Intent.EXTRA_TEXT   , ResourcesUtils.getStringResourceByName(context, "feedback_dialog_text", mobileVersion , appId , appVersion , error.getTid() , error.getStatusCode()+"" , "" + error.getCode() , SharedPreferencesManager.getUserEmail(context)));
				}

				context.startActivity(i);

				// Returning false leaves the long press unconsumed, so other long-click handling
				// can still run.
				return false;
			}
		});

		AlertDialog.Builder builder = new MarshmallowAlertDialogBuilder(new ContextThemeWrapper(context, Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH?android.R.style.Theme_Holo_Light_DarkActionBar:android.R.style.Theme_Light));
		builder.setCustomTitle(v);
		builder.setPositiveButton(ResourcesUtils.getStringResourceByName(context, "dialog_ok"), null); 
		return builder;
	}


	/**
	 * Commission and total default to the "balance_default" string. They stay that way when
	 * commissionOnScreen is empty or null, and only value is formatted.
	 */
	public static View fillMathView(Context context, int layout, BigDecimal valueBd , String commissionOnScreen){

		String value = BigDecimalUtils.balanceFormat(context, valueBd , ResourcesUtils.getStringResourceByName(context, "currency_eur"));
		String commission = ResourcesUtils.getStringResourceByName(context, "balance_default");
		String total = ResourcesUtils.getStringResourceByName(context, "balance_default");

		if(!TextUtils.isEmpty(commissionOnScreen)) {

			// A "%" marks a rate. The commission comes from percentageOf on the value, and the
			// total is the value plus that commission.
			if(commissionOnScreen.contains("%")) {
				BigDecimal commissionBd = BigDecimalUtils.percentageOf(valueBd, commissionOnScreen);
				commission = BigDecimalUtils.balanceFormat(context, commissionBd, ResourcesUtils.getStringResourceByName(context, "currency_eur"));
				total = BigDecimalUtils.balanceFormat(context, valueBd.add(commissionBd) , ResourcesUtils.getStringResourceByName(context, "currency_eur"));
			} else {
				
				// This is a substring test: if the "commission_zero" string contains the input,
				// the fee is treated as nil and the total equals the value.
				if(ResourcesUtils.getStringResourceByName(context, "commission_zero").contains(commissionOnScreen)) {
					commission = commissionOnScreen;
					total = value;
				} else {
					commission = commissionOnScreen;
					// Any other text is parsed as an amount and added to the value. Text that
					// cannot be parsed fails inside convertStringToBigDecimal.
					total = BigDecimalUtils.balanceFormat(context, valueBd.add(BigDecimalUtils.convertStringToBigDecimal(commissionOnScreen)) , ResourcesUtils.getStringResourceByName(context, "currency_eur"));
				}
			}
		}

		return fillMathView(context, layout, value, commission, total);
	}


	/**
	 * value is the net amount and total the gross amount. The fee is shown with abs, so a negative
	 * fee such as -0.25 appears as 0.25.
	 */
	public static View fillMathView(Context context, int layout, SuccessfulTransactionObject.Payment payment){

		String value = BigDecimalUtils.balanceFormat(context, payment.getAmount_net(), ResourcesUtils.getStringResourceByName(context, "currency_eur"));
		String commission = ResourcesUtils.getStringResourceByName(context, "balance_default");


		try{
			// If getFee or formatting throws (for example on a null fee), the commission keeps the
			// placeholder.
			commission = BigDecimalUtils.balanceFormat(context, payment.getFee().abs(), ResourcesUtils.getStringResourceByName(context, "currency_eur"));
		}catch (Exception e) {
		}

		String total = BigDecimalUtils.balanceFormat(context, payment.getAmount() , ResourcesUtils.getStringResourceByName(context, "currency_eur"));

		return fillMathView(context, layout, value, commission, total);
	}



	/**
	 * Inflates the given layout id, which must hold views tagged "tv_value", "tv_commission" and
	 * "tv_total". Size is set only for non-empty strings, so an empty one keeps the layout's own
	 * size.
	 */
	private static View fillMathView(Context context , int layout , String value , String commission , String total){

		View v = ((Activity) context).getLayoutInflater().inflate(layout, null);

		if(!TextUtils.isEmpty(value)) {
			((TextView)v.findViewWithTag("tv_value")).setTextSize(TypedValue.COMPLEX_UNIT_PX, getMathDialogAmountTextSize(context, value.length()));
		}

		((TextView)v.findViewWithTag("tv_value")).setText(value);

		if(!TextUtils.isEmpty(commission)) {
			((TextView)v.findViewWithTag("tv_commission")).setTextSize(TypedValue.COMPLEX_UNIT_PX, getMathDialogCommissionTextSize(context, commission.length()));
		}
		((TextView)v.findViewWithTag("tv_commission")).setText(commission);

		if(!TextUtils.isEmpty(total)) {
			((TextView)v.findViewWithTag("tv_total")).setTextSize(TypedValue.COMPLEX_UNIT_PX, getMathDialogTotalAmountTextSize(context, total.length()));
		}
		((TextView)v.findViewWithTag("tv_total")).setText(total);

		return v;

	}

	/**
	 * Strings longer than 8 characters drop from xhuge to xxxlarge. A 10-character amount gets
	 * xxxlarge, and an 8-character one stays xhuge.
	 */
	private static float getMathDialogAmountTextSize(Context context, int size) {
		float sizeInPx = context.getResources().getDimension(ResourcesUtils.getDimensionID(context, "text_size_xhuge"));
		if(size > 8) {		
			sizeInPx = context.getResources().getDimension(ResourcesUtils.getDimensionID(context, "text_size_xxxlarge")); 
		}

		MyLog.v(TAG, "getMathDialogAmountTextSize: size set to " + sizeInPx);
		return sizeInPx;
	}

	/**
	 * Uses the same 8-character threshold, but long commissions shrink further, to
	 * text_size_large.
	 */
	private static float getMathDialogCommissionTextSize(Context context, int size) {
		float sizeInPx = context.getResources().getDimension(ResourcesUtils.getDimensionID(context, "text_size_xhuge"));
		if(size > 8) {		
			sizeInPx = context.getResources().getDimension(ResourcesUtils.getDimensionID(context, "text_size_large")); 
		}
		MyLog.v(TAG, "getMathDialogCommissionTextSize: size set to " + sizeInPx);
		return sizeInPx;
	}

	/**
	 * Same rule as the amount: xhuge up to 8 characters, xxxlarge above.
	 */
	private static float getMathDialogTotalAmountTextSize(Context context, int size) {

		float sizeInPx = context.getResources().getDimension(ResourcesUtils.getDimensionID(context, "text_size_xhuge")); 
		if(size > 8) {		
			sizeInPx = context.getResources().getDimension(ResourcesUtils.getDimensionID(context, "text_size_xxxlarge"));
		}

		MyLog.v(TAG, "getMathDialogTotalAmountTextSize: size set to " + sizeInPx);

		return sizeInPx;
	}

}
