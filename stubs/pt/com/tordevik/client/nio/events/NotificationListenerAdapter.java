/* Replacement of the broker client library's notification listener, written from its callers (BrokerService). */
package pt.com.tordevik.client.nio.events;

import pt.com.tordevik.client.nio.server.HostInfo;
import pt.com.tordevik.types.NetMessage;
import pt.com.tordevik.types.NetNotification;

public abstract class NotificationListenerAdapter implements BrokerListener {

	/** The result is not used: messages are not acknowledged. */
	public abstract boolean onMessage(NetNotification notification, HostInfo hostInfo);

	@Override
	public void deliverMessage(NetMessage message, HostInfo info) throws Throwable {
		onMessage(new NetNotification(message), info);
	}
}
