/*
 * Contract for a payment request: id, merchant, description, currency and amount (the only value
 * with a setter), transaction URLs built from a Context, callback URLs, wallet id, accepted
 * payment methods, fees, and invoice or authorization flags.
 */
package pt.sapo.android.paysdk.jsonobjects.interfaces;

import android.content.Context;

import java.math.BigDecimal;
import java.util.List;

import pt.sapo.android.paysdk.utils.FeesUtils;
import pt.sapo.android.paysdk.utils.PaymentMethod;

public interface IPaymentInfo {

	String getId();

	String getMerchantName();

	String getDescription();

	String getCurrency();

	BigDecimal getAmount();

	void setAmount(BigDecimal amount);

	boolean isEditable();

	boolean isValid();
	
	String getUrlTransactionConfirm(Context context);
	
	String getUrlTransactionCancel(Context context);

	String getUrlCallbackConfirm();

	String getUrlCallbackCancel();
	
	boolean isQrCodeType1();
	
	String getWalletPublicId();
	
	List<PaymentMethod> getPaymentMethods();
	
	FeesUtils getFees();

	boolean isInvoice();

	boolean isAuthorization();	
	
}
