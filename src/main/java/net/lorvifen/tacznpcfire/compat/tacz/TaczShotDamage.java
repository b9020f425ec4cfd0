/*
 * Carries a requested shot damage, per thread, for one shooter while a shot runs. open pushes a
 * scope and close pops back to the one before it.
 */
package net.lorvifen.tacznpcfire.compat.tacz;

import net.minecraft.class_1309;

/** Thread-scoped shot damage for a shooter; -1 means no custom damage was requested. */
public final class TaczShotDamage implements AutoCloseable {
    public static final String BULLET_KEY = "lorvifen_warfare.shotDamage";
    private static final ThreadLocal<TaczShotDamage> ACTIVE = new ThreadLocal<>();

    private final class_1309 shooter;
    private final double damage;
    private final TaczShotDamage previous;

    private TaczShotDamage(class_1309 shooter, double damage) {
        this.shooter = shooter;
        this.damage = damage;
        // Remembers the enclosing scope so nested scopes unwind in the right order.
        this.previous = ACTIVE.get();
        ACTIVE.set(this);
    }

    public static TaczShotDamage open(class_1309 shooter, boolean custom, double damage) {
        // A request without custom damage is stored as -1.0.
        return new TaczShotDamage(shooter, custom ? damage : -1.0);
    }

    public static double capture(class_1309 shooter) {
        TaczShotDamage active = ACTIVE.get();
        // NaN means no scope is open or it belongs to another shooter, while -1.0 means the scope
        // holds no custom damage.
        return active != null && active.shooter == shooter ? active.damage : Double.NaN;
    }

    /**
     * Restores the saved scope rather than clearing it, so closing out of order would leave the
     * wrong scope active.
     */
    @Override public void close() {
        if (this.previous == null) ACTIVE.remove();
        else ACTIVE.set(this.previous);
    }
}
