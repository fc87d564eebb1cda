/*
 * Maps a user account JSON response: the user's details under data, plus card, bank account and
 * wallet collections, each filled by Gson from keys that match the field names. UserData turns the
 * raw status string into a SessionStatusType and combines it with the active flag to decide which
 * registration error, if any, applies.
 */
package pt.sapo.android.paysdk.jsonobjects;

import pt.sapo.android.paysdk.utils.SessionStatusType;

public class UserObject {

	public static class UserData {

		private String username;
		private String phone;
		private int id;
		private float confirm_threshold;
		private String id_expire_date;
		private boolean active;
		private boolean blocked;
		private String txcode;
		private String status;
		private String type;
		private String name;
		private String mphone;
		private BusinessObject business;
		private String id_number;
		private String id_type;
		private boolean tpa_support;
		private String nif;
		private String country;
		private boolean managing_partner;
		
		public String getName() {
			return name;
		}
		public String getMphone() {
			return mphone;
		}
		public String getNif() {
			return nif;
		}
		public String getCountry() {
			return country;
		}
		public String getUsername() {
			return username;
		}
		public String getType() {
			return type;
		}
		public float getConfirm_threshold() {
			return confirm_threshold;
		}
		public boolean isTpa_support(){
			return tpa_support;
		}
		public BusinessObject getBusiness(){
			return business;
		}
		public String getPhone(){
			return phone;
		}
		public String getId_number(){
			return id_number;
		}
		public String getTxcode() {return txcode;}
		public String getId_type(){
			return id_type;
		}
		public String getId_expire_date() {return id_expire_date;}
		public int getId() {
			return id;
		}
		
		public boolean isManaging_partner() {
			return managing_partner;
		}
		public boolean isActive() {
			return active;
		}
		
		public String getStatusString() {
			return status;
		}
		/**
		 * Any exception thrown by the lookup turns into SessionStatusType.NULL instead of reaching
		 * the caller; the raw text stays available through getStatusString.
		 */
		public SessionStatusType getStatus() {
			SessionStatusType status;
			try{
				status = SessionStatusType.getSessionStatusType(this.status);
			}catch(Exception e){
				 status = SessionStatusType.NULL;
			}
			 return status;
		}

		/**
		 * True for an inactive user whose status is neither unknown, checked nor confirmed; an
		 * inactive unknown status goes to emailNotValidError instead, so the two cannot both be
		 * true for one status.
		 */
		public boolean incompleteRegistrationError(){
			return !isActive() && !getStatus().isUnknow() && !getStatus().isChecked() && !getStatus().isConfirmed();
		}
		
		public boolean emailNotValidError(){
			return !isActive() && getStatus().isUnknow();
		}
		public boolean isBlocked() {
			return blocked;
		}
	}


		/**
		 * The getters use different names, but these field names must stay as they are to match
		 * the JSON keys.
		 */
		private UserData data;
		private CardObject creditcards;
		private BankAccountObject bankaccounts;
		private WalletsObject wallets;


	public UserData getUserData() {
		return data;
	}
	public CardObject getCards() {
		return creditcards;
	}
	public BankAccountObject getBankAccounts() {
		return bankaccounts;
	}
	public WalletsObject getWallets() {
		return wallets;
	}
}
