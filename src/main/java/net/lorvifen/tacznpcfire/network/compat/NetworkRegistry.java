package net.lorvifen.tacznpcfire.network.compat;

import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.class_2960;

/**
 * Creates SimpleChannel instances.
 */
public final class NetworkRegistry {
  private NetworkRegistry() {
  }

  /**
   * The channel writes the version into every message; the server checks the version in a
   * client's messages with clientAcceptedVersions, the client the server's with
   * serverAcceptedVersions.
   */
  public static SimpleChannel newSimpleChannel(class_2960 id,
                                               Supplier<String> version,
                                               Predicate<String> clientAcceptedVersions,
                                               Predicate<String> serverAcceptedVersions) {
    return new SimpleChannel(id, version.get(), clientAcceptedVersions, serverAcceptedVersions);
  }
}
