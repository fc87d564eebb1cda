/*
 * Maps a pair of strings, ref and entity, read from JSON.
 */
package pt.sapo.android.paysdk.jsonobjects;

public class MbObject {
	private String ref;
	private String entity;

	public String getRef() {
		return ref;
	}

	public String getEntity() {
		return entity;
	}
}
