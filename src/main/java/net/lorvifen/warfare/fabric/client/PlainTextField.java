/*
 * Empty marker interface that declares no methods of its own.
 */
package net.lorvifen.warfare.fabric.client;

public interface PlainTextField {
}
