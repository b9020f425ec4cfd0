// Stand-in for Minecraft (intermediary names): ClientPlayerEntity (class_746), the local player.
// Client and server share one JVM: the local player stands for one server player, shares its
// inventory, and takes its position and rotation when made and on every tick.
package net.minecraft;

public class class_746 extends class_1657 {
    public final class_634 field_3944;
    private final class_1657 shown;

    public class_746(class_638 world, class_634 networkHandler, class_1657 shown) {
        super(world, shown.method_5667(), shown.method_5820());
        this.field_3944 = networkHandler;
        this.shown = shown;
        this.follow();
    }

    /** The server player this local player stands for. */
    class_1657 shown() {
        return this.shown;
    }

    private void follow() {
        this.method_5808(this.shown.method_23317(), this.shown.method_23318(), this.shown.method_23321(),
                this.shown.method_36454(), this.shown.method_36455());
    }

    @Override
    public void method_5773() {
        this.follow();
        super.method_5773();
    }

    @Override
    public class_1661 method_31548() {
        return this.shown.method_31548();
    }

    @Override
    public class_1799 method_6118(class_1304 slot) {
        return this.shown.method_6118(slot);
    }

    /** playSound: the local player's own sounds are played on the client at its position. */
    public void method_5783(class_3414 sound, float volume, float pitch) {
        ((class_638) this.method_37908()).method_8486(this.method_23317(), this.method_23318(), this.method_23321(),
                sound, class_3419.field_15248, volume, pitch, false);
    }

    @Override
    public void method_7353(class_2561 message, boolean overlay) {
    }

    @Override
    public boolean method_7337() {
        return this.shown.method_7337();
    }

    @Override
    protected int permissionLevel() {
        for (int level = 4; level > 0; level--) {
            if (this.shown.method_5687(level)) {
                return level;
            }
        }
        return 0;
    }
}
