// Replacement of the maker's toolkit, written from its callers: typed access to one private
// SharedPreferences file. The last argument of storeValue/removeKey asks for an asynchronous
// write (apply) instead of commit.
package pt.sapo.mobile.android.sapokit.sharedpreference;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

public class SharedPreferencesOperations {

	private final SharedPreferences preferences;

	private SharedPreferencesOperations(SharedPreferences preferences) {
		this.preferences = preferences;
	}

	public static SharedPreferencesOperations getInstance(Context context, String name) {
		return new SharedPreferencesOperations(context.getSharedPreferences(name, Context.MODE_PRIVATE));
	}

	public void clear() {
		preferences.edit().clear().commit();
	}

	public void storeValue(String key, boolean value, boolean async) {
		write(preferences.edit().putBoolean(key, value), async);
	}

	public void storeValue(String key, int value, boolean async) {
		write(preferences.edit().putInt(key, value), async);
	}

	public void storeValue(String key, float value, boolean async) {
		write(preferences.edit().putFloat(key, value), async);
	}

	public void storeValue(String key, String value, boolean async) {
		write(preferences.edit().putString(key, value), async);
	}

	public void storeValue(String key, Set<String> value, boolean async) {
		write(preferences.edit().putStringSet(key, new HashSet<String>(value)), async);
	}

	public void removeKey(String key, boolean async) {
		write(preferences.edit().remove(key), async);
	}

	public boolean retrieveBooleanValue(String key, boolean defaultValue) {
		return preferences.getBoolean(key, defaultValue);
	}

	public int retrieveIntegerValue(String key, int defaultValue) {
		return preferences.getInt(key, defaultValue);
	}

	public float retrieveFloatValue(String key, float defaultValue) {
		return preferences.getFloat(key, defaultValue);
	}

	public String retrieveStringValue(String key, String defaultValue) {
		return preferences.getString(key, defaultValue);
	}

	/** A copy, so callers may change it and store it again. */
	public Set<String> retrieveStringSetValue(String key, Set<String> defaultValue) {
		Set<String> value = preferences.getStringSet(key, null);
		return value == null ? defaultValue : new HashSet<String>(value);
	}

	private static void write(SharedPreferences.Editor editor, boolean async) {
		if (async) {
			editor.apply();
		} else {
			editor.commit();
		}
	}
}
