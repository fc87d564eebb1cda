/*
 * Splits an incoming byte stream into frames, each preceded by a 4-byte length, and passes
 * complete frames downstream as separate buffers; a frame claiming a non-positive or oversize
 * length makes the handler send a fault message and close the channel.
 */
package pt.com.tordevik.types;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SimpleFramingDecoder extends ByteToMessageDecoder {
	public final static int HEADER_LENGTH = 4;

	public final static int MAX_MESSAGE_SIZE = 256 * 1024;

	private static final Logger log = LoggerFactory.getLogger(SimpleFramingDecoder.class);

	private final int _max_message_size;

	public SimpleFramingDecoder() {
		this(MAX_MESSAGE_SIZE);
	}

	public SimpleFramingDecoder(int max_message_size) {
		this._max_message_size = max_message_size;
	}

	@Override
	protected void decode(ChannelHandlerContext ctx, ByteBuf buffer, List<Object> out) throws Exception {

		if (buffer.readableBytes() < HEADER_LENGTH)
			return;

		int mark = buffer.readerIndex();
		// getInt peeks at the header without moving the reader index, so an incomplete frame stays
		// buffered until more bytes arrive; e.g. a header of 10 needs 14 readable bytes.
		int len = buffer.getInt(mark);

		if (len <= 0 || len > _max_message_size || buffer.readableBytes() >= len + HEADER_LENGTH) {
			Channel channel = ctx.channel();
			if (len <= 0 || len > _max_message_size) {
				log.error(String.format("Illegal message size!! Received message claimed to have %s bytes. Channel: '%s'", len, channel.remoteAddress().toString()));
				// CLOSE runs only after the write completes, so the fault message goes out before
				// the channel closes.
				channel.writeAndFlush(NetFault.InvalidMessageSizeErrorMessage).addListener(ChannelFutureListener.CLOSE);
			}
			else {
				buffer.skipBytes(HEADER_LENGTH);
				ByteBuf frame = buffer.readBytes(len);
				out.add(frame);
			}
		}
	}
}
