/*
 * Maps the payamounts block of the global configuration: an overall float max and a per-method
 * table of minimums, with one PayAmountMethod for each of six funding methods.
 */
package pt.sapo.android.paysdk.jsonobjects;

public class PayAmount {

    /**
     * Read from the JSON key method, even though the getter is named getMethods.
     */
    private PayAmountMethods method;
    private float max;

    public PayAmountMethods getMethods() {
        return this.method;
    }

    public float getMax() {
        return this.max;
    }

    public class PayAmountMethods {
        /**
         * A method absent from the JSON leaves its entry null. A present entry with no min reads
         * as 0.
         */
        private PayAmountMethod WALLET;
        private PayAmountMethod SEPA;
        private PayAmountMethod CC;
        private PayAmountMethod MB;
        private PayAmountMethod MBPHONE;
        private PayAmountMethod PAYPAL;


        public PayAmountMethod getWALLET() {
            return WALLET;
        }

        public PayAmountMethod getSEPA() {
            return SEPA;
        }

        public PayAmountMethod getPAYPAL() {
            return PAYPAL;
        }

        public PayAmountMethod getMBPHONE() {
            return MBPHONE;
        }

        public PayAmountMethod getCC() {
            return CC;
        }

        public PayAmountMethod getMB() {
            return MB;
        }
    }

    public class PayAmountMethod {
        private float min;

        public float getMin() {
            return this.min;
        }
    }
}
