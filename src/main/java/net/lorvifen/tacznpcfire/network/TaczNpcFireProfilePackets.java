/*
 * Moves target JSON profiles between client and server over one shared channel. The client asks
 * for the profile list, loads a profile by name, or saves one, and the server answers each request
 * with a reply packet whose fields are passed to TaczNpcFireNetworkClientBridge. Each packet type
 * has an encode, decode and handle trio, and register wires all of them up and stores the channel
 * that every send uses, so register must run before any send. Record constructors clean and cap
 * their fields, so values are bounded both when a packet is built for sending and when it is
 * rebuilt from a buffer.
 */
package net.lorvifen.tacznpcfire.network;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.lorvifen.tacznpcfire.TaczNpcFireMod;
import net.lorvifen.tacznpcfire.TaczNpcFireTargetJsonStorage;
import net.lorvifen.tacznpcfire.network.compat.NetworkDirection;
import net.lorvifen.tacznpcfire.network.compat.NetworkEvent;
import net.lorvifen.tacznpcfire.network.compat.PacketDistributor;
import net.lorvifen.tacznpcfire.network.compat.SimpleChannel;
import net.minecraft.class_3222;
import net.minecraft.class_9129;

public final class TaczNpcFireProfilePackets {

   /**
    * Caps a profile name on the wire. For example, a 200-character name keeps only its first 128
    * characters after cleanProfileName.
    */
   private static final int MAX_PROFILE_NAME_CHARS = 128;
   /**
    * Shared cap of 1024 * 1024 = 1,048,576 characters for JSON text, display paths and the display
    * root.
    */
   private static final int MAX_JSON_CHARS = 1024 * 1024;
   /**
    * Upper bound for a profile list: writeProfileList sends at most this many names, and
    * readProfileList rejects any larger count.
    */
   private static final int MAX_PROFILE_COUNT = 256;

   /**
    * Assigned only by register and null before that, so the three request methods and every server
    * reply depend on register having run first.
    */
   private static SimpleChannel channel;

   private TaczNpcFireProfilePackets() {
   }

   /**
    * Each packet class is registered with one direction, so requests go client to server and
    * replies go server to client.
    */
   public static void register(TaczNpcFirePacketRegistrar registrar, SimpleChannel networkChannel) {
      channel = networkChannel;
      registrar.register(RequestProfilesPacket.class, RequestProfilesPacket::encode, RequestProfilesPacket::decode, RequestProfilesPacket::handle, NetworkDirection.PLAY_TO_SERVER);
      registrar.register(ProfilesPacket.class, ProfilesPacket::encode, ProfilesPacket::decode, ProfilesPacket::handle, NetworkDirection.PLAY_TO_CLIENT);
      registrar.register(LoadProfilePacket.class, LoadProfilePacket::encode, LoadProfilePacket::decode, LoadProfilePacket::handle, NetworkDirection.PLAY_TO_SERVER);
      registrar.register(ProfileDataPacket.class, ProfileDataPacket::encode, ProfileDataPacket::decode, ProfileDataPacket::handle, NetworkDirection.PLAY_TO_CLIENT);
      registrar.register(SaveProfilePacket.class, SaveProfilePacket::encode, SaveProfilePacket::decode, SaveProfilePacket::handle, NetworkDirection.PLAY_TO_SERVER);
      registrar.register(ProfileSaveResultPacket.class, ProfileSaveResultPacket::encode, ProfileSaveResultPacket::decode, ProfileSaveResultPacket::handle, NetworkDirection.PLAY_TO_CLIENT);
   }

   /**
    * Client-side entry point; the server answers with a ProfilesPacket built from listProfiles and
    * displayRoot.
    */
   public static void requestProfiles() {
      channel.sendToServer(new RequestProfilesPacket());
   }

   /**
    * The LoadProfilePacket constructor cleans and caps the name before it is sent; the server
    * answers with a ProfileDataPacket.
    */
   public static void requestProfile(String profileName) {
      channel.sendToServer(new LoadProfilePacket(profileName));
   }

   /**
    * JSON longer than 1,048,576 characters is cut by the constructor rather than rejected; the
    * server answers with a ProfileSaveResultPacket.
    */
   public static void saveProfile(String profileName, String json) {
      channel.sendToServer(new SaveProfilePacket(profileName, json));
   }

   /**
    * Writes the count first, then each name. A null list is sent as zero names, and a list of 300
    * names sends only the first 256, so the count always matches the names that follow it.
    */
   private static void writeProfileList(class_9129 buffer, List<String> profiles) {
      List<String> clean = profiles == null ? List.of() : profiles;
      int count = Math.min(clean.size(), MAX_PROFILE_COUNT);
      buffer.method_53002(count);
      for (int i = 0; i < count; i++) {
         buffer.method_10788(wireProfileName(clean.get(i)), MAX_PROFILE_NAME_CHARS);
      }
   }

   /**
    * Mirrors writeProfileList field for field. A count outside 0 to 256 throws before the list is
    * allocated, so a bad count never sizes it.
    */
   private static List<String> readProfileList(class_9129 buffer) {
      int count = buffer.readInt();
      if (count < 0 || count > MAX_PROFILE_COUNT) {
         throw new IllegalArgumentException("Invalid target JSON profile count: " + count);
      }
      List<String> profiles = new ArrayList<>(count);
      for (int i = 0; i < count; i++) {
         profiles.add(buffer.method_10800(MAX_PROFILE_NAME_CHARS));
      }
      return profiles;
   }

   /**
    * Cleans the name first, then cuts it to 128 characters, so the result always fits the cap
    * passed to method_10788.
    */
   private static String wireProfileName(String profileName) {
      String clean = net.lorvifen.tacznpcfire.TaczNpcFireTargetJsonStorage.cleanProfileName(profileName);
      return clean.length() <= MAX_PROFILE_NAME_CHARS ? clean : clean.substring(0, MAX_PROFILE_NAME_CHARS);
   }

   /**
    * Turns null into an empty string and cuts anything longer. For example, "abcde" with maxChars
    * 3 becomes "abc".
    */
   private static String bounded(String value, int maxChars) {
      String clean = value == null ? "" : value;
      return clean.length() <= maxChars ? clean : clean.substring(0, maxChars);
   }

   /**
    * Has no fields, since the packet itself is the request; encode writes nothing and decode reads
    * nothing.
    */
   private final static class RequestProfilesPacket {
      private static void encode(RequestProfilesPacket packet, class_9129 buffer) {
      }

      private static RequestProfilesPacket decode(class_9129 buffer) {
         return new RequestProfilesPacket();
      }

      private static void handle(RequestProfilesPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
         NetworkEvent.Context context = contextSupplier.get();
         context.enqueueWork(() -> {
            // The sender is read inside the queued work. With a null sender there is no player to
            // answer, so nothing is sent.
            class_3222 sender = context.getSender();
            if (sender != null) {
               channel.send(PacketDistributor.PLAYER.with(() -> sender),
                     new ProfilesPacket(TaczNpcFireTargetJsonStorage.listProfiles(), TaczNpcFireTargetJsonStorage.displayRoot()));
            }
         });
         // Set as soon as the work is queued, whether or not the queued work ends up sending a
         // reply.
         context.setPacketHandled(true);
      }
   }

   private record ProfilesPacket(List<String> profiles, String displayRoot) {
      private ProfilesPacket {
         // List.copyOf makes the packet independent of later changes to the caller's list, and it
         // throws on null elements.
         profiles = profiles == null ? List.of() : List.copyOf(profiles);
         displayRoot = bounded(displayRoot, MAX_JSON_CHARS);
      }

      private static void encode(ProfilesPacket packet, class_9129 buffer) {
         // Order must match decode: the list comes first, then the root text.
         writeProfileList(buffer, packet.profiles);
         buffer.method_10788(packet.displayRoot, MAX_JSON_CHARS);
      }

      private static ProfilesPacket decode(class_9129 buffer) {
         return new ProfilesPacket(readProfileList(buffer), buffer.method_10800(MAX_JSON_CHARS));
      }

      private static void handle(ProfilesPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
         NetworkEvent.Context context = contextSupplier.get();
         // The queued work hands both fields to the client bridge unchanged.
         context.enqueueWork(() -> TaczNpcFireNetworkClientBridge.targetJsonProfiles(packet.profiles, packet.displayRoot));
         context.setPacketHandled(true);
      }
   }

   private record LoadProfilePacket(String profileName) {
      private LoadProfilePacket {
         // Runs on both sides, so the client sending the name and the server decoding it work with
         // the same cleaned name.
         profileName = wireProfileName(profileName);
      }

      private static void encode(LoadProfilePacket packet, class_9129 buffer) {
         buffer.method_10788(packet.profileName, MAX_PROFILE_NAME_CHARS);
      }

      private static LoadProfilePacket decode(class_9129 buffer) {
         return new LoadProfilePacket(buffer.method_10800(MAX_PROFILE_NAME_CHARS));
      }

      private static void handle(LoadProfilePacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
         NetworkEvent.Context context = contextSupplier.get();
         context.enqueueWork(() -> {
            class_3222 sender = context.getSender();
            if (sender == null) {
               return;
            }
            // The path is resolved before loading, so the failure reply can still report where the
            // profile was expected.
            String displayPath = TaczNpcFireTargetJsonStorage.displayProfilePath(packet.profileName);
            try {
               String json = TaczNpcFireTargetJsonStorage.loadProfile(packet.profileName);
               channel.send(PacketDistributor.PLAYER.with(() -> sender),
                     new ProfileDataPacket(packet.profileName, true, displayPath, json));
            } catch (Exception exception) {
               TaczNpcFireMod.warn("target JSON profile load failed: " + packet.profileName + " " + exception.getMessage());
               channel.send(PacketDistributor.PLAYER.with(() -> sender),
                     new ProfileDataPacket(packet.profileName, false, displayPath, ""));
            }
         });
         context.setPacketHandled(true);
      }
   }

   private record ProfileDataPacket(String profileName, boolean success, String displayPath, String json) {
      private ProfileDataPacket {
         // The name, path and JSON are all capped here, so an oversized load result is cut to
         // 1,048,576 characters rather than breaking encode.
         profileName = wireProfileName(profileName);
         displayPath = bounded(displayPath, MAX_JSON_CHARS);
         json = bounded(json, MAX_JSON_CHARS);
      }

      /**
       * Field order is name, success flag, path, then JSON; decode must read them in exactly this
       * order.
       */
      private static void encode(ProfileDataPacket packet, class_9129 buffer) {
         buffer.method_10788(packet.profileName, MAX_PROFILE_NAME_CHARS);
         buffer.method_52964(packet.success);
         buffer.method_10788(packet.displayPath, MAX_JSON_CHARS);
         buffer.method_10788(packet.json, MAX_JSON_CHARS);
      }

      private static ProfileDataPacket decode(class_9129 buffer) {
         return new ProfileDataPacket(
               buffer.method_10800(MAX_PROFILE_NAME_CHARS),
               buffer.readBoolean(),
               buffer.method_10800(MAX_JSON_CHARS),
               buffer.method_10800(MAX_JSON_CHARS));
      }

      private static void handle(ProfileDataPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
         NetworkEvent.Context context = contextSupplier.get();
         // Passes the success flag through, so the bridge can tell a failed load from a profile
         // whose JSON is empty.
         context.enqueueWork(() -> TaczNpcFireNetworkClientBridge.targetJsonProfileData(
               packet.profileName, packet.success, packet.displayPath, packet.json));
         context.setPacketHandled(true);
      }
   }

   private record SaveProfilePacket(String profileName, String json) {
      private SaveProfilePacket {
         // Cleaned here as well as on the client, so the name handed to saveProfile is bounded
         // even if the decoded name was not cleaned.
         profileName = wireProfileName(profileName);
         json = bounded(json, MAX_JSON_CHARS);
      }

      private static void encode(SaveProfilePacket packet, class_9129 buffer) {
         buffer.method_10788(packet.profileName, MAX_PROFILE_NAME_CHARS);
         buffer.method_10788(packet.json, MAX_JSON_CHARS);
      }

      private static SaveProfilePacket decode(class_9129 buffer) {
         return new SaveProfilePacket(buffer.method_10800(MAX_PROFILE_NAME_CHARS), buffer.method_10800(MAX_JSON_CHARS));
      }

      private static void handle(SaveProfilePacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
         NetworkEvent.Context context = contextSupplier.get();
         context.enqueueWork(() -> {
            class_3222 sender = context.getSender();
            // Only senders that pass canUseConfigurator may save. Anyone else, like a null sender,
            // gets no reply at all.
            if (sender == null || !TaczNpcFireMod.canUseConfigurator(sender)) {
               return;
            }
            String displayPath = TaczNpcFireTargetJsonStorage.displayProfilePath(packet.profileName);
            // Stays false unless saveProfile returns without throwing. The reply is sent either
            // way and carries the profile list read after the attempt.
            boolean success = false;
            try {
               TaczNpcFireTargetJsonStorage.saveProfile(packet.profileName, packet.json);
               success = true;
            } catch (Exception exception) {
               TaczNpcFireMod.warn("target JSON profile save failed: " + packet.profileName + " " + exception.getMessage());
            }
            channel.send(PacketDistributor.PLAYER.with(() -> sender),
                  new ProfileSaveResultPacket(packet.profileName, success, displayPath, TaczNpcFireTargetJsonStorage.listProfiles()));
         });
         context.setPacketHandled(true);
      }
   }

   /**
    * Server reply to a save. It combines the outcome with the current profile list, and both
    * travel back in one packet.
    */
   private record ProfileSaveResultPacket(String profileName, boolean success, String displayPath, List<String> profiles) {
      private ProfileSaveResultPacket {
         profileName = wireProfileName(profileName);
         displayPath = bounded(displayPath, MAX_JSON_CHARS);
         // Copied as in ProfilesPacket; a null list becomes empty, and writeProfileList later caps
         // it at 256 names.
         profiles = profiles == null ? List.of() : List.copyOf(profiles);
      }

      /**
       * The list goes last, after the path, matching the readProfileList call at the end of
       * decode.
       */
      private static void encode(ProfileSaveResultPacket packet, class_9129 buffer) {
         buffer.method_10788(packet.profileName, MAX_PROFILE_NAME_CHARS);
         buffer.method_52964(packet.success);
         buffer.method_10788(packet.displayPath, MAX_JSON_CHARS);
         writeProfileList(buffer, packet.profiles);
      }

      private static ProfileSaveResultPacket decode(class_9129 buffer) {
         return new ProfileSaveResultPacket(
               buffer.method_10800(MAX_PROFILE_NAME_CHARS),
               buffer.readBoolean(),
               buffer.method_10800(MAX_JSON_CHARS),
               readProfileList(buffer));
      }

      /**
       * The queued work hands the name, outcome, path and list to the client bridge.
       */
      private static void handle(ProfileSaveResultPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
         NetworkEvent.Context context = contextSupplier.get();
         context.enqueueWork(() -> TaczNpcFireNetworkClientBridge.targetJsonSaveResult(
               packet.profileName, packet.success, packet.displayPath, packet.profiles));
         context.setPacketHandled(true);
      }
   }
}
