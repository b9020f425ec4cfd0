// Stand-in for SuperbWarfare (com.atsuishio.superbwarfare): GunData, the live state of one gun stack
// (loaded ammo, virtual reserve, fire mode, last shot, reload and bolt) over the stack's custom
// data; changes reach the stack on save(). A shot spends one round at the gun's rate, sends its
// projectiles off and posts ShootEvent.Post; a reload takes the backup ammo (the virtual reserve)
// and posts ReloadEvent.Post when it starts.
package com.atsuishio.superbwarfare.data.gun;

import com.atsuishio.superbwarfare.Mod;
import com.atsuishio.superbwarfare.api.event.ReloadEvent;
import com.atsuishio.superbwarfare.api.event.ShootEvent;
import com.atsuishio.superbwarfare.data.gun.value.IntValue;
import com.atsuishio.superbwarfare.entity.projectile.ProjectileEntity;
import com.atsuishio.superbwarfare.item.gun.GunItem;

import java.util.List;
import java.util.Random;
import java.util.UUID;

import net.minecraft.class_1297;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_9279;
import net.minecraft.class_9334;

public final class GunData {
    private static final String FIRE_MODE = "fire_mode";
    private static final String LAST_SHOT = "last_shot_ms";
    private static final String RELOAD_UNTIL = "reload_until_ms";
    private static final String BOLT_NEEDED = "bolt_needed";
    private static final String BOLT_UNTIL = "bolt_until_ms";

    public final GunItem item;
    public final IntValue ammo;
    public final IntValue virtualAmmo;
    private final class_1799 stack;
    private final class_2487 tag;

    private GunData(class_1799 stack) {
        this.stack = stack;
        this.item = (GunItem) stack.method_7909();
        this.tag = stack.method_57825(class_9334.field_49628, class_9279.field_49302).method_57461();
        this.ammo = new IntValue(tag, "ammo");
        this.virtualAmmo = new IntValue(tag, "virtual_ammo");
    }

    public static GunData from(class_1799 stack) {
        if (stack == null || !(stack.method_7909() instanceof GunItem)) {
            throw new IllegalArgumentException("not a gun: " + stack);
        }
        return new GunData(stack);
    }

    public class_1799 stack() {
        return stack;
    }

    /** Fills in what a fresh stack lacks (the first fire mode). */
    public void initialize() {
        if (!tag.method_10545(FIRE_MODE) && !item.fireModes().isEmpty()) {
            tag.method_10582(FIRE_MODE, item.fireModes().get(0).name());
        }
    }

    public void save() {
        class_9279.method_57452(class_9334.field_49628, stack, stored -> {
            for (String key : stored.method_10541().toArray(String[]::new)) {
                stored.method_10551(key);
            }
            stored.method_10543(tag);
        });
    }

    public <T> T get(GunProp<T> prop) {
        return item.property(prop);
    }

    public boolean meleeOnly() {
        return item.isMeleeOnly();
    }

    public FireModeInfo selectedFireModeInfo() {
        List<FireMode> modes = item.fireModes();
        if (modes.isEmpty()) {
            return null;
        }
        String stored = tag.method_10558(FIRE_MODE);
        for (FireMode mode : modes) {
            if (mode.name().equals(stored)) {
                return new FireModeInfo(mode);
            }
        }
        return new FireModeInfo(modes.get(0));
    }

    public boolean reloading() {
        return tag.method_10537(RELOAD_UNTIL) > 0L;
    }

    /** Ammo a reload could take: the virtual reserve (holders carry no ammo items here). */
    public int countBackupAmmo(class_1297 ammoSupplier) {
        return Math.max(0, virtualAmmo.get());
    }

    /** A round loaded, no reload or bolt running, and the fire rate allows it. */
    public boolean canShoot(class_1297 shooter) {
        long sinceLast = System.currentTimeMillis() - tag.method_10537(LAST_SHOT);
        return ammo.get() > 0 && !reloading() && !tag.method_10577(BOLT_NEEDED)
                && sinceLast >= 60_000L / Math.max(1, get(GunProp.RPM));
    }

    public void shoot(class_1297 shooter, double spread, boolean zoom, UUID targetUuid) {
        shoot(shooter, spread, zoom, targetUuid, shooter.method_5720());
    }

    /** spread: degrees of random deviation per projectile (halved when zoomed). */
    public void shoot(class_1297 shooter, double spread, boolean zoom, UUID targetUuid, class_243 direction) {
        if (!canShoot(shooter)) {
            return;
        }
        ammo.set(ammo.get() - 1);
        tag.method_10544(LAST_SHOT, System.currentTimeMillis());
        if (get(GunProp.BOLT_ACTION_TIME) > 0) {
            tag.method_10556(BOLT_NEEDED, true);
        }
        class_1937 level = shooter.method_37908();
        if (!level.field_9236) {
            Random random = new Random(shooter.method_59922().method_43048(Integer.MAX_VALUE));
            double deviation = Math.toRadians(zoom ? spread / 2.0D : spread);
            class_243 aim = direction.method_1029();
            for (int i = 0; i < Math.max(1, get(GunProp.PROJECTILE_AMOUNT)); i++) {
                class_243 heading = aim.method_1031(random.nextGaussian() * deviation, random.nextGaussian() * deviation,
                        random.nextGaussian() * deviation).method_1029();
                ProjectileEntity projectile = new ProjectileEntity(level, shooter, heading.method_1021(get(GunProp.VELOCITY)))
                        .damage(get(GunProp.DAMAGE)).headShot(get(GunProp.HEADSHOT)).bypassArmorRate(get(GunProp.BYPASS_ARMOR));
                level.method_8649(projectile);
            }
        }
        Mod.postEvent(new ShootEvent.Post(shooter, level, this));
    }

    /** Starts a reload when the magazine is not full and backup ammo is there. */
    public void reload(class_1297 entity) {
        int magazine = get(GunProp.MAGAZINE);
        if (reloading() || ammo.get() >= magazine || countBackupAmmo(entity) <= 0) {
            return;
        }
        int ticks = ammo.get() <= 0 ? get(GunProp.EMPTY_RELOAD_TIME) : get(GunProp.NORMAL_RELOAD_TIME);
        tag.method_10544(RELOAD_UNTIL, System.currentTimeMillis() + ticks * 50L);
        Mod.postEvent(new ReloadEvent.Post(entity, this));
    }

    /**
     * Advances a running reload or bolt; the gun in the entity's hand (selected) reloads by itself
     * once it is empty.
     */
    public void tick(class_1297 entity, boolean selected) {
        long now = System.currentTimeMillis();
        long reloadUntil = tag.method_10537(RELOAD_UNTIL);
        if (reloadUntil > 0L && now >= reloadUntil) {
            int taken = Math.min(get(GunProp.MAGAZINE) - ammo.get(), countBackupAmmo(entity));
            virtualAmmo.set(Math.max(0, virtualAmmo.get() - Math.max(0, taken)));
            ammo.set(ammo.get() + Math.max(0, taken));
            tag.method_10551(RELOAD_UNTIL);
        }
        long boltUntil = tag.method_10537(BOLT_UNTIL);
        if (boltUntil > 0L && now >= boltUntil) {
            tag.method_10551(BOLT_UNTIL);
            tag.method_10551(BOLT_NEEDED);
        }
        if (selected && ammo.get() <= 0) {
            reload(entity);
        }
    }

    public boolean shouldStartBolt() {
        return tag.method_10577(BOLT_NEEDED) && tag.method_10537(BOLT_UNTIL) <= 0L && ammo.get() > 0;
    }

    public void startBolt() {
        tag.method_10544(BOLT_UNTIL, System.currentTimeMillis() + get(GunProp.BOLT_ACTION_TIME) * 50L);
    }
}
