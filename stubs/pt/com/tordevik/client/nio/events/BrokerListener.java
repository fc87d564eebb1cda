/* Replacement of the broker client library's listener, written from its callers (BrokerService). */
package pt.com.tordevik.client.nio.events;

import pt.com.tordevik.client.nio.server.HostInfo;
import pt.com.tordevik.types.NetMessage;

public interface BrokerListener {
	void deliverMessage(NetMessage message, HostInfo info) throws Throwable;
}
