/*
 * Maps the global configuration block: fee tables per operation, SMS and PTPAY settings,
 * payamounts with per-method minimums, preset amounts, a usertranf min/max pair and an external
 * threshold. Nested static classes mirror the JSON nesting, so a fixed fee is reached through
 * getFees().getFunds().getCC().getFee_fixed(). Gson binds each key to the field of the same name,
 * including upper-case keys such as PTPAY and CC.
 */
package pt.sapo.android.paysdk.jsonobjects;

import java.math.BigDecimal;

public class ConfigGlobalObject {

    private FeesObject fees;
    private SMSObject sms;
    private PayAmount payamounts;
    private PTPayObject PTPAY;
    private float[] amounts;
    private MinMaxObject usertranf;
    /**
     * Money values here and in FundsFeesObject use BigDecimal, so decimal text parses without
     * float rounding. The amounts array and the min fields are floats instead.
     */
    private BigDecimal external_threshold;

    public float[] getAmounts() {
        return this.amounts;
    }

    public BigDecimal getExternal_threshold() {
        return this.external_threshold;
    }

    public FeesObject getFees() {
        return this.fees;
    }

    public MinMaxObject getUsertranf() {
        return this.usertranf;
    }

    public PayAmount getPayAmount() {
        return this.payamounts;
    }

    public SMSObject getSMS() {
        return this.sms;
    }

    public PTPayObject getPTPay() {
        return this.PTPAY;
    }

    public static class MinMaxObject {
        private float min;
        private int max;

        public float getMin() {
            return this.min;
        }

        public int getMax() {
            return this.max;
        }
    }

    public static class FeesObject {
        private FundsObject usertranf;
        private FundsObject funds;
        private FundsObject payment_online;
        private FundsObject payment_mobile;

        public FundsObject getPaymentOnline() {
            return this.payment_online;
        }

        public FundsObject getPaymentMobile() {
            return this.payment_mobile;
        }

        public FundsObject getUserTransf() {
            return this.usertranf;
        }

        public FundsObject getFunds() {
            return this.funds;
        }
    }

    /**
     * Holds one optional fee entry per funding method. A method missing from the JSON makes its
     * getter return null, so check for null before reading fees.
     */
    public static class FundsObject {
        private FundsFeesObject WALLET;
        private FundsFeesObject PAYPAL;
        private FundsFeesObject CC;
        private FundsFeesObject MBPHONE;
        private FundsFeesObject MB;
        private FundsFeesObject SEPA;

        public FundsFeesObject getCC() {
            return this.CC;
        }

        public FundsFeesObject getMB() {
            return this.MB;
        }

        public FundsFeesObject getMBPHONE() {
            return this.MBPHONE;
        }

        public FundsFeesObject getPAYPAL() {
            return this.PAYPAL;
        }

        public FundsFeesObject getSEPA() {
            return this.SEPA;
        }

        public FundsFeesObject getWALLET() {
            return this.WALLET;
        }
    }

    /**
     * Holds a variable and a fixed fee part. This class does not combine them.
     */
    public static class FundsFeesObject {
        private BigDecimal fee_variable;
        private BigDecimal fee_fixed;

        public BigDecimal getFee_fixed() {
            return fee_fixed;
        }

        public BigDecimal getFee_variable() {
            return fee_variable;
        }
    }
}
