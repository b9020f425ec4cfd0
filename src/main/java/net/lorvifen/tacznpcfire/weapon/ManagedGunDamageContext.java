/*
 * Holds a per-thread marker for the shooter, target, adapter id and delivery kind of the gunfire
 * hit being applied. Damage code can then ask whether a given hit belongs to it. Callers open a
 * Scope around the damage call and close it afterwards. Scopes can nest, and each one restores the
 * entry that was current when it opened.
 */
package net.lorvifen.tacznpcfire.weapon;

/**
 * Thread-local record of the managed-gunfire delivery whose damage is currently being applied.
 */
public final class ManagedGunDamageContext {
    public enum Delivery { HITSCAN, PROJECTILE }

    private static final ThreadLocal<Entry> CURRENT = new ThreadLocal<>();

    private ManagedGunDamageContext() {}

    /**
     * A null adapter id is stored as "" and a null delivery as HITSCAN, so the readers below never
     * see a null field.
     */
    public static Scope open(String adapterId, Object shooter, Object target, Delivery delivery) {
        Entry previous = CURRENT.get();
        Entry installed = new Entry(adapterId == null ? "" : adapterId, shooter, target,
                delivery == null ? Delivery.HITSCAN : delivery);
        CURRENT.set(installed);
        return new Scope(previous, installed);
    }

    public static boolean isActiveFor(Object shooter, Object target) {
        Entry entry = CURRENT.get();
        // Shooter and target are matched by reference identity, not equals, so only the exact
        // objects passed to open match.
        return entry != null && entry.shooter == shooter && entry.target == target;
    }

    public static boolean isActiveForTarget(Object target) {
        Entry entry = CURRENT.get();
        return entry != null && entry.target == target;
    }

    public static String currentAdapterId() {
        Entry entry = CURRENT.get();
        return entry == null ? "" : entry.adapterId;
    }

    public static Delivery currentDelivery() {
        Entry entry = CURRENT.get();
        // Returns null when no scope is open, while currentAdapterId returns "" in that case.
        return entry == null ? null : entry.delivery;
    }

    private record Entry(String adapterId, Object shooter, Object target, Delivery delivery) {}

    public static final class Scope implements AutoCloseable {
        private final Entry previous;
        private final Entry installed;
        private boolean closed;

        private Scope(Entry previous, Entry installed) {
            this.previous = previous;
            this.installed = installed;
        }

        @Override
        public void close() {
            if (closed) {
                return;
            }
            closed = true;
            // If a later scope is still installed, closing this one changes nothing. Close is also
            // idempotent, so a second call cannot restore a stale entry.
            if (CURRENT.get() != installed) {
                return;
            }
            if (previous == null) {
                // The value is removed rather than set to null, which clears the thread's slot
                // when the outermost scope closes.
                CURRENT.remove();
            } else {
                CURRENT.set(previous);
            }
        }
    }
}
