/*
 * Models a payment request read from JSON via Gson, and serves it through IPaymentInfo. A request
 * carries at most one source of payment data in practice: a checkout, an invoice or an
 * authorization. The getters read from whichever is present, with checkout checked first, then
 * invoice, then authorization. setAmount writes to the same source getAmount reads, so a set
 * amount is read back. Merchant, fees, payment methods and transaction URLs sit beside these
 * sources, and isValid needs an amount, a merchant name and a confirm URL.
 */
package pt.sapo.android.paysdk.jsonobjects;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;

import pt.sapo.android.paysdk.jsonobjects.interfaces.IPaymentInfo;
import pt.sapo.android.paysdk.utils.FeesUtils;
import pt.sapo.android.paysdk.utils.MyLog;
import pt.sapo.android.paysdk.utils.PaymentMethod;

public class QrObject implements IPaymentInfo {
    private static final String TAG = QrObject.class.getSimpleName();
    private CheckoutObject checkout;
    private InvoiceAuthorizationObject invoice;
    private InvoiceAuthorizationObject authorization;
    private PaymentMethod[] payment_methods;
    private FeesObject fees;
    private MerchantObject merchant;
    private UrlObject url;
    /**
     * Compared with 1 by isQrCodeType1.
     */
    private int type;

    public CheckoutObject getCheckout() {
        return checkout;
    }

    public MerchantObject getMerchant() {
        return merchant;
    }

    public int getType() {
        return type;
    }

    public InvoiceAuthorizationObject getInvoice() {
        return invoice;
    }

    public InvoiceAuthorizationObject getAuthorization() {
        return authorization;
    }

    /**
     * Each missing part is logged separately as a warning. The logging does not change the result,
     * which needs all four checks to hold.
     */
    @Override
    public boolean isValid() {
        if (getAmount() == null) MyLog.w(TAG, "isValid: empty or null: amount ");

        if (TextUtils.isEmpty(getMerchantName()))
            MyLog.w(TAG, "isValid: empty or null: merchant name ");

        if(url == null) MyLog.w(TAG, "isValid: null: url object");


        if(url != null && TextUtils.isEmpty(url.getConfirm())) MyLog.w(TAG, "isValid: empty or null: url transaction confirm ");

        boolean isValid = getAmount() != null
                && !TextUtils.isEmpty(getMerchantName())
                && url != null
                && !TextUtils.isEmpty(url.getConfirm());

        return isValid;

    }

    @Override
    public boolean isInvoice() {
        return invoice != null;
    }

    @Override
    public boolean isAuthorization() {
        return authorization != null;
    }

    /**
     * A checkout is never editable. Otherwise the invoice's flag is used, or else the
     * authorization's, and with no source the result is false.
     */
    @Override
    public boolean isEditable() {
        if (checkout != null) return false;
        else if (isInvoice()) return invoice.isEditable();
        else if (isAuthorization()) return authorization.isEditable();
        else return false;
    }

    @Override
    public boolean isQrCodeType1() {
        return type == 1;
    }

    /**
     * Starts from a list holding only WALLET, and replaces it with a copy of payment_methods when
     * that array is non-empty. A null or empty array therefore gives [WALLET]. Each call builds a
     * new list, so callers can change it without touching this object.
     */
    @Override
    public ArrayList<PaymentMethod> getPaymentMethods() {
        ArrayList<PaymentMethod> paymentMethods = getWalletPayments();
        if (payment_methods != null && payment_methods.length > 0)
            paymentMethods = new ArrayList<>(Arrays.asList(payment_methods));
        return paymentMethods;
    }

    @Override
    public String getId() {
        // Uses the checkout id, else the invoice's ext_invoiceid, else the authorization's, else
        // "". A checkout with no id yields null rather than falling through.
        return checkout != null ? checkout.getId() : isInvoice() ? invoice.getExtinvoice_id() : isAuthorization() ? authorization.getExtinvoice_id() : "";
    }

    @Override
    public String getMerchantName() {
        return merchant != null ? merchant.getName() : "";
    }

    @Override
    public String getCurrency() {
        // A checkout counts here only when it has a payment; without one the lookup moves on to
        // the invoice and then the authorization.
        return checkout != null && checkout.getPayment() != null ? checkout.getPayment().getCurrency() : isInvoice() ? invoice.getCurrency() : isAuthorization() ? authorization.getCurrency() : "";
    }

    @Override
    public BigDecimal getAmount() {
        // Gives null when no source has payment data, which makes isValid fail.
        return checkout != null && checkout.getPayment() != null ? checkout.getPayment().getAmount() : isInvoice() ? invoice.getAmount() : isAuthorization() ? authorization.getAmount() : null;
    }

    @Override
    public void setAmount(BigDecimal amount) {
        // Follows the same order as getAmount. With no source it does nothing.
        if (checkout != null && checkout.getPayment() != null) checkout.getPayment().setAmount(amount);
        else if (isInvoice()) invoice.setAmount(amount);
        else if (isAuthorization()) authorization.setAmount(amount);
    }

    @Override
    public FeesUtils getFees() {
        // Always returns a FeesUtils; the no-argument form is used when the JSON has no fees.
        return fees != null ? new FeesUtils(fees) : new FeesUtils();
    }

    @Override
    public String getDescription() {
        // Only invoice and authorization carry a description; a checkout-only request gives "".
        return isInvoice() ? invoice.getDescription() : isAuthorization() ? authorization.getDescription() : "";
    }

    @Override
    public String getWalletPublicId() {
        return isInvoice() ? invoice.getPublic_id() : isAuthorization() ? authorization.getPublic_id() : "";
    }

    @Override
    public String getUrlCallbackConfirm() {
        // Callback URLs come only from the checkout, while the transaction URLs below come from
        // the separate url object.
        return checkout != null ? checkout.getUrl_confirm() : "";
    }

    @Override
    public String getUrlCallbackCancel() {
        return checkout != null ? checkout.getUrl_cancel() : "";
    }


    @Override
    public String getUrlTransactionConfirm(Context ctx) {
        return this.url != null ? this.url.getConfirm() : "";
    }

    @Override
    public String getUrlTransactionCancel(Context ctx) {
        return this.url != null ? this.url.getCancel() : "";
    }

    /**
     * Builds a new single-entry list on each call so callers never share it.
     */
    private static ArrayList<PaymentMethod> getWalletPayments() {
        final ArrayList<PaymentMethod> paymentMethods = new ArrayList<>();
        paymentMethods.add(PaymentMethod.WALLET);
        return paymentMethods;
    }


    public static QrObject convertJsonToQrObject(String jsonQrObject) {
        Gson gson = new Gson();
        return gson.fromJson(jsonQrObject, QrObject.class);
    }

    public static String convertQrObjectToJson(QrObject payment) {
        Gson gson = new Gson();
        return gson.toJson(payment);
    }

    /**
     * Payment details inside a checkout. Its fields are filled from JSON keys of the same names.
     */
    public class PaymentObject {
        BigDecimal amount;
        BigDecimal amount_net;
        String date;
        String method;
        String currency;
        boolean refundable;
        String status;

        public BigDecimal getAmount() {
            return amount;
        }

        public void setAmount(BigDecimal amount) {
            this.amount = amount;
        }

        public BigDecimal getAmount_net() {
            return amount_net;
        }

        public String getDate() {
            return date;
        }

        public String getMethod() {
            return method;
        }

        public String getCurrency() {
            return currency;
        }

        public boolean isRefundable() {
            return refundable;
        }

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }
    }

    public class UrlObject {
        private String confirm;
        private String cancel;

        public String getConfirm() {
            return confirm;
        }

        public String getCancel() {
            return cancel;
        }
    }

    /**
     * Checkout source. Its id and payment feed getId, getAmount and getCurrency.
     */
    public class CheckoutObject {
        String id;
        PaymentObject payment;
        private String url_cancel;
        private String url_confirm;

        public String getId() {
            return id;
        }

        public PaymentObject getPayment() {
            return payment;
        }

        public String getUrl_confirm() {
            return url_confirm;
        }

        public String getUrl_cancel() {
            return url_cancel;
        }
    }

    /**
     * Fees per payment method, read from the JSON keys CC and WALLET and handed to FeesUtils.
     */
    public class FeesObject {

        private FeesByPaymentMethodObject CC;
        private FeesByPaymentMethodObject WALLET;

        public FeesByPaymentMethodObject getCC() {
            return CC;
        }

        public FeesByPaymentMethodObject getWALLET() {
            return WALLET;
        }

    }

    public class FeesByPaymentMethodObject {

        private BigDecimal amount;
        private FeeObject fee;

        public FeeObject getFee() {
            return fee;
        }

        public BigDecimal getAmount() {
            return amount;
        }

    }

    public class FeeObject {
        private BigDecimal fee_fixed;
        private BigDecimal fee_variable;

        public BigDecimal getFee_fixed() {
            return fee_fixed;
        }

        public BigDecimal getFee_variable() {
            return fee_variable;
        }

    }

    /**
     * Shared shape for both the invoice and the authorization source. The id is read from the JSON
     * key ext_invoiceid.
     */
    private class InvoiceAuthorizationObject {
        BigDecimal amount;
        String currency;
        String description;
        boolean editable;
        String ext_invoiceid;
        String public_id;

        public BigDecimal getAmount() {
            return amount;
        }

        public void setAmount(BigDecimal amount) {
            this.amount = amount;
        }

        public String getCurrency() {
            return currency;
        }

        public String getDescription() {
            return description;
        }

        public boolean isEditable() {
            return editable;
        }

        public String getExtinvoice_id() {
            return ext_invoiceid;
        }

        public String getPublic_id() {
            return public_id;
        }
    }
}
