/*
 * Prepares each accepted channel. It marks the channel with HostGate.OURS, appends the game
 * handler, then inserts the gate decoder at the front, so the header is consumed before the game
 * handler sees any bytes.
 */
package gg.melnonix.overlay.host.net;

import gg.melnonix.overlay.host.HostGate;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelInitializer;

public final class GateInitializer extends ChannelInitializer<Channel> {
  private final ChannelHandler game;

  public GateInitializer(ChannelHandler game) {
    this.game = game;
  }

  @Override
  protected void initChannel(Channel channel) {
    channel.attr(HostGate.OURS).set(Boolean.TRUE);
    channel.pipeline().addLast(game);
    channel.pipeline().addFirst("projects_gate", new GateHandler());
  }
}
