package net.lorvifen.warfare.api.client;

import java.util.Optional;

/** Captures one editor save and lets exactly the matching reply clear it. */
public final class DwEditorSaveTracker<T> {
    /**
     * Zero means no save is in flight, which is why ids must be positive.
     */
    private long requestId;
    private long started;
    private T submitted;

    public boolean pending() {
        return requestId != 0L;
    }

    public void begin(long id, long now, T draft) {
        // Only one save may be in flight; starting another before finish or expire throws.
        if (id <= 0L || draft == null || pending()) {
            throw new IllegalStateException("Invalid editor save request");
        }
        this.requestId = id;
        this.started = now;
        this.submitted = draft;
    }

    /** Completes only for the latest request; a stale reply must not unlock. */
    public Optional<T> finish(long id) {
        // A reply whose id does not match returns empty and leaves the pending save in place.
        if (id <= 0L || id != requestId) return Optional.empty();
        T result = submitted;
        requestId = 0L;
        submitted = null;
        return Optional.of(result);
    }

    /** Drops a dead request on timeout; returns true only when it expired. */
    public boolean expire(long now, long timeout) {
        // Expires only when the elapsed time strictly exceeds the timeout.
        if (!pending() || now - started <= timeout) return false;
        requestId = 0L;
        submitted = null;
        return true;
    }
}
