/*
 * Keeps members compared by identity and decides when queries should share a cached immutable copy
 * instead of walking the live set. Each add or remove that changes the set drops the copy and
 * restarts the query count. While snapshotForQuery returns null, callers are expected to use
 * directIterator. removeCurrent drops the copy when a member is deleted during such a pass.
 */
package net.lorvifen.tacznpcfire;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Keeps one linear pass for unstable entity populations while repeatedly
 * queried containers reuse a compact defensive snapshot.
 */
final class IdentitySnapshotBucket<T> {
    private static final int REUSE_HISTORY_QUERIES = 4;
    private static final int COLD_SNAPSHOT_QUERIES = 6;

    private final Set<T> members = Collections.newSetFromMap(new IdentityHashMap<>());
    private List<T> snapshot;
    private int queriesSinceChange;
    private boolean previouslyReused;

    boolean add(T member) {
        if (!members.add(member)) {
            return false;
        }
        invalidateSnapshot();
        return true;
    }

    boolean remove(T member) {
        if (!members.remove(member)) {
            return false;
        }
        invalidateSnapshot();
        return true;
    }

    boolean isEmpty() {
        return members.isEmpty();
    }

    List<T> snapshotForQuery() {
        // The count stops at 6, so it cannot overflow between changes.
        if (queriesSinceChange < COLD_SNAPSHOT_QUERIES) {
            queriesSinceChange++;
        }
        if (snapshot != null) {
            return snapshot;
        }
        // If the last stable period reached at least 4 queries, a copy is built on the 2nd query
        // instead of waiting for 6.
        int requiredQueries = previouslyReused ? 2 : COLD_SNAPSHOT_QUERIES;
        if (queriesSinceChange < requiredQueries) {
            return null;
        }
        return snapshot();
    }

    private void invalidateSnapshot() {
        // A change with no queries since the previous change keeps the earlier reuse verdict
        // instead of resetting it.
        if (queriesSinceChange > 0) {
            previouslyReused = queriesSinceChange >= REUSE_HISTORY_QUERIES;
        }
        queriesSinceChange = 0;
        snapshot = null;
    }

    Iterator<T> directIterator() {
        return members.iterator();
    }

    void removeCurrent(Iterator<T> iterator) {
        iterator.remove();
        invalidateSnapshot();
    }

    List<T> snapshot() {
        if (snapshot == null) {
            snapshot = List.copyOf(members);
        }
        return snapshot;
    }
}
