package net.lorvifen.tacznpcfire.network.compat;

import java.util.concurrent.Executor;

import net.minecraft.class_3222;

/**
 * Holder of the per-message context that SimpleChannel hands to each handler.
 */
public final class NetworkEvent {
  private NetworkEvent() {
  }

  /**
   * Server-side contexts carry the server as executor and the sending player; client-side ones
   * carry the client as executor and no player.
   */
  public static final class Context {
    private final Executor executor;
    private final class_3222 sender;

    public Context(Executor executor, class_3222 sender) {
      this.executor = executor;
      this.sender = sender;
    }

    /**
     * Runs the work on the side's main thread through its executor.
     */
    public void enqueueWork(Runnable work) {
      executor.execute(work);
    }

    public class_3222 getSender() {
      return sender;
    }

    public void setPacketHandled(boolean packetHandled) {
    }
  }
}
