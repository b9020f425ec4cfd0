/*
 * Carries the Brigadier command dispatcher and a class_7157 build context so listeners can add
 * commands; both are passed through unchanged.
 */
package net.lorvifen.warfare.fabric.event;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.class_2168;
import net.minecraft.class_7157;

public final class RegisterCommandsEvent extends Event {
    private final CommandDispatcher<class_2168> dispatcher;
    private final class_7157 context;

    public RegisterCommandsEvent(CommandDispatcher<class_2168> dispatcher, class_7157 context) {
        this.dispatcher = dispatcher;
        this.context = context;
    }

    /**
     * Returns the dispatcher reference itself, so anything registered on it goes to the dispatcher
     * the poster supplied.
     */
    public CommandDispatcher<class_2168> getDispatcher() {
        return dispatcher;
    }

    public class_7157 getBuildContext() {
        return context;
    }
}
