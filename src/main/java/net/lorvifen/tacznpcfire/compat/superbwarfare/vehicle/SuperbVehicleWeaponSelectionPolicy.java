/*
 * Chooses which vehicle weapon or weapons an NPC should use from prioritised candidates. select
 * returns one name: it favours weapons that can fire now and otherwise holds the current choice.
 * selectMany returns a deterministic top list that rotates through the least recently used
 * weapons. selectWeighted returns a seeded random pick biased by priority. All three are stateless
 * and skip null candidates.
 */
package net.lorvifen.tacznpcfire.compat.superbwarfare.vehicle;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

final class SuperbVehicleWeaponSelectionPolicy {
    /**
     * A null name becomes an empty string and a negative priority becomes 0, which selectWeighted
     * then excludes.
     */
    record Candidate(String name, int priority, boolean fireableNow) {
        Candidate {
            name = name == null ? "" : name;
            priority = Math.max(0, priority);
        }
    }

    private SuperbVehicleWeaponSelectionPolicy() {
    }

    static String select(List<Candidate> candidates, String currentName, String npcName) {
        if (candidates == null || candidates.isEmpty()) {
            return null;
        }
        List<Candidate> readyNow = new ArrayList<>();
        for (Candidate candidate : candidates) {
            if (candidate != null && candidate.fireableNow()) {
                readyNow.add(candidate);
            }
        }
        if (!readyNow.isEmpty()) {
            // Among ready weapons the highest priority wins; ties are settled by whether the name
            // equals npcName and then by name ignoring case.
            readyNow.sort(order(npcName));
            return readyNow.get(0).name();
        }

        // Never switch weapons merely because the selected one is cooling down
        // or momentarily out of ammo. Avoid deadlocks by choosing automatically
        // only when the currently selected VS weapon is absent from the set.
        String current = currentName == null ? "" : currentName;
        for (Candidate candidate : candidates) {
            if (candidate != null && candidate.name().equals(current)) {
                return candidate.name();
            }
        }

        // Reached only when nothing can fire and the current weapon is not listed; the same
        // ordering then picks among every non-null candidate.
        List<Candidate> usable = new ArrayList<>(candidates);
        usable.removeIf(candidate -> candidate == null);
        usable.sort(order(npcName));
        return usable.isEmpty() ? null : usable.get(0).name();
    }

    static List<String> selectMany(List<Candidate> candidates, int requested, Map<String, Long> lastUsedTicks) {
        if (candidates == null || candidates.isEmpty() || requested <= 0) {
            return List.of();
        }
        Map<String, Long> recency = lastUsedTicks == null ? Map.of() : lastUsedTicks;
        List<Candidate> ordered = new ArrayList<>(candidates);
        ordered.removeIf(candidate -> candidate == null || candidate.name().isBlank());
        // Ready weapons come first, then higher priority, then the smaller last-used tick, then
        // name ignoring case. Never-used names sort first through Long.MIN_VALUE. Example: A
        // ready, priority 5, used at 100; B ready, priority 5, used at 40; C not ready, priority
        // 9; requesting 2 gives B then A.
        ordered.sort(Comparator
                .comparing(Candidate::fireableNow).reversed()
                .thenComparing(Comparator.comparingInt(Candidate::priority).reversed())
                .thenComparingLong(candidate -> recency.getOrDefault(candidate.name(), Long.MIN_VALUE))
                .thenComparing(Candidate::name, String.CASE_INSENSITIVE_ORDER));

        // The set drops repeated names, so the result can be shorter than requested when names
        // repeat or candidates run out.
        LinkedHashSet<String> names = new LinkedHashSet<>();
        for (Candidate candidate : ordered) {
            names.add(candidate.name());
            if (names.size() >= requested) {
                break;
            }
        }
        return List.copyOf(names);
    }

    /**
     * Weighted sampling without replacement using the order statistic
     * E_i = -ln(U_i) / priority_i. Higher priority shifts the exponential
     * clock earlier while another weapon can still win occasionally.
     */
    static List<String> selectWeighted(List<Candidate> candidates, int requested, long seed) {
        if (candidates == null || candidates.isEmpty() || requested <= 0) {
            return List.of();
        }
        List<Candidate> pool = new ArrayList<>(candidates);
        pool.removeIf(candidate -> candidate == null || candidate.name().isBlank() || candidate.priority() <= 0);
        List<String> selected = new ArrayList<>();
        int draw = 0;
        while (!pool.isEmpty() && selected.size() < requested) {
            // While any ready weapon remains, only ready ones compete, so a not-ready weapon is
            // drawn only after every ready one has been taken.
            boolean anyReady = pool.stream().anyMatch(Candidate::fireableNow);
            Candidate winner = null;
            double bestKey = Double.POSITIVE_INFINITY;
            for (Candidate candidate : pool) {
                if (anyReady && !candidate.fireableNow()) {
                    continue;
                }
                double weight = candidate.priority();
                // Seed, name hash and draw index are combined so each round draws fresh keys,
                // while the same seed and names always give the same picks.
                long mixed = seed ^ ((long) candidate.name().hashCode() << 32) ^ ((long) draw * 0x9E3779B97F4A7C15L);
                double key = exponentialKey(mixed, weight);
                if (winner == null
                        || key < bestKey
                        || (Double.compare(key, bestKey) == 0
                        && String.CASE_INSENSITIVE_ORDER.compare(candidate.name(), winner.name()) < 0)) {
                    winner = candidate;
                    bestKey = key;
                }
            }
            // Cannot trigger while the pool is non-empty, since the first candidate examined
            // always becomes the winner.
            if (winner == null) {
                break;
            }
            selected.add(winner.name());
            pool.remove(winner);
            draw++;
        }
        return List.copyOf(selected);
    }

    private static double exponentialKey(long seed, double weight) {
        long bits = mix64(seed);
        // The top 53 bits plus one, scaled by 2^-53, give a value in (0, 1], so the log is finite
        // and the key is never negative. For example, unit 0.5 with weight 4 gives ln 2 / 4, about
        // 0.17.
        double unit = ((double) (bits >>> 11) + 1.0D) * 0x1.0p-53D;
        // The lower clamp caps the key at about 27.6 divided by the weight.
        unit = Math.max(1.0E-12D, Math.min(1.0D, unit));
        return -Math.log(unit) / Math.max(0.000001D, weight);
    }

    private static long mix64(long value) {
        long next = value;
        next = (next ^ (next >>> 30)) * 0xBF58476D1CE4E5B9L;
        next = (next ^ (next >>> 27)) * 0x94D049BB133111EBL;
        return next ^ (next >>> 31);
    }

    private static Comparator<Candidate> order(String npcName) {
        String current = npcName == null ? "" : npcName;
        return Comparator.comparingInt(Candidate::priority).reversed()
                .thenComparing(candidate -> candidate.name().equals(current))
                .thenComparing(Candidate::name, String.CASE_INSENSITIVE_ORDER);
    }
}
