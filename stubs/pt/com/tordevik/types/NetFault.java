/* Replacement of the broker client library's faults, written from its caller (SimpleFramingDecoder). */
package pt.com.tordevik.types;

import java.nio.charset.StandardCharsets;

public class NetFault {
	public static final NetMessage InvalidMessageSizeErrorMessage = new NetMessage(NetAction.ActionType.FAULT, "", "Invalid message size".getBytes(StandardCharsets.UTF_8));
}
