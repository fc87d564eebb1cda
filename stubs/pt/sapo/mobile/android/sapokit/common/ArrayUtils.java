// Replacement of the maker's toolkit, written from its callers.
package pt.sapo.mobile.android.sapokit.common;

public final class ArrayUtils {

	private ArrayUtils() {
	}

	public static boolean isEmpty(Object[] array) {
		return array == null || array.length == 0;
	}
}
