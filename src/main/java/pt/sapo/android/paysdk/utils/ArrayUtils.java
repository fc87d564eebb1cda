package pt.sapo.android.paysdk.utils;

/**
 * The byte array helpers SecurityUtils uses (addAll, subarray), as commons-lang3 has them.
 */
public class ArrayUtils extends org.apache.commons.lang3.ArrayUtils {
}
