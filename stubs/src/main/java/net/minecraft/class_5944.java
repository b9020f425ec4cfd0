// Stand-in for Minecraft (intermediary names): ShaderProgram (class_5944), a named shader.
package net.minecraft;

public class class_5944 {
    public class_5944(String name) {
    }
}
