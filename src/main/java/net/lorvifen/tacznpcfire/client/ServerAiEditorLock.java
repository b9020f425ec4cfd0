/*
 * Decides whether an editor screen is locked and, while it is, disables its widgets, remembering
 * each widget's earlier active flag and restoring it once unlocked. The lock comes either from a
 * supplier given by the caller or from the server policy for one feature. In the policy case, the
 * connection state is checked and a policy request is sent once per lock instance.
 */
package net.lorvifen.tacznpcfire.client;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BooleanSupplier;

import net.lorvifen.tacznpcfire.ServerAiPolicy;
import net.lorvifen.tacznpcfire.network.ServerAiPackets;
import net.minecraft.class_339;
import net.minecraft.class_364;

public final class ServerAiEditorLock {
    private final ServerAiPolicy.Feature feature;
    private final BooleanSupplier addonLocked;
    private final Map<class_339, Boolean> previous = new IdentityHashMap<>();
    private boolean requested;

    public ServerAiEditorLock(ServerAiPolicy.Feature feature) {
        this.feature = feature;
        this.addonLocked = null;
    }

    public ServerAiEditorLock(BooleanSupplier addonLocked) {
        this.feature = null;
        this.addonLocked = Objects.requireNonNull(addonLocked);
    }

    public boolean locked() {
        if (addonLocked != null) {
            return addonLocked.getAsBoolean();
        }
        ServerAiClientState.checkConnection();
        if (!requested && ServerAiClientState.connected()) {
            requested = true;
            ServerAiPackets.request();
        }
        // Stays locked while the policy is still unknown, so edits wait for the server's answer.
        return !ServerAiClientState.known || !ServerAiClientState.policy.allows(feature);
    }

    public void reset() {
        previous.clear();
    }

    public void refresh(List<? extends class_364> widgets, class_339 exit) {
        boolean locked = locked();
        for (class_364 child : widgets) {
            if (!(child instanceof class_339 widget) || widget == exit) {
                continue;
            }
            if (locked) {
                // putIfAbsent keeps the flag from before the first lock; repeated refreshes while
                // locked would otherwise record false.
                previous.putIfAbsent(widget, widget.field_22763);
                widget.field_22763 = false;
            } else {
                // Widgets that were never recorded are left as they are.
                Boolean active = previous.remove(widget);
                if (active != null) {
                    widget.field_22763 = active;
                }
            }
        }
    }
}
