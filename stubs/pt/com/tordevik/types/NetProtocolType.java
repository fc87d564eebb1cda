/* Replacement of the broker client library's protocol type, written from its callers (BrokerService). */
package pt.com.tordevik.types;

public enum NetProtocolType {
	PROTOCOL_BUFFER
}
