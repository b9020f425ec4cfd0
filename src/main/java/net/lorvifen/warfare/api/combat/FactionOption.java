package net.lorvifen.warfare.api.combat;

/** Faction choice with its display name and color. */
public record FactionOption(String id, String name, int color) {}
