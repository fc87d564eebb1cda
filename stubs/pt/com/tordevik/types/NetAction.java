/* Replacement of the broker client library's action kinds, written from its callers (BrokerService, the broker replacement). */
package pt.com.tordevik.types;

public class NetAction {
	public enum ActionType {
		SUBSCRIBE, NOTIFICATION, FAULT, PING, PONG
	}

	/** Queues only: the one kind callers use. */
	public enum DestinationType {
		QUEUE
	}
}
