// Stand-in for Minecraft (intermediary names): CommandBuildContext (class_7157), the registries
// command arguments are built with.
package net.minecraft;

public interface class_7157 {
}
