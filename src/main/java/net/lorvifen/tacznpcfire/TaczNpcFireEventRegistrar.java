/*
 * Attaches the mod's handlers to two event buses and to the CustomNPCs init hook. The bus passed
 * in receives the setup and creative-tab listeners. WarfarePlatform.EVENT_BUS receives the entity
 * lifecycle, server lifecycle, tick, combat, interaction and booby-trap listeners. Some listeners
 * are given EventPriority values to place them ahead of or behind others on the same event.
 * register is the single place where these connections are made.
 */
package net.lorvifen.tacznpcfire;

import net.lorvifen.tacznpcfire.compat.customnpcs.CustomNpcsCompat;
import net.lorvifen.tacznpcfire.compat.pointblank.PointBlankKnockbackController;
import net.lorvifen.warfare.fabric.event.EventPriority;
import net.lorvifen.warfare.fabric.event.ServerAboutToStartEvent;
import net.lorvifen.warfare.fabric.event.ServerStartedEvent;
import net.lorvifen.warfare.fabric.event.WarfareEventBus;
import net.lorvifen.warfare.fabric.platform.WarfarePlatform;

final class TaczNpcFireEventRegistrar {
  private TaczNpcFireEventRegistrar() {}

  static void register(WarfareEventBus modBus, TaczNpcFireMod mod) {
    modBus.addListener(mod::onCommonSetup);
    modBus.addListener(mod::onCreativeTabContents);

    WarfareEventBus forgeBus = WarfarePlatform.EVENT_BUS;
    forgeBus.addListener(EventPriority.LOWEST, mod::onEntityJoinClampCustomNpcHealth);
    forgeBus.addListener(EventPriority.LOWEST, mod::onEntityLeaveReleaseState);
    forgeBus.addListener(mod::onLevelUnloadReleaseTargetIndex);
    forgeBus.addListener(mod::onStartTracking);
    forgeBus.addListener(mod::onServerStopped);
    // Server AI settings are reloaded as the server is about to start, so they are already in
    // place when the started listener below checks them.
    forgeBus.addListener((ServerAboutToStartEvent event) -> ServerAiSettings.load());
    forgeBus.addListener((ServerStartedEvent event) -> {
      // Booby traps are switched off for the whole server only when the loaded settings disallow
      // the feature; nothing is done when it is allowed.
      if (!ServerAiSettings.allows(ServerAiPolicy.Feature.BOOBY_TRAPS)) {
        BoobyTrapService.disableForServer(event.getServer());
      }
    });
    forgeBus.addListener(mod::onServerTick);
    forgeBus.addListener(mod::onTargetChange);
    forgeBus.addListener(mod::onLivingTick);
    // Death, attack, knockback and interaction handlers run at HIGHEST priority. The same-faction,
    // health-clamp, reactive-combat and cover-signal damage handlers run at LOWEST, after other
    // listeners on those events.
    forgeBus.addListener(EventPriority.HIGHEST, mod::onLivingDeath);
    forgeBus.addListener(EventPriority.HIGHEST, mod::onLivingAttack);
    forgeBus.addListener(EventPriority.LOWEST, true, mod::onLivingAttackAllowSameFactionTagTarget);
    forgeBus.addListener(EventPriority.LOWEST, true, mod::onLivingHurtAllowSameFactionTagTarget);
    forgeBus.addListener(EventPriority.LOWEST, true, mod::onLivingDamageAllowSameFactionTagTarget);
    forgeBus.addListener(EventPriority.LOWEST, true, mod::onLivingDamageClampCustomNpcHealth);
    forgeBus.addListener(EventPriority.LOWEST, true, mod::onLivingDamageReactiveCombat);
    forgeBus.addListener(EventPriority.LOWEST, true, mod::onLivingDamageRecordCoverSignal);
    forgeBus.addListener(EventPriority.HIGHEST, PointBlankKnockbackController::onLivingKnockBack);
    forgeBus.addListener(EventPriority.HIGHEST, mod::onMercenaryTestCoreEntityInteract);
    forgeBus.addListener(EventPriority.HIGHEST, mod::onPoseCoreEntityInteract);
    forgeBus.addListener(EventPriority.HIGHEST, mod::onConfiguratorEntityInteract);
    forgeBus.addListener(EventPriority.HIGHEST, mod::onEntityInteract);
    forgeBus.addListener(EventPriority.HIGHEST, mod::onEntityInteractSpecific);
    forgeBus.addListener(EventPriority.HIGHEST, BoobyTrapService::onRightClickBlock);
    forgeBus.addListener(BoobyTrapService::onLivingTick);
    forgeBus.addListener(EventPriority.HIGHEST, BoobyTrapService::onBlockBreak);
    forgeBus.addListener(BoobyTrapService::onNeighborNotify);
    forgeBus.addListener(BoobyTrapService::onExplosionDetonate);
    forgeBus.addListener(EventPriority.LOWEST, mod::onVanillaGameEvent);

    // CustomNPCs initialization is hooked through the compat layer rather than through either
    // event bus.
    CustomNpcsCompat.registerInitListener(mod::initializeManagedNpcOnCustomNpcInit);
  }
}
