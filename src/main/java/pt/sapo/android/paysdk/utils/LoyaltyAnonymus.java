/*
 * Three-valued flag whose UNDEFINED constant lets a value be neither TRUE nor FALSE.
 */
package pt.sapo.android.paysdk.utils;

public enum LoyaltyAnonymus
{
	TRUE, FALSE, UNDEFINED;
}
