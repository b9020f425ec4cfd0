// Stand-in for Better Combat: ServerConfig, the server's combat settings; only how fast the upswing
// of an attack plays against the rest of it.
package net.bettercombat.config;

public class ServerConfig {
    /** Below 1 the upswing plays faster and the rest slower; 1 keeps the clip's own pace. */
    public float upswingMultiplier = 1.0F;

    public float getUpswingMultiplier() {
        return this.upswingMultiplier;
    }
}
