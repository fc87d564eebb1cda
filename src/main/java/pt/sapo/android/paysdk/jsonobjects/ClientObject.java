/*
 * Maps a client record that holds only a nif and a name.
 */
package pt.sapo.android.paysdk.jsonobjects;

public class ClientObject {
	private String nif;
	private String name;

	public String getNif() {
		return nif;
	}

	public String getName() {
		return name;
	}
}
