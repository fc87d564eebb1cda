/*
 * Replacement written for the broker client and broker replacements: encodes a NetMessage as one frame
 * (4-byte length, then action, destination and payload) and decodes the frames that SimpleFramingDecoder
 * splits off. Its own plain encoding, whatever NetProtocolType is named.
 */
package pt.com.tordevik.types;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageCodec;

import java.nio.charset.StandardCharsets;
import java.util.List;

public class NetMessageCodec extends MessageToMessageCodec<ByteBuf, NetMessage> {

	@Override
	protected void encode(ChannelHandlerContext ctx, NetMessage msg, List<Object> out) {
		byte[] destination = msg.getDestination().getBytes(StandardCharsets.UTF_8);
		ByteBuf buf = ctx.alloc().buffer();
		buf.writeInt(0);
		buf.writeByte(msg.getActionType().ordinal());
		buf.writeShort(destination.length);
		buf.writeBytes(destination);
		buf.writeBytes(msg.getPayload());
		buf.setInt(0, buf.readableBytes() - SimpleFramingDecoder.HEADER_LENGTH);
		out.add(buf);
	}

	@Override
	protected void decode(ChannelHandlerContext ctx, ByteBuf frame, List<Object> out) {
		NetAction.ActionType actionType = NetAction.ActionType.values()[frame.readByte()];
		String destination = frame.readCharSequence(frame.readUnsignedShort(), StandardCharsets.UTF_8).toString();
		byte[] payload = new byte[frame.readableBytes()];
		frame.readBytes(payload);
		out.add(new NetMessage(actionType, destination, payload));
	}
}
