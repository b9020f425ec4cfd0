/*
 * Builds a sorted, unmodifiable list of entity-type targeting options for a vehicle's level.
 * entityTypeOptions walks the registry keys in case-insensitive order and asks supportedType to
 * classify each id. supportedType creates a throwaway instance of each type and sorts it into
 * vehicle, hostile, creature, ambient, water or misc. The player option is always present, and a
 * null vehicle yields only that option.
 */
package net.lorvifen.tacznpcfire.compat.superbwarfare.vehicle;

import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.lorvifen.warfare.api.combat.TargetEntityOption;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

public final class SuperbVehicleConditionCatalog {
    /**
     * Caps the option map, with the player entry counted.
     */
    private static final int MAX_ENTITY_OPTIONS = 1024;

    private SuperbVehicleConditionCatalog() { }

    public static List<TargetEntityOption> entityTypeOptions(VehicleEntity vehicle) {
        Map<String, TargetEntityOption.Type> options = new LinkedHashMap<>();
        options.put("minecraft:player", TargetEntityOption.Type.PLAYER);
        Level level = vehicle == null ? null : vehicle.m_9236_();
        List<ResourceLocation> typeKeys = new ArrayList<>(ForgeRegistries.ENTITY_TYPES.getKeys());
        typeKeys.sort(Comparator.comparing(ResourceLocation::toString, String.CASE_INSENSITIVE_ORDER));
        for (ResourceLocation typeId : typeKeys) {
            // Ids in the customnpcs namespace are skipped before any instance is made.
            if (typeId == null || typeId.toString().startsWith("customnpcs:")) continue;
            EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(typeId);
            TargetEntityOption.Type option = supportedType(type, level, typeId.toString());
            if (option != null) {
                options.put(typeId.toString(), option);
            }
            // Checked after each insert, so the map never exceeds 1024 entries.
            if (options.size() >= MAX_ENTITY_OPTIONS) break;
        }
        List<TargetEntityOption> result = new ArrayList<>();
        for (Map.Entry<String, TargetEntityOption.Type> entry : options.entrySet()) {
            result.add(new TargetEntityOption(entry.getKey(), entry.getValue()));
        }
        // Sorted again because player was inserted first; the returned list is unmodifiable.
        result.sort(Comparator.comparing(TargetEntityOption::id, String.CASE_INSENSITIVE_ORDER));
        return List.copyOf(result);
    }

    /**
     * Classifies by instantiating the type: a VehicleEntity instance wins over its mob category,
     * non-living instances are dropped, and living ones map by MobCategory with MISC for the rest.
     * A null type or level yields null except for player.
     */
    private static TargetEntityOption.Type supportedType(EntityType<?> type, Level level, String id) {
        if ("minecraft:player".equals(id)) {
            return TargetEntityOption.Type.PLAYER;
        }
        if (type == null || level == null) return null;
        Entity instance = null;
        try {
            instance = type.m_20615_(level);
            if (instance instanceof VehicleEntity) {
                return TargetEntityOption.Type.VEHICLE;
            }
            if (!(instance instanceof LivingEntity)) {
                return null;
            }
            MobCategory category = type.m_20674_();
            if (category == MobCategory.MONSTER) {
                return TargetEntityOption.Type.HOSTILE;
            }
            if (category == MobCategory.CREATURE) {
                return TargetEntityOption.Type.CREATURE;
            }
            if (category == MobCategory.AMBIENT) {
                return TargetEntityOption.Type.AMBIENT;
            }
            if (category == MobCategory.WATER_CREATURE
                    || category == MobCategory.WATER_AMBIENT
                    || category == MobCategory.UNDERGROUND_WATER_CREATURE) {
                return TargetEntityOption.Type.WATER;
            }
            return TargetEntityOption.Type.MISC;
        } catch (Throwable ignored) {
            return null;
        } finally {
            // The finally block calls m_146870_ on every instance it created, even after a return,
            // and ignores any failure there.
            if (instance != null) {
                try {
                    instance.m_146870_();
                } catch (Throwable ignored) { }
            }
        }
    }
}
