/*
 * Keeps process-wide payment state in one shared instance: the latest config, the external confirm
 * and cancel callbacks, and a checkout id. setConfigObject stores the config and copies the card
 * and bank presence flags, user name, business name, email and the wallet into SharedPreferences,
 * so code that reads those preferences depends on it having run. The config getters walk nested
 * objects inside try blocks and return fixed defaults when no config is set or any link on the
 * path is missing.
 */
package pt.sapo.android.paysdk;

import android.content.Context;

import java.math.BigDecimal;

import pt.sapo.android.paysdk.jsonobjects.ConfigGlobalObject;
import pt.sapo.android.paysdk.jsonobjects.ConfigObject;
import pt.sapo.android.paysdk.security.SecurityUtils;
import pt.sapo.android.paysdk.utils.BigDecimalUtils;
import pt.sapo.android.paysdk.utils.ResourcesUtils;
import pt.sapo.android.paysdk.utils.SharedPreferencesManager;

public class PaySDKHelper {
	
	private ConfigObject configObject;
	private String externalCallbackCONFIRM, externalCallbackCANCEL;
	private String checkoutId;

	/**
	 * Created eagerly; the private constructor keeps this the only instance.
	 */
	public static final PaySDKHelper INSTANCE = new PaySDKHelper();

	private PaySDKHelper() {
	}

	public void computeDeviceIDAndName(final Context c) {
		SecurityUtils.computeDeviceIDAndName(c);
	}

	/**
	 * configObject is assigned first, even when object is null, and each preference write then has
	 * its own try, so a missing nested object skips only that entry. The card and bank flags are
	 * true when the total is above 0, so a total of 0 stores false.
	 */
	public void setConfigObject(Context c, ConfigObject object) {
		configObject = object;
		
		try {
			SharedPreferencesManager.storeHasCc(c, object.getUser().getCards().getTotal() > 0);
		} catch (Exception e) {
			// do nothing
		}
		try {
			SharedPreferencesManager.storeHasSepa(c, object.getUser().getBankAccounts().getTotal() > 0);
		} catch (Exception e) {
			// do nothing
		}
		try {
			SharedPreferencesManager.storeUserName(c, configObject.getUser().getUserData().getName());
		} catch (Exception e) {
			// do nothing
		}
		try {
			SharedPreferencesManager.storeUserBusinessName(c, configObject.getUser().getUserData().getBusiness().getName());
		} catch (Exception e) {
			// On failure the business name and email are reset to "", so values from an earlier
			// config do not survive; a failed user name or card flag write leaves the old stored
			// value as it was.
			SharedPreferencesManager.storeUserBusinessName(c, "");
		}
		try {
			SharedPreferencesManager.storeUserEmail(c, getConfigObject().getUser().getUserData().getUsername());
		} catch (Exception e) {
			SharedPreferencesManager.storeUserEmail(c, "");
		}
		// getBalance reads the wallet id; as in the app, a stored wallet is kept.
		if (SharedPreferencesManager.getWalletId(c).isEmpty() && object != null && object.getCurrent_wallet() != null) {
			// The wallet is written only when no wallet id is stored yet and the config has a
			// current wallet, so a later config does not replace an existing one.
			SharedPreferencesManager.storeWalletIdAndName(c, object.getCurrent_wallet().getPublic_id(), object.getCurrent_wallet().getName());
		}
	}

	
	public ConfigObject getConfigObject() {
		return configObject;
	}
	
	
	/**
	 * Returns the WALLET fee text, then the CC fee text, or null when the config or any fee object
	 * on the path is missing, because the exception is caught.
	 */
	public String[] getPaymentComissions(Context c) {
		String[] comissions = null;
		
		try {
			comissions = new String[]{ getComission(c, configObject.getGlobal().getFees().getPaymentMobile().getWALLET()), 
									   getComission(c, configObject.getGlobal().getFees().getPaymentMobile().getCC()) };
		} catch (Exception e) {
			// do nothing
		}
		
		return comissions;
	}

	/**
	 * A null variable fee gives the commission_zero text. A variable fee above 0 and up to 1 is
	 * treated as a fraction: 0.015 times 100 gives 1.500, shown with a percent sign. A variable
	 * fee at or below 0, or above 1, falls back to the fixed fee, shown with the currency_eur text
	 * when it is above zero, and otherwise to commission_zero.
	 */
	public String getComission(Context c, ConfigGlobalObject.FundsFeesObject fundsFeesObject) {
		String comission;
		BigDecimal fee = fundsFeesObject.getFee_variable();
		if (fee == null) {
			// no variable fee
			comission = ResourcesUtils.getStringResourceByName(c, "commission_zero");
		} else {
			if (BigDecimalUtils.greater(fee, BigDecimal.ZERO) && BigDecimalUtils.lessOrEqual(fee, BigDecimal.ONE)) {
				// format as %
				comission = BigDecimalUtils.balanceFormat(c, fee.multiply(new BigDecimal("100")), "%");
			} else {
				fee = fundsFeesObject.getFee_fixed();
				if (fee != null && BigDecimalUtils.greater(fee, BigDecimal.ZERO)) {
					// use fixed fee instead
					comission = BigDecimalUtils.balanceFormat(c, fee, ResourcesUtils.getStringResourceByName(c, "currency_eur"));
				} else {
					// no fee
					comission = ResourcesUtils.getStringResourceByName(c, "commission_zero");
				}
			}
		}
		return comission;
	}
	
	/**
	 * Returns external_threshold as text, or "0" when the config or its global section is missing.
	 */
	public String getPaymentMethodsValue() {
		String value = "0";
		try {
			value = configObject.getGlobal().getExternal_threshold().toString();
		} catch (Exception e) {
			// do nothing
		}
		
		return value;
	}
	
	/**
	 * Falls back to "5000" when the pay amount limits are missing; otherwise the max is turned
	 * into text by string concatenation.
	 */
	public String getMaxValue() {
		String value = "5000";
		try {
			value = "" + configObject.getGlobal().getPayAmount().getMax();
		} catch (Exception e) {
			// do nothing
		}
		
		return value;
	}

	/**
	 * Reads the preference written by setConfigObject rather than configObject, so it can return a
	 * value stored before the current config was set.
	 */
	public String getUserName(Context c) {
		return SharedPreferencesManager.getUserName(c);
	}

	
	/**
	 * Returns "" when no config is set or the user data is missing.
	 */
	public String getUserNif() {
		String nif = "";
		try {
			nif = configObject.getUser().getUserData().getNif();
		} catch(Exception e) {
			//do nothing
		}
		
		return nif;
	}

	public String getExternalCallbackCONFIRM() {
		return externalCallbackCONFIRM;
	}

	public void setExternalCallbackCONFIRM(String externalCallbackCONFIRM) {
		this.externalCallbackCONFIRM = externalCallbackCONFIRM;
	}

	public String getExternalCallbackCANCEL() {
		return externalCallbackCANCEL;
	}

	public void setExternalCallbackCANCEL(String externalCallbackCANCEL) {
		this.externalCallbackCANCEL = externalCallbackCANCEL;
	}

	public String getCheckoutId() {
		return checkoutId;
	}

	public void setCheckoutId(String checkoutId) {
		this.checkoutId = checkoutId;
	}
	
	
}
