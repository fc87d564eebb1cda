/*
 * Stand-in for the message broker that BrokerService listens to: a small broker on 127.0.0.1, written from
 * the client's callers. It speaks TLS with the context it is given (the app trusts the certificates of its
 * bundled keystore), or plain TCP when given none. Frames are split by SimpleFramingDecoder, subscribers
 * kept as ListenerChannelFactory's channels, peers checked by the CredentialsProviderFactory provider
 * registered under VALIDATION_TYPE. Queues only: a message goes to one live subscriber of its queue, or
 * waits in the queue until one subscribes. Messages are not acknowledged.
 */
package pt.com.tordevik.broker;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.ssl.SslHandler;
import io.netty.util.concurrent.DefaultThreadFactory;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

import pt.com.tordevik.auth.CredentialsProvider;
import pt.com.tordevik.auth.CredentialsProviderFactory;
import pt.com.tordevik.types.NetAction;
import pt.com.tordevik.types.NetMessage;
import pt.com.tordevik.types.NetMessageCodec;
import pt.com.tordevik.types.SimpleFramingDecoder;
import pt.com.tordevik.types.channels.ListenerChannel;
import pt.com.tordevik.types.channels.ListenerChannelFactory;

public class Broker {
	public static final String VALIDATION_TYPE = "loopback";

	private final SSLContext sslContext;
	private final Map<String, List<ListenerChannel>> subscribers = new HashMap<String, List<ListenerChannel>>();
	private final Map<String, Queue<NetMessage>> pending = new HashMap<String, Queue<NetMessage>>();
	private EventLoopGroup group;
	private Channel serverChannel;

	/** sslContext: a server context holding the broker's key, or null for plain TCP. */
	public Broker(SSLContext sslContext) {
		this.sslContext = sslContext;
		CredentialsProviderFactory.addProvider(VALIDATION_TYPE, new CredentialsProvider() {
			@Override
			public boolean authenticate(SocketAddress peer) {
				return peer instanceof InetSocketAddress && ((InetSocketAddress) peer).getAddress().isLoopbackAddress();
			}
		});
	}

	/** Listens on 127.0.0.1 at port (0: any free one); returns the port. */
	public synchronized int start(int port) throws InterruptedException {
		group = new NioEventLoopGroup(1, new DefaultThreadFactory("broker", true));
		serverChannel = new ServerBootstrap().group(group).channel(NioServerSocketChannel.class).childHandler(new ChannelInitializer<SocketChannel>() {
			@Override
			protected void initChannel(SocketChannel ch) {
				if (sslContext != null) {
					SSLEngine engine = sslContext.createSSLEngine();
					engine.setUseClientMode(false);
					ch.pipeline().addLast(new SslHandler(engine));
				}
				ch.pipeline().addLast(new SimpleFramingDecoder(), new NetMessageCodec(), new Handler());
			}
		}).bind("127.0.0.1", port).sync().channel();
		return ((InetSocketAddress) serverChannel.localAddress()).getPort();
	}

	public synchronized void stop() {
		if (serverChannel != null) {
			serverChannel.close();
			group.shutdownGracefully(0, 1, TimeUnit.SECONDS);
			serverChannel = null;
		}
	}

	/** Sends payload (UTF-8) to the queue named destination. */
	public synchronized void publish(String destination, String payload) {
		NetMessage message = new NetMessage(NetAction.ActionType.NOTIFICATION, destination, payload.getBytes(StandardCharsets.UTF_8));
		if (!deliver(message)) {
			Queue<NetMessage> queue = pending.get(destination);
			if (queue == null) {
				queue = new ArrayDeque<NetMessage>();
				pending.put(destination, queue);
			}
			queue.add(message);
		}
	}

	private boolean deliver(NetMessage message) {
		List<ListenerChannel> list = subscribers.get(message.getDestination());
		if (list != null) {
			for (ListenerChannel listener : list) {
				if (listener.getChannel().isActive()) {
					listener.write(message);
					return true;
				}
			}
		}
		return false;
	}

	private synchronized void subscribe(String destination, ListenerChannel listener) {
		List<ListenerChannel> list = subscribers.get(destination);
		if (list == null) {
			list = new ArrayList<ListenerChannel>();
			subscribers.put(destination, list);
		}
		if (!list.contains(listener)) {
			list.add(listener);
		}
		Queue<NetMessage> queue = pending.remove(destination);
		while (queue != null && !queue.isEmpty()) {
			listener.write(queue.poll());
		}
	}

	private synchronized void unsubscribe(ListenerChannel listener) {
		for (List<ListenerChannel> list : subscribers.values()) {
			list.remove(listener);
		}
	}

	private class Handler extends SimpleChannelInboundHandler<NetMessage> {

		@Override
		public void channelActive(ChannelHandlerContext ctx) {
			CredentialsProvider provider = CredentialsProviderFactory.getProvider(VALIDATION_TYPE);
			if (provider == null || !provider.authenticate(ctx.channel().remoteAddress())) {
				ctx.close();
			}
		}

		@Override
		protected void channelRead0(ChannelHandlerContext ctx, NetMessage msg) {
			if (msg.getActionType() == NetAction.ActionType.SUBSCRIBE) {
				subscribe(msg.getDestination(), ListenerChannelFactory.getListenerChannel(ctx));
			} else if (msg.getActionType() == NetAction.ActionType.PING) {
				ctx.writeAndFlush(new NetMessage(NetAction.ActionType.PONG, "", new byte[0]));
			}
		}

		@Override
		public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
			ctx.close();
		}

		@Override
		public void channelInactive(ChannelHandlerContext ctx) {
			unsubscribe(ListenerChannelFactory.getListenerChannel(ctx));
			ListenerChannelFactory.channelClosed(ctx.channel());
		}
	}
}
