/*
 * Passes an item through when its namespace is exactly customnpcs or its class sits under
 * noppes.npcs.items.
 */
package net.lorvifen.tacznpcfire;

final class CustomNpcInteractionItemPolicy {
    private CustomNpcInteractionItemPolicy() {
    }

    static boolean shouldPassThrough(String itemNamespace, String itemClassName) {
        return "customnpcs".equals(itemNamespace)
                || (itemClassName != null && itemClassName.startsWith("noppes.npcs.items."));
    }
}
