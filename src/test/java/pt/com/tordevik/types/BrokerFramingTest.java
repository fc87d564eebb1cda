/*
 * SimpleFramingDecoder is tested on Netty's EmbeddedChannel, with no sockets: it strips a 4-byte
 * big-endian length header and passes each payload on only when it is whole. Sizes of zero,
 * negative, or above its limit get NetFault.InvalidMessageSizeErrorMessage written back, and the
 * channel closes. ListenerChannelFactory keeps one object per channel context until channelClosed.
 * CredentialsProviderFactory registers providers by name. Last, a live Broker on a local port
 * delivers published messages to subscribers over the same framing.
 */
package pt.com.tordevik.types;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.embedded.EmbeddedChannel;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import pt.com.tordevik.auth.CredentialsProvider;
import pt.com.tordevik.auth.CredentialsProviderFactory;
import pt.com.tordevik.broker.Broker;
import pt.com.tordevik.types.channels.ListenerChannelFactory;

public class BrokerFramingTest {

	/**
	 * The header is len whatever the payload's real length, so a test can send sizes that don't
	 * match.
	 */
	private static ByteBuf frame(int len, String payload) {
		ByteBuf buf = Unpooled.buffer();
		buf.writeInt(len);
		buf.writeBytes(payload.getBytes(StandardCharsets.UTF_8));
		return buf;
	}

	/**
	 * Frames that come out of the channel belong to the test, so each one is released after it is
	 * read.
	 */
	private static String text(Object frame) {
		ByteBuf buf = (ByteBuf) frame;
		String text = buf.toString(StandardCharsets.UTF_8);
		buf.release();
		return text;
	}

	@Test
	public void wholeFramesLoseTheirHeader() {
		EmbeddedChannel ch = new EmbeddedChannel(new SimpleFramingDecoder());
		ByteBuf two = frame(3, "abc");
		// Two frames in one buffer check that a single write yields both.
		two.writeBytes(frame(2, "de"));
		ch.writeInbound(two);
		assertEquals("abc", text(ch.readInbound()));
		assertEquals("de", text(ch.readInbound()));
		assertNull(ch.readInbound());
	}

	@Test
	public void splitFrameWaitsForItsLastByte() {
		EmbeddedChannel ch = new EmbeddedChannel(new SimpleFramingDecoder());
		ByteBuf all = frame(5, "hello");
		// The 9 bytes arrive as 2, 5, 1 and 1: the header comes in two pieces (2 bytes, then 2
		// more with "hel"), then "l", then "o".
		ch.writeInbound(all.readRetainedSlice(2));
		ch.writeInbound(all.readRetainedSlice(5));
		ch.writeInbound(all.readRetainedSlice(1));
		// After 8 of the 9 bytes, nothing has been passed on.
		assertNull(ch.readInbound());
		ch.writeInbound(all.readRetainedSlice(1));
		assertEquals("hello", text(ch.readInbound()));
		// Waiting for bytes isn't an error, so the channel stays open.
		assertTrue(ch.isOpen());
	}

	/** Zero, negative and over-limit sizes answer with the fault and close; the limit itself passes. */
	@Test
	public void sizeOutOfBoundsSendsFaultAndCloses() {
		// With a limit of 4, a payload of exactly 4 bytes passes.
		EmbeddedChannel ok = new EmbeddedChannel(new SimpleFramingDecoder(4));
		ok.writeInbound(frame(4, "abcd"));
		assertEquals("abcd", text(ok.readInbound()));

		for (ByteBuf bad : new ByteBuf[] { frame(0, ""), frame(-1, ""), frame(5, "abcde") }) {
			EmbeddedChannel ch = new EmbeddedChannel(new SimpleFramingDecoder(4));
			ch.writeInbound(bad);
			assertNull(ch.readInbound());
			// assertSame checks that the fault object itself is written back, not an equal copy.
			assertSame(NetFault.InvalidMessageSizeErrorMessage, ch.readOutbound());
			assertFalse(ch.isOpen());
		}

		// An over-limit size is refused at once, before the claimed bytes arrive.
		EmbeddedChannel early = new EmbeddedChannel(new SimpleFramingDecoder(4));
		// The header claims MAX_MESSAGE_SIZE and only five payload bytes follow; the fault must
		// come without the rest.
		early.writeInbound(frame(SimpleFramingDecoder.MAX_MESSAGE_SIZE, "abcde"));
		assertSame(NetFault.InvalidMessageSizeErrorMessage, early.readOutbound());
		assertFalse(early.isOpen());
	}

	@Test
	public void oneListenerChannelPerChannelUntilClosed() {
		// An empty handler just gives the pipeline a context to look up by.
		EmbeddedChannel ch = new EmbeddedChannel(new ChannelInboundHandlerAdapter());
		ChannelHandlerContext ctx = ch.pipeline().firstContext();
		assertSame(ListenerChannelFactory.getListenerChannel(ctx), ListenerChannelFactory.getListenerChannel(ctx));
		Object first = ListenerChannelFactory.getListenerChannel(ctx);
		// channelClosed drops the entry, so the next lookup makes a new object.
		ListenerChannelFactory.channelClosed(ch);
		assertNotSame(first, ListenerChannelFactory.getListenerChannel(ctx));
	}

	/**
	 * Passes only if the last line throws NullPointerException; a failed assertion earlier raises
	 * AssertionError and fails the test.
	 */
	@Test(expected = NullPointerException.class)
	public void credentialProvidersByName() {
		CredentialsProvider sts = new CredentialsProvider() {
			@Override
			public boolean authenticate(SocketAddress peer) {
				return false;
			}
		};
		CredentialsProviderFactory.addProvider("SapoSTS", sts);
		// The provider added under this name becomes the default provider.
		assertSame(sts, CredentialsProviderFactory.getDefaultProvider());
		// A name never registered gives null.
		assertNull(CredentialsProviderFactory.getProvider("none"));
		CredentialsProviderFactory.addProvider(null, sts);
	}

	/**
	 * Frame layout: a 4-byte length counting all that follows, 1 type byte (the ordinal), a 2-byte
	 * destination length, then the destination. For "q" the length is 3+1=4.
	 */
	private static void send(DataOutputStream out, NetAction.ActionType type, String destination) throws Exception {
		byte[] d = destination.getBytes(StandardCharsets.UTF_8);
		out.writeInt(3 + d.length);
		out.writeByte(type.ordinal());
		out.writeShort(d.length);
		out.write(d);
		out.flush();
	}

	private static String receive(DataInputStream in, NetAction.ActionType type) throws Exception {
		byte[] frame = new byte[in.readInt()];
		in.readFully(frame);
		assertEquals(type.ordinal(), frame[0]);
		// The destination length is read as unsigned big-endian; the message text is whatever
		// follows the destination.
		int d = ((frame[1] & 0xff) << 8) | (frame[2] & 0xff);
		return new String(frame, 3 + d, frame.length - 3 - d, StandardCharsets.UTF_8);
	}

	/** Over the wire: a subscriber gets the queue's message, a dropped one no longer counts, a bad size gets the fault. */
	@Test
	public void brokerUsesFramingListenersAndCredentials() throws Exception {
		Broker broker = new Broker(null);
		// Port 0 lets the system pick a free port, and start returns the port it bound.
		int port = broker.start(0);
		try {
			try (Socket s = new Socket("127.0.0.1", port)) {
				send(new DataOutputStream(s.getOutputStream()), NetAction.ActionType.SUBSCRIBE, "q");
				broker.publish("q", "one");
				assertEquals("one", receive(new DataInputStream(s.getInputStream()), NetAction.ActionType.NOTIFICATION));
			}
			// Gives the broker time to notice the first socket closing. "two" is then published
			// with no live subscriber, and it still reaches the next one.
			Thread.sleep(300);
			broker.publish("q", "two");
			try (Socket s = new Socket("127.0.0.1", port)) {
				send(new DataOutputStream(s.getOutputStream()), NetAction.ActionType.SUBSCRIBE, "q");
				assertEquals("two", receive(new DataInputStream(s.getInputStream()), NetAction.ActionType.NOTIFICATION));
			}
			try (Socket s = new Socket("127.0.0.1", port)) {
				// A header of size 0 with no payload: the broker answers with a FAULT frame
				// carrying the message text.
				new DataOutputStream(s.getOutputStream()).writeInt(0);
				DataInputStream in = new DataInputStream(s.getInputStream());
				assertEquals("Invalid message size", receive(in, NetAction.ActionType.FAULT));
				// -1 means the broker closed the connection after the fault.
				assertEquals(-1, in.read());
			}
		} finally {
			// Stopped in finally so the port is freed even when an assertion fails.
			broker.stop();
		}
	}
}
