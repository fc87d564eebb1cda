/* Replacement of the broker library's listener channel, written from its callers (ListenerChannelFactory, the broker replacement). */
package pt.com.tordevik.types.channels;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;

import pt.com.tordevik.types.NetMessage;

public class ListenerChannel {
	private final ChannelHandlerContext context;

	public ListenerChannel(ChannelHandlerContext context) {
		this.context = context;
	}

	public Channel getChannel() {
		return context.channel();
	}

	public void write(NetMessage message) {
		context.channel().writeAndFlush(message);
	}
}
