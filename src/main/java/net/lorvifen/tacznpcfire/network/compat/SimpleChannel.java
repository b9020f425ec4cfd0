/*
 * Carries registered message objects over two custom payload types, one per direction.
 * registerMessage fills the per-direction id maps and a class map. registerPayloads must then run
 * once to register both codecs and the serverbound receiver. The clientbound codec is exposed so
 * client code can register it and pass received packets to receiveClient. Sending checks that the
 * message class was registered for that direction, wraps the message in a Packet, and the codec
 * writes the protocol string, the id and the body. Every constructed channel stays in a static
 * list.
 */
package net.lorvifen.tacznpcfire.network.compat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Executor;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.lorvifen.warfare.fabric.event.RegisterPayloadHandlersEvent;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.PlayerLookup;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public final class SimpleChannel {
  /**
   * Each constructor adds its channel here, and nothing removes it; channels() hands out an
   * unmodifiable copy.
   */
  private static final List<SimpleChannel> CHANNELS = new ArrayList<>();
  // Follows the version in the protocol string and marks this wire layout.
  private static final String LAYOUT = "-fabric1";
  /**
   * Shared by all channels; it stays null until installClientSender runs, and sendToServer throws
   * until then.
   */
  private static Consumer<class_8710> clientSender;

  private final String protocol;
  private final Predicate<String> clientAcceptedVersions;
  private final Predicate<String> serverAcceptedVersions;
  /**
   * Payload ids are the channel path with a direction suffix; a channel foo:main gives
   * foo:main_serverbound and foo:main_clientbound.
   */
  private final class_8710.class_9154<Packet> serverType;
  private final class_8710.class_9154<Packet> clientType;
  /**
   * Keyed by packet id; the same id may appear in both direction maps but only once within one.
   */
  private final Map<Integer, Registration<?>> serverbound = new LinkedHashMap<>();
  private final Map<Integer, Registration<?>> clientbound = new LinkedHashMap<>();
  /**
   * Holds one registration per message class across both directions; sending and encoding use it
   * to find the id and direction.
   */
  private final Map<Class<?>, Registration<?>> byClass = new HashMap<>();
  private boolean registered;

  public SimpleChannel(class_2960 id, String version, Predicate<String> clientAcceptedVersions,
                       Predicate<String> serverAcceptedVersions) {
    // This string is written into every packet; on decode the version in it is checked with the
    // predicate for the side that sent it.
    this.protocol = version + LAYOUT;
    this.clientAcceptedVersions = clientAcceptedVersions;
    this.serverAcceptedVersions = serverAcceptedVersions;
    this.serverType = new class_8710.class_9154<>(class_2960.method_60655(
        id.method_12836(), id.method_12832() + "_serverbound"));
    this.clientType = new class_8710.class_9154<>(class_2960.method_60655(
        id.method_12836(), id.method_12832() + "_clientbound"));
    CHANNELS.add(this);
  }

  public static List<SimpleChannel> channels() {
    return List.copyOf(CHANNELS);
  }

  public static void installClientSender(Consumer<class_8710> sender) {
    clientSender = sender;
  }

  public class_8710.class_9154<Packet> clientboundType() {
    return clientType;
  }

  /**
   * Builds a codec over the live clientbound map, so registrations added later are still decoded.
   */
  public class_9139<class_9129, Packet> clientboundStreamCodec() {
    return codec(clientType, clientbound);
  }

  public <T> void registerMessage(int id,
                                  Class<T> type,
                                  BiConsumer<T, class_9129> encoder,
                                  Function<class_9129, T> decoder,
                                  BiConsumer<T, Supplier<NetworkEvent.Context>> handler,
                                  Optional<NetworkDirection> direction) {
    // An empty Optional throws here, and the resolved direction decides which id map the entry
    // joins.
    var resolved = direction.orElseThrow();
    var registration = new Registration<>(id, type, encoder, decoder, handler, resolved);
    var entries = resolved == NetworkDirection.PLAY_TO_SERVER ? serverbound : clientbound;
    // Rejects a second use of the id in the same direction, or a second registration of the same
    // class in either direction.
    if (entries.putIfAbsent(id, registration) != null
        || byClass.putIfAbsent(type, registration) != null) {
      throw new IllegalArgumentException("Duplicate Warfare packet " + id);
    }
  }

  /**
   * Registers both payload codecs and routes incoming serverbound payloads to dispatch, with the
   * server and the sending player in the context.
   */
  public void registerPayloads(RegisterPayloadHandlersEvent event) {
    if (registered) {
      throw new IllegalStateException("Duplicate Warfare channel");
    }
    registered = true;
    PayloadTypeRegistry.playC2S().register(serverType, codec(serverType, serverbound));
    PayloadTypeRegistry.playS2C().register(clientType, codec(clientType, clientbound));
    ServerPlayNetworking.registerGlobalReceiver(serverType,
        (packet, context) -> dispatch(packet,
            new NetworkEvent.Context(context.server(), context.player()),
            NetworkDirection.PLAY_TO_SERVER));
  }

  public void receiveClient(Packet packet, Executor executor) {
    // Clientbound handlers get the caller's executor and a null player.
    dispatch(packet, new NetworkEvent.Context(executor, null), NetworkDirection.PLAY_TO_CLIENT);
  }

  public void sendToServer(Object message) {
    // The registration check runs first, so a wrong message fails before the transport check.
    registration(message, NetworkDirection.PLAY_TO_SERVER);
    if (clientSender == null) {
      throw new IllegalStateException("Fabric client transport unavailable");
    }
    clientSender.accept(new Packet(serverType, message));
  }

  public void send(PacketDistributor.PlayerTarget target, Object message) {
    registration(message, NetworkDirection.PLAY_TO_CLIENT);
    ServerPlayNetworking.send(target.player(), new Packet(clientType, message));
  }

  public void send(PacketDistributor.TrackingEntityTarget target, Object message) {
    registration(message, NetworkDirection.PLAY_TO_CLIENT);
    // A set is used so that a class_3222 target that also appears in its own tracking list gets
    // only one packet.
    var players = new HashSet<class_3222>(PlayerLookup.tracking(target.entity()));
    if (target.entity() instanceof class_3222 player) {
      players.add(player);
    }
    for (var player : players) {
      ServerPlayNetworking.send(player, new Packet(clientType, message));
    }
  }

  private Registration<?> registration(Object message, NetworkDirection direction) {
    // The lookup uses the exact runtime class, so instances of a subclass of a registered type are
    // not found; a null message or a wrong direction both throw.
    var registration = message == null ? null : byClass.get(message.getClass());
    if (registration == null || registration.direction != direction) {
      throw new IllegalArgumentException("Unregistered Warfare packet/direction");
    }
    return registration;
  }

  @SuppressWarnings("unchecked")
  private <T> void dispatch(Packet packet,
                            NetworkEvent.Context context,
                            NetworkDirection direction) {
    // The direction check also stops a packet decoded on one side from reaching a handler
    // registered for the other; the handler's supplier always returns the same context.
    var registration = (Registration<T>) registration(packet.message, direction);
    registration.handler.accept((T) packet.message, () -> context);
  }

  // Wire format: protocol string, packet id, then the message body.
  private class_9139<class_9129, Packet> codec(class_8710.class_9154<Packet> type,
                                               Map<Integer, Registration<?>> entries) {
    // Serverbound packets carry the client's version, clientbound ones the server's.
    var accepted = type == serverType ? clientAcceptedVersions : serverAcceptedVersions;
    return new class_9139<>() {
      @SuppressWarnings("unchecked")
      @Override
      public Packet decode(class_9129 buffer) {
        // The string read first must end with LAYOUT, and what precedes it must pass the sender
        // side's predicate; for example, version 3 arrives as 3-fabric1 and 3 is tested.
        var actual = buffer.method_10800(32);
        if (!actual.endsWith(LAYOUT)
            || !accepted.test(actual.substring(0, actual.length() - LAYOUT.length()))) {
          throw new IllegalArgumentException("Warfare protocol mismatch: " + actual);
        }
        // The packet id is looked up only among this codec's direction map.
        var registration = (Registration<Object>) entries.get(buffer.method_10816());
        if (registration == null) {
          throw new IllegalArgumentException("Unknown Warfare packet ID");
        }
        return new Packet(type, registration.decoder.apply(buffer));
      }

      @SuppressWarnings("unchecked")
      @Override
      public void encode(class_9129 buffer, Packet packet) {
        // A message whose class is registered for the other direction fails here.
        var registration = (Registration<Object>) byClass.get(packet.message.getClass());
        if (registration == null || !entries.containsValue(registration)) {
          throw new IllegalArgumentException("Invalid Warfare packet direction");
        }
        // Written in the order that decode reads it, with the same 32 passed on both sides.
        buffer.method_10788(protocol, 32);
        buffer.method_10804(registration.id);
        registration.encoder.accept(packet.message, buffer);
      }
    };
  }

  private record Registration<T>(int id,
                                 Class<T> type,
                                 BiConsumer<T, class_9129> encoder,
                                 Function<class_9129, T> decoder,
                                 BiConsumer<T, Supplier<NetworkEvent.Context>> handler,
                                 NetworkDirection direction) {
  }

  /**
   * The stored type lets one record class serve both payload types, and the override returns it.
   */
  public record Packet(class_8710.class_9154<Packet> type, Object message)
      implements class_8710 {
    @Override
    public class_8710.class_9154<Packet> method_56479() {
      return type;
    }
  }
}
