package net.lorvifen.warfare.fabric.event;

/**
 * Tasks run on the caller's thread in the order they are enqueued.
 */
public final class CommonSetupEvent extends Event {
    /** Runs the task right away instead of deferring it. */
    public void enqueueWork(Runnable task) {
        task.run();
    }
}
