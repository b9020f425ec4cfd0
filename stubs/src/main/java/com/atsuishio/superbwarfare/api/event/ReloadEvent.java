// Stand-in for SuperbWarfare (com.atsuishio.superbwarfare): ReloadEvent; Post is posted on the
// game's event bus once an entity's reload has started.
package com.atsuishio.superbwarfare.api.event;

import com.atsuishio.superbwarfare.data.gun.GunData;

import net.minecraft.class_1297;

public abstract class ReloadEvent {
    private final class_1297 entity;
    private final GunData data;

    protected ReloadEvent(class_1297 entity, GunData data) {
        this.entity = entity;
        this.data = data;
    }

    public class_1297 getEntity() {
        return entity;
    }

    public GunData getData() {
        return data;
    }

    public static final class Post extends ReloadEvent {
        public Post(class_1297 entity, GunData data) {
            super(entity, data);
        }
    }
}
