/*
 * Static registry of credential providers keyed by validation-type name; a null type is mapped to
 * a fixed default name.
 */
package pt.com.tordevik.auth;

import java.util.Map;
import java.util.TreeMap;

public class CredentialsProviderFactory {
	private static Map<String, CredentialsProvider> validators = new TreeMap<String, CredentialsProvider>();

	public static CredentialsProvider getDefaultProvider() {
		return getProvider(null);
	}

	public static CredentialsProvider getProvider(String validationType) {
		String name = validationType == null ? "SapoSTS" : validationType;
		return validators.get(name);
	}

	public static void addProvider(String validationType,
			CredentialsProvider provider) {
		// A later call with the same name replaces the earlier provider; a null name throws,
		// because a TreeMap with natural ordering cannot compare null keys.
		validators.put(validationType, provider);
	}
}
