package net.lorvifen.warfare.api.client;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/** Tracks pending editor replies by request id. */
public final class DwEditorPendingReplies<T> {
    /**
     * Started is the time given at registration, compared by expire with the same clock.
     */
    public record Pending<T>(long id, T receiver, Object connection, long started) {}

    private final Map<Long, Pending<T>> pending = new LinkedHashMap<>();

    /** Registers a pending reply, evicting the oldest one when full. */
    public Optional<Pending<T>> register(long id, T receiver, Object connection, long now) {
        // Ids must be positive and unique, and receiver and connection must be non-null.
        if (id <= 0L || receiver == null || connection == null || pending.containsKey(id)) {
            throw new IllegalArgumentException("Invalid pending editor reply");
        }
        Pending<T> evicted = null;
        // At 64 entries the oldest registration is evicted and returned so the caller can notify
        // its receiver.
        if (pending.size() >= 64) {
            var iterator = pending.values().iterator();
            evicted = iterator.next();
            iterator.remove();
        }
        pending.put(id, new Pending<>(id, receiver, connection, now));
        return Optional.ofNullable(evicted);
    }

    /** Removes the reply; returns it only when it was registered for this connection. */
    public Optional<Pending<T>> take(long id, Object connection) {
        Pending<T> reply = pending.remove(id);
        // The entry is removed even when the connection differs, so a reply from another
        // connection consumes the id without returning it.
        return reply != null && reply.connection == connection ? Optional.of(reply) : Optional.empty();
    }

    /** Removes replies from other connections and those that timed out. */
    public List<Pending<T>> expire(Object connection, long now, long timeout) {
        ArrayList<Pending<T>> expired = new ArrayList<>();
        var iterator = pending.values().iterator();
        while (iterator.hasNext()) {
            Pending<T> reply = iterator.next();
            // Connections are compared by identity; entries from any other connection are treated
            // as expired. A reply exactly at the timeout is kept.
            if (reply.connection != connection || now - reply.started > timeout) {
                expired.add(reply);
                iterator.remove();
            }
        }
        return expired;
    }
}
