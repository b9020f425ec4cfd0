// Stand-in for Better Combat: TransmissionSpeedModifier, a speed modifier that shifts gears: it
// plays at a first speed, and each gear sets a new speed once that many ticks have passed.
package net.bettercombat.client.animation.modifier;

import dev.kosmx.playerAnim.api.layered.modifier.SpeedModifier;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class TransmissionSpeedModifier extends SpeedModifier {
    private final List<Gear> gears = new ArrayList<>();
    private float elapsedTicks;

    public TransmissionSpeedModifier() {
        super(1.0F);
    }

    /** Starts over at the speed, with the gears to shift to in the order of their ticks. */
    public void set(float speed, List<Gear> gears) {
        this.speed = speed;
        this.gears.clear();
        this.gears.addAll(gears);
        this.gears.sort(Comparator.comparingDouble(Gear::time));
        this.elapsedTicks = 0.0F;
    }

    @Override
    public void tick() {
        super.tick();
        this.elapsedTicks++;
        while (!this.gears.isEmpty() && this.elapsedTicks >= this.gears.get(0).time()) {
            this.speed = this.gears.remove(0).speed();
        }
    }

    /** At time ticks after the start the speed becomes speed. */
    public record Gear(float time, float speed) {
    }
}
