/*
 * Implementers receive the results of clone saves and clone library listings, and report whether
 * the clone save-as view is open.
 */
package net.lorvifen.warfare.api.client;

import java.util.List;

import net.lorvifen.tacznpcfire.EntityCloneSummary;

/** Client-side callback surface for entity clone packets. */
public interface DwCloneScreenConsumer {
    boolean isCloneSaveAsOpen();
    void receiveEntityCloneResult(boolean success, String name, String message);
    void receiveEntityCloneLibrary(List<EntityCloneSummary> clones, String message);
}
