package net.lorvifen.tacznpcfire.compat.superbwarfare;

/** Faction choice with its display name and color. */
public record SuperbVehicleFactionOption(String id, String name, int color) {}
