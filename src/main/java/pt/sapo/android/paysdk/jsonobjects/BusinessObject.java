/*
 * Maps a business record: an email, a nipc and a name, plus a nested AddressObject read from the
 * address key.
 */
package pt.sapo.android.paysdk.jsonobjects;

public class BusinessObject {
	private String email;
	private String nipc;
	private String name;
	private AddressObject address;

	public String getEmail() {
		return email;
	}

	public String getNipc() {
		return nipc;
	}

	public String getName() {
		return name;
	}

	public AddressObject getAddress() {
		return address;
	}
}
