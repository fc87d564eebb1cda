/*
 * Keeps one ListenerChannel per Netty channel in a shared concurrent map, creating it on first
 * request and dropping it when the channel closes.
 */
package pt.com.tordevik.types.channels;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;

import java.util.concurrent.ConcurrentHashMap;

public class ListenerChannelFactory
{
	private static final ConcurrentHashMap<Channel, ListenerChannel> channels = new ConcurrentHashMap<Channel, ListenerChannel>();

	public static ListenerChannel getListenerChannel(ChannelHandlerContext context)
	{
		Channel channel = context.channel();
		ListenerChannel listenerChannel = new ListenerChannel(context);
		// putIfAbsent picks one winner when calls race; a losing call discards its new instance
		// and returns the stored one.
		ListenerChannel previous = channels.putIfAbsent(channel, listenerChannel);
		if (previous != null)
		{
			listenerChannel = previous;
		}

		return listenerChannel;
	}

	public static void channelClosed(Channel channel)
	{
		channels.remove(channel);
	}
}
