// Stand-in for TaCZ (Fabric port, cn.sh1rocu.tacz): LogicalSide, the side an event was posted on.
package cn.sh1rocu.tacz.api;

public enum LogicalSide {
    CLIENT,
    SERVER;

    public boolean isClient() {
        return this == CLIENT;
    }

    /** The side a level belongs to. */
    public static LogicalSide of(net.minecraft.class_1937 level) {
        return level != null && level.field_9236 ? CLIENT : SERVER;
    }
}
