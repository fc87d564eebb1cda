/* Replacement of the broker client library's message, written from its callers (BrokerService, SimpleFramingDecoder, the broker replacement). */
package pt.com.tordevik.types;

public class NetMessage {
	private final NetAction.ActionType actionType;
	private final String destination;
	private final byte[] payload;

	public NetMessage(NetAction.ActionType actionType, String destination, byte[] payload) {
		this.actionType = actionType;
		this.destination = destination;
		this.payload = payload;
	}

	public NetAction.ActionType getActionType() {
		return actionType;
	}

	public String getDestination() {
		return destination;
	}

	public byte[] getPayload() {
		return payload;
	}
}
