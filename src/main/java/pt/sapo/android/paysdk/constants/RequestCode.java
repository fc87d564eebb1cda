/*
 * Gives request codes fixed ints through getCode; names shared with PayConstants.REQUEST_CODE
 * carry the same numbers.
 */
package pt.sapo.android.paysdk.constants;

public enum RequestCode {

    SCAN(0), NEW_SESSION_TOKEN(1), NEW_SESSION_TOKEN_BALANCE(14), PAYMENT(2), HISTORY_FILTER(30), 
    	LOGIN(10), PIN(11), TPA(12), REGISTER(13), TOP_UP(15),
    NFC_SETTINGS(16);
    
	private int code;

    RequestCode(int code) {
		this.code = code;
	}
	public int getCode() {
		return code;
	}
}
