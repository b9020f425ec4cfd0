/*
 * Base for the Warfare events: it holds a mutable cancelled flag and a three-valued Result that
 * starts at DEFAULT. Neither value is acted on here; the code that posts the event reads them.
 */
package net.lorvifen.warfare.fabric.event;

public class Event implements ICancellableEvent {
    private boolean cancelled;
    private Result result = Result.DEFAULT;

    @Override
    public boolean isCanceled() {
        return cancelled;
    }

    @Override
    public void setCanceled(boolean value) {
        this.cancelled = value;
    }

    public Result getResult() {
        return result;
    }

    public void setResult(Result value) {
        this.result = value;
    }

    public enum Result { DEFAULT, ALLOW, DENY }
}
