/* Replacement of the broker library's credentials provider, written from its callers (CredentialsProviderFactory, the broker replacement). */
package pt.com.tordevik.auth;

import java.net.SocketAddress;

public interface CredentialsProvider {
	/** The client sends no credentials, so a peer is judged by its address. */
	boolean authenticate(SocketAddress peer);
}
