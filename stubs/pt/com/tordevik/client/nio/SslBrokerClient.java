/*
 * Replacement of the broker client library's client, written from its callers (BrokerService): connects to
 * one server (the broker replacement on this machine), over TLS with the context given, or plain TCP when
 * none is; subscribes to queues and hands each notification to the queue's listener.
 */
package pt.com.tordevik.client.nio;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.ssl.SslHandler;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;
import io.netty.handler.timeout.IdleStateHandler;
import io.netty.util.concurrent.DefaultThreadFactory;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pt.com.tordevik.client.nio.events.BrokerListener;
import pt.com.tordevik.client.nio.server.HostInfo;
import pt.com.tordevik.types.NetAction;
import pt.com.tordevik.types.NetMessage;
import pt.com.tordevik.types.NetMessageCodec;
import pt.com.tordevik.types.NetProtocolType;
import pt.com.tordevik.types.SimpleFramingDecoder;

public class SslBrokerClient {
	private static final Logger log = LoggerFactory.getLogger(SslBrokerClient.class);
	private static final EventLoopGroup group = new NioEventLoopGroup(1, new DefaultThreadFactory("broker-client", true));

	private final Map<String, BrokerListener> listeners = new ConcurrentHashMap<String, BrokerListener>();
	private HostInfo server;
	private SSLContext context;
	private volatile Channel channel;

	/** NetMessageCodec is the one encoding here. */
	public SslBrokerClient(NetProtocolType protocolType) {
	}

	/** One server is all callers add; the last one added is used. */
	public void addServer(HostInfo hostInfo) {
		this.server = hostInfo;
	}

	public void setContext(SSLContext context) {
		this.context = context;
	}

	/** Completes with the server once connected (and, with TLS, once the handshake is done). */
	public Future<HostInfo> connectAsync() {
		final CompletableFuture<HostInfo> result = new CompletableFuture<HostInfo>();
		final HostInfo hostInfo = server;
		Bootstrap bootstrap = new Bootstrap().group(group).channel(NioSocketChannel.class).handler(new ChannelInitializer<SocketChannel>() {
			@Override
			protected void initChannel(SocketChannel ch) {
				if (context != null) {
					SSLEngine engine = context.createSSLEngine(hostInfo.getHostname(), hostInfo.getPort());
					engine.setUseClientMode(true);
					ch.pipeline().addLast(new SslHandler(engine));
				}
				ch.pipeline().addLast(new IdleStateHandler(hostInfo.getReaderIdleTime(), hostInfo.getWriterIdleTime(), 0, TimeUnit.MILLISECONDS),
						new SimpleFramingDecoder(), new NetMessageCodec(), new Handler(hostInfo));
			}
		});
		bootstrap.connect(hostInfo.getHostname(), hostInfo.getPort()).addListener((ChannelFutureListener) f -> {
			if (!f.isSuccess()) {
				result.completeExceptionally(f.cause());
				return;
			}
			channel = f.channel();
			SslHandler ssl = channel.pipeline().get(SslHandler.class);
			if (ssl == null) {
				result.complete(hostInfo);
			} else {
				ssl.handshakeFuture().addListener(h -> {
					if (h.isSuccess()) {
						result.complete(hostInfo);
					} else {
						result.completeExceptionally(h.cause());
					}
				});
			}
		});
		return result;
	}

	public void subscribe(String destination, NetAction.DestinationType type, BrokerListener listener) {
		Channel ch = channel;
		if (ch == null || !ch.isActive()) {
			throw new IllegalStateException("Not connected");
		}
		listeners.put(destination, listener);
		ch.writeAndFlush(new NetMessage(NetAction.ActionType.SUBSCRIBE, destination, new byte[0]));
	}

	public void close() {
		Channel ch = channel;
		if (ch != null) {
			ch.close();
		}
	}

	private class Handler extends SimpleChannelInboundHandler<NetMessage> {
		private final HostInfo hostInfo;

		Handler(HostInfo hostInfo) {
			this.hostInfo = hostInfo;
		}

		@Override
		protected void channelRead0(ChannelHandlerContext ctx, NetMessage msg) {
			if (msg.getActionType() == NetAction.ActionType.NOTIFICATION) {
				BrokerListener listener = listeners.get(msg.getDestination());
				if (listener != null) {
					try {
						listener.deliverMessage(msg, hostInfo);
					} catch (Throwable t) {
						log.error("Listener failed", t);
					}
				}
			} else if (msg.getActionType() == NetAction.ActionType.FAULT) {
				log.error("Broker fault: " + new String(msg.getPayload()));
			}
		}

		@Override
		public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
			log.warn("Broker connection failed", cause);
			ctx.close();
		}

		@Override
		public void userEventTriggered(ChannelHandlerContext ctx, Object evt) {
			if (evt instanceof IdleStateEvent) {
				if (((IdleStateEvent) evt).state() == IdleState.WRITER_IDLE) {
					ctx.writeAndFlush(new NetMessage(NetAction.ActionType.PING, "", new byte[0]));
				} else {
					log.warn("Broker silent, closing " + ctx.channel());
					ctx.close();
				}
			}
		}
	}
}
