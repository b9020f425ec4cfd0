// Stand-in for Minecraft (intermediary names): MinecraftClient (class_310), the one client of this
// JVM. Holds the screen stack (one current screen), the client level and player, the window, mouse,
// keyboard, font, sound manager and renderers. tick() fires the Fabric client tick events and ticks
// the screen; render() draws the HUD and the screen into a fresh DrawContext. Client and server
// share one thread here, so work handed to the client runs at once.
package net.minecraft;

import java.util.concurrent.Executor;
import java.util.function.Function;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;

public class class_310 implements Executor {
    private static class_310 instance;

    public class_746 field_1724;
    public class_638 field_1687;
    public class_437 field_1755;
    public final class_327 field_1772 = new class_327();
    public final class_312 field_1729;
    public final class_309 field_1774;
    public final class_757 field_1773;
    public final class_761 field_1769 = new class_761();
    public final class_636 field_1761 = new class_636(this);
    private final class_1041 window = new class_1041(1920, 1080, 2);
    private final class_1144 soundManager = new class_1144();
    private final class_898 entityRenderDispatcher = new class_898();
    private final class_4599 bufferBuilders = new class_4599();
    private boolean started;

    private class_310() {
        this.field_1729 = new class_312(this);
        this.field_1774 = new class_309(this);
        this.field_1773 = new class_757(this);
    }

    /** getInstance; the stand-in client is made on first use. */
    public static synchronized class_310 method_1551() {
        if (instance == null) {
            instance = new class_310();
        }
        return instance;
    }

    @Override
    public void execute(Runnable task) {
        task.run();
    }

    /** Stand-in: fires CLIENT_STARTED once, as the game does when its start finishes. */
    public void start() {
        if (!this.started) {
            this.started = true;
            ClientLifecycleEvents.CLIENT_STARTED.invoker().onClientStarted(this);
        }
    }

    /**
     * Stand-in: the client joins the in-JVM server as this player. The client level and local
     * player show the player's level and the player, then the connection is made.
     */
    public void joinAs(class_3222 player) {
        this.field_1687 = new class_638(player.method_37908());
        this.field_1724 = new class_746(this.field_1687, new class_634(), player);
        ClientPlayNetworking.connect(player);
        this.method_1507(null);
    }

    /** Stand-in: the client leaves the server and its level. */
    public void leave() {
        ClientPlayNetworking.disconnect();
        this.method_1507(null);
        this.field_1724 = null;
        this.field_1687 = null;
    }

    public void method_1507(class_437 screen) {
        if (this.field_1755 != null) {
            this.field_1755.method_25432();
        }
        this.field_1755 = screen;
        if (screen != null) {
            this.field_1729.method_1610();
            screen.method_25423(this, this.window.method_4486(), this.window.method_4502());
        } else if (this.field_1724 != null) {
            this.field_1729.method_1612();
        }
    }

    public void method_1574() {
        ClientTickEvents.START_CLIENT_TICK.invoker().onStartTick(this);
        if (this.field_1724 != null) {
            this.field_1724.method_5773();
        }
        if (this.field_1755 != null) {
            this.field_1755.method_25393();
        }
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }

    /** render: one frame; returns the DrawContext the HUD and screen drew into. */
    public class_332 method_1523(boolean tick) {
        return this.field_1773.method_3192(ignoreFreeze -> 1.0F, tick);
    }

    public class_1041 method_22683() {
        return this.window;
    }

    public class_1144 method_1483() {
        return this.soundManager;
    }

    public class_898 method_1561() {
        return this.entityRenderDispatcher;
    }

    public class_4599 method_22940() {
        return this.bufferBuilders;
    }

    /** getNetworkHandler: the local player's connection, null when not in a world. */
    public class_634 method_1562() {
        return this.field_1724 == null ? null : this.field_1724.field_3944;
    }

    public Function<class_2960, class_1058> method_1549(class_2960 atlasId) {
        return class_1058::new;
    }
}
