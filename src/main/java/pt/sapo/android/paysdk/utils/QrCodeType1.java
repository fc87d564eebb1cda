/*
 * Parses a type-1 payment QR string into payment data that the rest of the SDK reads through the
 * IPaymentInfo interface. The constructor URL-decodes the whole text and hands it to convert,
 * which splits it on semicolons and fills the fields. Any failure along the way clears the isValid
 * flag, and nothing ever sets it back to true. Many interface members return fixed values. The
 * static helpers test a raw string for the "1;" prefix and convert instances to and from JSON with
 * Gson.
 */
package pt.sapo.android.paysdk.utils;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.google.gson.Gson;

import java.math.BigDecimal;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import pt.sapo.android.paysdk.connectivity.Connection;
import pt.sapo.android.paysdk.jsonobjects.interfaces.IPaymentInfo;

public class QrCodeType1 implements IPaymentInfo {
	private final static String TAG = QrCodeType1.class.getSimpleName();

	/**
	 * Starts true and is only ever cleared, by the constructor or by convert; isValid() returns it
	 * without re-checking the fields.
	 */
	private boolean isValid = true;
	private String id = "";
	private String merchantId = "";
	private String merchantName = "";
	private BigDecimal amount = BigDecimal.ZERO;
	private String currency = "";
	private List<PaymentMethod> paymentMethods = new ArrayList<>();

	public QrCodeType1(String _qrCode) {
		if (TextUtils.isEmpty(_qrCode)) {
			isValid = false;
			MyLog.v(TAG, "QrCode: qr code is null or empty");
		} else {
			try {
				// The whole code is URL-decoded once before splitting, so an encoded separator
				// such as %3B becomes a real field boundary; any exception here or in convert
				// marks the code invalid.
				_qrCode = URLDecoder.decode(_qrCode, "UTF-8");
				convert(_qrCode);
			} catch (Exception e) {
				isValid = false;
				MyLog.v(TAG, "QrCode: Exception:", e);
			}
		}
	}

	// Layout: type;id;merchantId;merchantName;amount (in cents);currency
	private void convert(String _qrCode) {
		String[] contents;
		contents = _qrCode.split(";");
		// String.split drops trailing empty fields, so a code whose last field is empty, such as
		// "1;a;b;c;100;", yields five parts and is rejected; parts after the sixth are ignored.
		if (contents == null || contents.length < 6) {
			isValid = false;
			MyLog.v(TAG, "convert: qr code is null or too small after spliting");
			return;
		} else {
			int type = -1;
			try {
				type = Integer.parseInt(contents[0]);
			} catch (NumberFormatException e) {
				isValid = false;
				MyLog.v(TAG, "convert: type is not a integer");
				return;
			}
			// Only type 1 is parsed; any other integer marks the code invalid and leaves the
			// default field values.
			switch (type) {
			case 1:
				id = contents[1];
				merchantId = contents[2];
				try {
					// The merchant name is decoded a second time on top of the whole-string
					// decode; if this throws, the raw field is kept and validity is unaffected.
					merchantName = Uri.decode(contents[3]);
				} catch (Exception e) {
					MyLog.w(TAG, "convert: UnsupportedEncodingException: merchantName: ", e);
					merchantName = contents[3];
				}
				try {
					// The field is in cents, so "1250" becomes 1250 / 100 = 12.5; a non-numeric
					// field resets the amount to zero and stops parsing before the currency is
					// read.
					amount = new BigDecimal(contents[4]);
					amount = amount.divide(new BigDecimal("100"));
				} catch (NumberFormatException e) {
					isValid = false;
					MyLog.v(TAG, "convert: type 1 or 2: amount is not a integer");
					amount = BigDecimal.ZERO;
					return;
				}
				currency = contents[5];
				// A type-1 code always offers the wallet as its only payment method.
				paymentMethods = new ArrayList<>();
				paymentMethods.add(PaymentMethod.WALLET);
				// Id, merchant name and merchant id must all be non-empty; an empty currency does
				// not invalidate the code.
				if (TextUtils.isEmpty(id)) {
					isValid = false;
				} else if (TextUtils.isEmpty(merchantName)) {
					isValid = false;
				} else if (TextUtils.isEmpty(merchantId)) {
					isValid = false;
				}
				break;
			default:
				isValid = false;
				MyLog.v(TAG, "convert: qr code is not type 1. Type is: " + type);
				break;
			}
		}
	}

	@Override
	public String toString() {
		return "QR code: isValid: " + isValid + "  id: " + id + "  amount: " + amount.toString() + "  merchantName: "
				+ merchantName + "  merchantId: " + merchantId;
	}

	@Override
	public boolean isValid() {
		// These checks only log; the result comes from the flag set while parsing.
		if (TextUtils.isEmpty(id))
			MyLog.v(TAG, "isValid: empty or null: id ");
		if (TextUtils.isEmpty(merchantName))
			MyLog.v(TAG, "isValid: empty or null: merchant name ");
		if (getAmount() == null || amount == BigDecimal.ZERO)
			MyLog.v(TAG, "isValid: empty or null: amount ");
		return isValid;
	}

	@Override
	public boolean isInvoice() {
		return false;
	}

	@Override
	public boolean isAuthorization() {
		return false;
	}

	@Override
	public boolean isEditable() {
		return false;
	}

	@Override
	public boolean isQrCodeType1() {
		return true;
	}

	@Override
	public List<PaymentMethod> getPaymentMethods() {
		return paymentMethods;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public String getMerchantName() {
		return merchantName;
	}

	@Override
	public String getCurrency() {
		return currency;
	}

	@Override
	public BigDecimal getAmount() {
		return amount;
	}

	@Override
	public void setAmount(BigDecimal amount) {
		this.amount = amount;
	}

	@Override
	public FeesUtils getFees() {
		return new FeesUtils();
	}

	@Override
	public String getDescription() {
		return "";
	}

	@Override
	public String getWalletPublicId() {
		return "";
	}

	@Override
	public String getUrlCallbackConfirm() {
		return "";
	}

	@Override
	public String getUrlCallbackCancel() {
		return "";
	}

	@Override
	public String getUrlTransactionConfirm(Context c) {
		// The checkout id parsed from the code is passed to Connection.getURL together with the
		// named URL resource.
		return Connection.getURL(c, ResourcesUtils.getStringResourceByName(
				c, "pay_transaction_checkout_confirm"), id);
	}

	@Override
	public String getUrlTransactionCancel(Context c) {
		return Connection.getURL(c, ResourcesUtils.getStringResourceByName(
				c, "pay_transaction_checkout_cancel"), id);
	}

	/**
	 * True only when the string starts with "1;", so "1;abc;..." matches but "11;..." or "x1;..."
	 * do not; a null string throws inside the try and yields false.
	 */
	public static boolean isQrCodeType1(String _qrCode) {
		try {
			if (_qrCode.indexOf(Integer.toString(QrCodeUtils.QR_CODE_TYPE.TYPE_1) + ";") == 0)
				return true;
		} catch (Exception e) {
			MyLog.e(TAG, "isQrCodeType1: Exception: ", e);
		}

		return false;
	}

	/**
	 * Gson writes the instance fields; TAG is static and so is left out.
	 */
	public static String convertQrCodeToJson(QrCodeType1 qrCode) {
		Gson gson = new Gson();
		return gson.toJson(qrCode);
	}

	public static QrCodeType1 convertJsonToQrCode(String qrCodeString) {
		Gson gson = new Gson();
		return gson.fromJson(qrCodeString, QrCodeType1.class);
	}
}
