// Stand-in for PointBlank 1.x (com.vicmatskiv.pointblank): Config, the server settings the damage rules read.
package com.vicmatskiv.pointblank;

public final class Config {
    public static double headshotDamageModifier = 2.0D;
    public static double hitscanDamageModifier = 1.0D;
}
