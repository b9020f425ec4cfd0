/*
 * Validates skin texture paths: it recognizes generated runtime cache IDs under customnpcs:skins/
 * and returns a user-facing problem message for a path that cannot be stored, or an empty string
 * when it can.
 */
package net.lorvifen.tacznpcfire;

import java.util.Locale;
import java.util.regex.Pattern;

public final class CustomNpcSkinResource {
    private static final String RUNTIME_CACHE_PREFIX = "customnpcs:skins/";
    private static final Pattern RESOURCE_PATH = Pattern.compile("[a-z0-9_.-]+:[a-z0-9_/.-]+");

    private CustomNpcSkinResource() {
    }

    public static boolean isTransientRuntimeCache(String rawPath) {
        if (rawPath == null) {
            return false;
        }
        // Case and surrounding spaces are ignored, so " CUSTOMNPCS:SKINS/12 " is still a cache ID.
        final String path = rawPath.trim().toLowerCase(Locale.ROOT);
        if (!path.startsWith(RUNTIME_CACHE_PREFIX)) {
            return false;
        }
        final String suffix = path.substring(RUNTIME_CACHE_PREFIX.length());
        if (suffix.isEmpty()) {
            return false;
        }
        // An optional leading minus is skipped, so -42 and 7 qualify while a lone - or 7a do not.
        int index = suffix.charAt(0) == '-' ? 1 : 0;
        // A runtime cache ID is exactly a signed integer; any other name
        // under customnpcs:skins is not treated as a cache ID.
        if (index == suffix.length()) {
            return false;
        }
        while (index < suffix.length()) {
            if (!Character.isDigit(suffix.charAt(index))) {
                return false;
            }
            index++;
        }
        return true;
    }

    public static String persistentTexturePathProblem(String rawPath) {
        // Checks run in order, so the first problem found is the one reported.
        final String path = rawPath == null ? "" : rawPath.trim();
        if (path.isEmpty()) {
            return "Texture path is empty.";
        }
        if (TaczNpcFirePolicySnapshot.isHttpSkinUrl(path)) {
            return "This is a URL. Select the URL source instead of Texture.";
        }
        if (isTransientRuntimeCache(path)) {
            return "Generated customnpcs:skins cache IDs cannot be saved as texture paths.";
        }
        if (path.indexOf('\\') >= 0) {
            return "Use forward slashes in namespace:path texture IDs.";
        }
        // Needs a lowercase namespace, a colon and a lowercase path: mymod:textures/npc.png
        // passes, MyMod:Skin.png fails.
        if (!RESOURCE_PATH.matcher(path).matches()) {
            return "Expected a lowercase namespace:path texture ID.";
        }
        return "";
    }
}
