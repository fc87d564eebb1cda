/*
 * Holds per-payment-method commission data read from JSON, one Fees entry per method key, each
 * pairing a fee configuration with an amount; a method missing from the JSON leaves its getter
 * returning null.
 */
package pt.sapo.android.paysdk.jsonobjects;

import java.math.BigDecimal;

public class VariableCommissions {

	public class Fees {
		private ConfigGlobalObject.FundsFeesObject fee;
		private BigDecimal amount;
		public ConfigGlobalObject.FundsFeesObject getFee() {
			return fee;
		}

		public BigDecimal getAmount() {
			return amount;
		}

	}

	private Fees CC;
	private Fees MB;
	private Fees MBPHONE;
	private Fees PAYPAL;
	private Fees WALLET;
	private Fees SEPA;
	
	 
	public Fees getCC() {
		return CC;
	}

	public Fees getMB() {
		return MB;
	}
	
	public Fees getMBPHONE() {
		return MBPHONE;
	}
	
	public Fees getWALLET() {
		return WALLET;
	}

	public Fees getPAYPAL() {
		return PAYPAL;
	}
	
	public Fees getSEPA() {
		return SEPA;
	}
	
	 
}
