// Stand-in for SuperbWarfare (com.atsuishio.superbwarfare): ShootEvent; Post is posted on the game's
// event bus after a gun has fired.
package com.atsuishio.superbwarfare.api.event;

import com.atsuishio.superbwarfare.data.gun.GunData;

import net.minecraft.class_1297;
import net.minecraft.class_1937;

public abstract class ShootEvent {
    private final class_1297 shooter;
    private final class_1937 level;
    private final GunData data;

    protected ShootEvent(class_1297 shooter, class_1937 level, GunData data) {
        this.shooter = shooter;
        this.level = level;
        this.data = data;
    }

    public class_1297 getShooter() {
        return shooter;
    }

    public class_1937 getLevel() {
        return level;
    }

    public GunData getData() {
        return data;
    }

    public static final class Post extends ShootEvent {
        public Post(class_1297 shooter, class_1937 level, GunData data) {
            super(shooter, level, data);
        }
    }
}
