/*
 * Models a wallet list response as a total count plus the wallet elements, each giving a name,
 * public id and store count.
 */
package pt.sapo.android.paysdk.jsonobjects;

public class WalletsObject {

	public class WalletElementObject{
		
		private String name;
		private String public_id;
		private int stores;
		
		public String getName() {
			return name;
		}
		public String getPublic_id() {
			return public_id;
		}
		public int getStores() {
			return stores;
		}
		

		/**
		 * String conversion shows only the wallet name, or null when none was parsed.
		 */
		@Override
		public String toString() {
			return name;
		}
		
	}
	
	private int total;
	private WalletElementObject[] elements;
	
	public int getTotal() {
		return total;
	}
	public WalletElementObject[] getElements() {
		return elements;
	}
	
	
}
