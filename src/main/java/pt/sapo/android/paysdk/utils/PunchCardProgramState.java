/*
 * Three punch card program states, with NULL as an explicit constant.
 */
package pt.sapo.android.paysdk.utils;

public enum PunchCardProgramState {
	SUBSCRIBED,
	REJECTED,
	NULL
}
