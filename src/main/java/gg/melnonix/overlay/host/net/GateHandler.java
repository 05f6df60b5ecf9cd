/*
 * Reads a length-prefixed header at the start of a gated connection and checks it with HostGate's
 * key. If it checks out, the guest is admitted to the current session; otherwise the connection is
 * closed. A timer closes any connection that has not passed within HEADER_WAIT_SECONDS. On
 * success, the handler tags the channel with the guest's identity, registers a close listener and
 * removes itself. Any bytes left in its buffer then flow on to the game handler.
 */
package gg.melnonix.overlay.host.net;

import gg.melnonix.overlay.host.GuestIdentity;
import gg.melnonix.overlay.host.HostGate;
import gg.melnonix.overlay.host.HostSession;
import gg.melnonix.overlay.host.PlgHeader;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public final class GateHandler extends ByteToMessageDecoder {
  public static final long HEADER_WAIT_SECONDS = 5;

  private ScheduledFuture<?> deadline;
  private boolean passed;

  @Override
  public void handlerAdded(ChannelHandlerContext ctx) {
    // The task runs on the channel's own event loop, the same thread as decode, so reading passed
    // needs no locking.
    deadline =
        ctx.executor()
            .schedule(
                () -> {
                  if (!passed) {
                    ctx.close();
                  }
                },
                HEADER_WAIT_SECONDS,
                TimeUnit.SECONDS);
  }

  @Override
  protected void handlerRemoved0(ChannelHandlerContext ctx) {
    if (deadline != null) {
      // Cancelling once the handler leaves the pipeline, on success or on close, drops the pending
      // timer.
      deadline.cancel(false);
    }
  }

  @Override
  protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
    // This covers bytes from the same batch that arrive after passing but before removal takes
    // effect.
    if (passed) {
      return;
    }

    // The first six bytes tell the header's full length.
    if (in.readableBytes() < 6) {
      return;
    }

    byte[] prefix = new byte[6];
    // getBytes peeks without moving the reader index, so the full read below still includes these
    // six bytes.
    in.getBytes(in.readerIndex(), prefix);
    int total = PlgHeader.length(prefix);

    if (total < 0) {
      reject(ctx, in);
      return;
    }

    // Partial headers wait for more data. For example, if the total is 40 and 30 bytes are
    // readable, decode returns and runs again when more bytes arrive.
    if (in.readableBytes() < total) {
      return;
    }

    byte[] header = new byte[total];
    in.readBytes(header);

    HostSession session = HostGate.session();
    byte[] key = HostGate.gateKey();

    // With no session or no key, nothing can be verified, and the connection is rejected.
    GuestIdentity identity = session == null || key == null ? null : PlgHeader.verify(key, header);
    HostSession.Guest admitted = identity == null ? null : session.admitHeader(identity, ctx.channel());

    if (admitted == null) {
      reject(ctx, in);

      return;
    }

    passed = true;
    ctx.channel().attr(HostGate.IDENTITY).set(identity);
    // When the channel closes, the session is told that this guest has gone.
    ctx.channel().closeFuture().addListener(done -> HostGate.connectionClosed(session, identity));
    ctx.pipeline().remove(this);
  }

  private static void reject(ChannelHandlerContext ctx, ByteBuf in) {
    // Discarding what is buffered keeps the rejected bytes from reaching the game handler.
    in.skipBytes(in.readableBytes());
    ctx.close();
  }

  @Override
  public void exceptionCaught(ChannelHandlerContext ctx, Throwable doubt) {
    ctx.close();
  }
}
