// Stand-in for SuperbWarfare (com.atsuishio.superbwarfare): GunProp, a typed property of a gun
// (its default applies when the gun does not set it). Reload and bolt times are in ticks;
// velocity is in blocks per tick.
package com.atsuishio.superbwarfare.data.gun;

public final class GunProp<T> {
    public static final GunProp<GunType> GUN_TYPE = new GunProp<>("gun_type", GunType.RIFLE);
    public static final GunProp<Integer> RPM = new GunProp<>("rpm", 600);
    public static final GunProp<Integer> MAGAZINE = new GunProp<>("magazine", 30);
    public static final GunProp<Integer> EMPTY_RELOAD_TIME = new GunProp<>("empty_reload_time", 60);
    public static final GunProp<Integer> NORMAL_RELOAD_TIME = new GunProp<>("normal_reload_time", 50);
    public static final GunProp<Integer> BOLT_ACTION_TIME = new GunProp<>("bolt_action_time", 0);
    public static final GunProp<Float> DAMAGE = new GunProp<>("damage", 5.0F);
    public static final GunProp<Float> VELOCITY = new GunProp<>("velocity", 10.0F);
    public static final GunProp<Integer> PROJECTILE_AMOUNT = new GunProp<>("projectile_amount", 1);
    public static final GunProp<Float> HEADSHOT = new GunProp<>("headshot", 1.5F);
    public static final GunProp<Float> BYPASS_ARMOR = new GunProp<>("bypass_armor", 0.0F);

    private final String name;
    private final T defaultValue;

    private GunProp(String name, T defaultValue) {
        this.name = name;
        this.defaultValue = defaultValue;
    }

    public T defaultValue() {
        return defaultValue;
    }

    @Override
    public String toString() {
        return name;
    }
}
