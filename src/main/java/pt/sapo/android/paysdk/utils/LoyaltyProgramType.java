/*
 * Enumerates loyalty program kinds, each carrying an int code that equals its declaration
 * position, 0 to 10.
 */
package pt.sapo.android.paysdk.utils;

public enum LoyaltyProgramType
{
	PF_SIMPLE_ADD(0),
	PF_SIMPLE_NOT_ADD(1),
	PF_PUNCH(2),
	PC_STAMP(3),
	PC_BONUS(4),
	SC(5),
	SC_PENDING_MERCHANT(6),
	SC_PROPOSAL_PENDING_CLIENT(7),
	SC_REJECTED(8),
	EXPIRED(9),
	NULL(10);

	private int value;

	LoyaltyProgramType(int val) {

		this.value = val;
	}

	/**
	 * Returns the stored code, e.g. PC_STAMP gives 3.
	 */
	public int getValue() {
		return value;

	}
}
