package pt.sapo.android.paysdk.jsonobjects;

/**
 * Address of a business. No caller reads its fields, so Gson skips the address keys.
 */
public class AddressObject {
}
