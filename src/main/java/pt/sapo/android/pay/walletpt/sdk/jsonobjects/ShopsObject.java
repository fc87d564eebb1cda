/*
 * Models a shop list as a total and an element array, and flattens it into an array of shop names.
 */
package pt.sapo.android.pay.walletpt.sdk.jsonobjects;

public class ShopsObject {

	private int total;
	private ShopElementObject[] elements;

	public int getTotal() {
		return total;
	}

	public ShopElementObject[] getElements() {
		return elements;
	}

	/**
	 * Returns one name per element in array order, or an empty array when elements is null, so the
	 * result itself is never null.
	 */
	public String[] getNames() {
		String[] names;
		if (elements != null) {
			names = new String[elements.length];
			for (int i = 0; i < names.length; i++) {
				names[i] = elements[i].getName();
			}
		} else {
			names = new String[0];
		}
		return names;
	}

	public class ShopElementObject {
		private String name;
		private int id;

		public String getName() {
			return name;
		}

		public int getId() {
			return id;
		}

	}

}
