/*
 * Maps the configuration response: the user, the global settings, loyalty data, the current wallet
 * with its store count, and a device-verified flag. Only the flag and the loyalty block have
 * setters, so those two can change after parsing while the rest stays as received. The inner
 * classes mirror the nested JSON objects.
 */
package pt.sapo.android.paysdk.jsonobjects;

public class ConfigObject {

    private UserObject user;
    private ConfigGlobalObject global;
    private LoyaltyObject loyalty;
    /**
     * Gson reads this field from the JSON key wallet, even though its getter is named
     * getCurrent_wallet.
     */
    private CurrentWalletObject wallet;

    /**
     * Defaults to false when the key is absent.
     */
    private boolean device_is_verified;

    public UserObject getUser() {
        return this.user;
    }

    public ConfigGlobalObject getGlobal() {
        return this.global;
    }

    public LoyaltyObject getLoyalty() {
        return this.loyalty;
    }

    public CurrentWalletObject getCurrent_wallet() {
        return this.wallet;
    }

    public boolean isDeviceVerified() {
        return this.device_is_verified;
    }

    public void setDeviceVerified(boolean isVerified) {
        this.device_is_verified = isVerified;
    }

    public void setLoyalty(LoyaltyObject loyalty) {
        this.loyalty = loyalty;
    }


    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append("\n-----------------\n");

        // No newline comes before the closing dashes, so they follow this text on the same line.
        // None of the fields are printed.
        sb.append("Contains UserObject and GlobalObject");

        sb.append("-----------------\n");

        return sb.toString();
    }

    public class CurrentWalletObject {
        private String public_id;
        private String name;
        private String txcode;
        private StoresObject stores;

        public String getPublic_id() {
            return public_id;
        }

        public String getName() {
            return name;
        }

        public String getTxcode() {
            return txcode;
        }

        public StoresObject getStores() {
            return this.stores;
        }

    }

    public class StoresObject {
        private int total;

        public int getTotal() {
            return total;
        }
    }

    public class LoyaltyObject {
        private PunchCardObject punch_card;

        public PunchCardObject getPunch_card() {
            return punch_card;
        }

        public class PunchCardObject {
            private String program_id;
            /**
             * Read as a float, so a value such as 5.5 keeps its fraction.
             */
            private float program_minimum_amount;

            public String getProgram_id() {
                return program_id;
            }

            public float getProgram_minimum_amount() {
                return program_minimum_amount;
            }
        }
    }

}
