/*
 * Keeps a browser-style history of editor positions and wires back and forward buttons to it.
 * visit records a move, back and forward shift current between two stacks, and button presses hand
 * the resulting position to a restore callback. addButtons first lets an external navigation API
 * found by reflection place the buttons, deferring to that API's own action when local history is
 * empty, and builds fixed topbar buttons if that API cannot be linked.
 */
package net.lorvifen.warfare.api.client;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.lorvifen.warfare.fabric.platform.WarfareReflection;
import net.minecraft.class_4185;
import net.minecraft.class_437;

public final class DwEditorNavigation<T> {
    /**
     * Both deques push and pop at the head, so each head is the position adjacent to current.
     */
    private final Deque<T> back = new ArrayDeque<>();
    private final Deque<T> forward = new ArrayDeque<>();
    private T current;

    public DwEditorNavigation(T initial) {
        this.current = initial;
    }

    public void replaceCurrent(T position) {
        if (position != null) this.current = position;
    }

    /**
     * Null or a repeat of current is ignored. Example: back [B, A], current C; visit(D) gives back
     * [C, B, A], current D, and forward is emptied. Beyond 64 entries the oldest, at the tail, is
     * dropped.
     */
    public void visit(T next) {
        if (next == null || next.equals(this.current)) return;
        this.back.push(this.current);
        this.current = next;
        this.forward.clear();
        if (this.back.size() > 64) this.back.removeLast();
    }

    public boolean canBack() { return !this.back.isEmpty(); }
    public boolean canForward() { return !this.forward.isEmpty(); }

    /**
     * With no history it returns current unchanged, so the result can always go to restore.
     */
    public T back() {
        if (!canBack()) return this.current;
        this.forward.push(this.current);
        this.current = this.back.pop();
        return this.current;
    }

    public T forward() {
        if (!canForward()) return this.current;
        this.back.push(this.current);
        this.current = this.forward.pop();
        return this.current;
    }

    /**
     * Presses check history before the guard, so a false guard leaves history untouched;
     * field_22763 reflects history only at creation.
     */
    public void addLocalButtons(Factory factory, BooleanSupplier guard, Consumer<T> restore) {
        class_4185 previous = factory.add(16, 16, false,
                DwClientText.translate("screen.tacznpcfire.editor.back"),
                b -> { if (canBack() && guard.getAsBoolean()) restore.accept(back()); });
        class_4185 next = factory.add(42, 16, true,
                DwClientText.translate("screen.tacznpcfire.editor.forward"),
                b -> { if (canForward() && guard.getAsBoolean()) restore.accept(forward()); });
        previous.field_22763 = canBack();
        next.field_22763 = canForward();
    }

    public void addButtons(class_437 owner, Factory factory, BooleanSupplier externalGuard,
                           Consumer<T> restore) {
        List<class_4185> created = new ArrayList<>();
        List<Boolean> nativeActive = new ArrayList<>();
        try {
            Class<?> api = WarfareReflection.forName(
                    "net.lorvifen.gameeditor.client.EditorNavigationButtons");
            Class<?> type = WarfareReflection.forName(
                    "net.lorvifen.gameeditor.client.EditorNavigationButtons$Factory");
            Object proxy = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
                    (ignored, method, args) -> {
                if (!method.getName().equals("add")) return null;
                // The first add call is taken as back and every later one as forward; args[2] is
                // not read.
                boolean isForward = !created.isEmpty();
                class_4185.class_4241 nativeAction = (class_4185.class_4241) args[4];
                class_4185 result = factory.add((Integer) args[0], (Integer) args[1], isForward,
                        (String) args[3], b -> {
                    // Local history wins; only when it is empty in that direction does the
                    // external action run, and that branch does not check externalGuard here.
                    if (isForward ? canForward() : canBack()) {
                        if (externalGuard.getAsBoolean()) restore.accept(isForward ? forward() : back());
                    } else {
                        nativeAction.onPress(b);
                    }
                });
                created.add(result);
                return result;
            });
            Method nativeAdd = WarfareReflection.getMethod(api, "addChecked", class_437.class,
                    type, BooleanSupplier.class, int.class, int.class);
            nativeAdd.invoke(null, owner, proxy, externalGuard,
                    DwEditorTopbar.Slot.BACK.x(), DwEditorTopbar.y());
            for (class_4185 button : created) nativeActive.add(button.field_22763);
        } catch (ReflectiveOperationException | LinkageError incompatible) {
            // Buttons already built before a failure are kept and the final field_22763 update is
            // skipped.
            if (!created.isEmpty()) return;
            created.add(factory.add(DwEditorTopbar.Slot.BACK.x(), DwEditorTopbar.y(), false,
                    "\u2039", b -> { if (externalGuard.getAsBoolean()) restore.accept(back()); }));
            created.add(factory.add(DwEditorTopbar.Slot.FORWARD.x(), DwEditorTopbar.y(), true,
                    "\u203A", b -> { if (externalGuard.getAsBoolean()) restore.accept(forward()); }));
            nativeActive.add(false);
            nativeActive.add(false);
        }
        // Only with exactly two buttons: each is enabled if local history or the external side
        // enabled it.
        if (created.size() == 2) {
            created.get(0).field_22763 = canBack() || nativeActive.get(0);
            created.get(1).field_22763 = canForward() || nativeActive.get(1);
        }
    }

    @FunctionalInterface
    public interface Factory {
        class_4185 add(int x, int y, boolean forward, String label, class_4185.class_4241 action);
    }
}
