package net.lorvifen.tacznpcfire.compat.superbwarfare.vehicle;

import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.lorvifen.tacznpcfire.compat.superbwarfare.SuperbVehicleTargetEntityOption;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

public final class SuperbVehicleConditionCatalog {
    private static final int MAX_ENTITY_OPTIONS = 1024;

    private SuperbVehicleConditionCatalog() { }

    /**
     * Returns a sorted, unmodifiable list of targetable entity types. The player is always the
     * first entry inserted, and the list holds at most 1024 entries.
     */
    public static List<SuperbVehicleTargetEntityOption> entityTypeOptions(VehicleEntity vehicle) {
        Map<String, SuperbVehicleTargetEntityOption.Type> options = new LinkedHashMap<>();
        options.put("minecraft:player", SuperbVehicleTargetEntityOption.Type.PLAYER);
        // With no vehicle there is no level, so only the player option survives.
        Level level = vehicle == null ? null : vehicle.m_9236_();
        List<ResourceLocation> typeKeys = new ArrayList<>(ForgeRegistries.ENTITY_TYPES.getKeys());
        typeKeys.sort(Comparator.comparing(ResourceLocation::toString, String.CASE_INSENSITIVE_ORDER));
        for (ResourceLocation typeId : typeKeys) {
            // customnpcs types are always left out.
            if (typeId == null || typeId.toString().startsWith("customnpcs:")) continue;
            EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(typeId);
            SuperbVehicleTargetEntityOption.Type option = supportedType(type, level, typeId.toString());
            if (option != null) {
                options.put(typeId.toString(), option);
            }
            // Once the cap is reached, the remaining registry keys are skipped.
            if (options.size() >= MAX_ENTITY_OPTIONS) break;
        }
        List<SuperbVehicleTargetEntityOption> result = new ArrayList<>();
        for (Map.Entry<String, SuperbVehicleTargetEntityOption.Type> entry : options.entrySet()) {
            result.add(new SuperbVehicleTargetEntityOption(entry.getKey(), entry.getValue()));
        }
        result.sort(Comparator.comparing(SuperbVehicleTargetEntityOption::id, String.CASE_INSENSITIVE_ORDER));
        return List.copyOf(result);
    }

    /**
     * Classifies a type by creating a throwaway instance in the level, so types that fail to
     * construct are left out rather than breaking the whole list.
     */
    private static SuperbVehicleTargetEntityOption.Type supportedType(EntityType<?> type, Level level, String id) {
        if ("minecraft:player".equals(id)) {
            return SuperbVehicleTargetEntityOption.Type.PLAYER;
        }
        if (type == null || level == null) return null;
        Entity instance = null;
        try {
            instance = type.m_20615_(level);
            // Vehicles are checked before living entities, so a vehicle is never given a mob
            // category.
            if (instance instanceof VehicleEntity) {
                return SuperbVehicleTargetEntityOption.Type.VEHICLE;
            }
            if (!(instance instanceof LivingEntity)) {
                return null;
            }
            MobCategory category = type.m_20674_();
            if (category == MobCategory.MONSTER) {
                return SuperbVehicleTargetEntityOption.Type.HOSTILE;
            }
            if (category == MobCategory.CREATURE) {
                return SuperbVehicleTargetEntityOption.Type.CREATURE;
            }
            if (category == MobCategory.AMBIENT) {
                return SuperbVehicleTargetEntityOption.Type.AMBIENT;
            }
            if (category == MobCategory.WATER_CREATURE
                    || category == MobCategory.WATER_AMBIENT
                    || category == MobCategory.UNDERGROUND_WATER_CREATURE) {
                return SuperbVehicleTargetEntityOption.Type.WATER;
            }
            return SuperbVehicleTargetEntityOption.Type.MISC;
        } catch (Throwable ignored) {
            return null;
        } finally {
            // The probe instance is always discarded, even on an early return, and errors during
            // discard are ignored.
            if (instance != null) {
                try {
                    instance.m_146870_();
                } catch (Throwable ignored) { }
            }
        }
    }
}
