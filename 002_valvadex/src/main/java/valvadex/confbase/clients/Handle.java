/*
 * Callback for one named request command, given the reply channel and decoded message.
 */
package valvadex.confbase.clients;

import io.netty.channel.Channel;

import valvadex.lang.value.MapValue;

public interface Handle {
	public void process(Channel channel, MapValue value);
}
