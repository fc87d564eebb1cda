/* Replacement of the broker client library's notification, written from its callers (BrokerService). */
package pt.com.tordevik.types;

public class NetNotification {
	private final NetMessage message;

	public NetNotification(NetMessage message) {
		this.message = message;
	}

	public String getDestination() {
		return message.getDestination();
	}

	/** A subscription is to one queue, by its name. */
	public String getSubscription() {
		return message.getDestination();
	}

	public NetMessage getMessage() {
		return message;
	}
}
