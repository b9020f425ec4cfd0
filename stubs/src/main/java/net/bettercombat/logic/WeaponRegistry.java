// Stand-in for Better Combat: WeaponRegistry, the weapon attributes of items by item id, read from
// the weapon_attributes.json the stand-in ships.
package net.bettercombat.logic;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_1799;
import net.minecraft.class_7923;

public final class WeaponRegistry {
    private static final Map<String, WeaponAttributes> ATTRIBUTES = new HashMap<>();

    private WeaponRegistry() {
    }

    public static void load() {
        try (Reader reader = new InputStreamReader(WeaponRegistry.class.getResourceAsStream(
                "/standin-mods/bettercombat/weapon_attributes.json"), StandardCharsets.UTF_8)) {
            Map<String, WeaponAttributes> read = new Gson().fromJson(reader,
                    new TypeToken<Map<String, WeaponAttributes>>() { }.getType());
            ATTRIBUTES.clear();
            ATTRIBUTES.putAll(read);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    /** The attributes of the stack's item, or null when it has none. */
    public static WeaponAttributes getAttributes(class_1799 stack) {
        if (stack == null || stack.method_7960()) {
            return null;
        }
        return ATTRIBUTES.get(class_7923.field_41178.method_10221(stack.method_7909()).toString());
    }
}
