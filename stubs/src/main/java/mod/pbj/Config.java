// Stand-in for PointBlank 2.x (mod.pbj): Config, the server settings the damage rules read.
package mod.pbj;

public final class Config {
    public static double headshotDamageModifier = 2.0D;
    public static double hitscanDamageModifier = 1.0D;
}
