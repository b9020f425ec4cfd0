/*
 * Lets an object queue a template-restore init and later consume that request.
 */
package net.lorvifen.tacznpcfire;

public interface CustomNpcTemplateRestoreMarker {
    void tacznpcfire$queueTemplateRestoreInit();

    boolean tacznpcfire$consumeTemplateRestoreInit();
}
