/*
 * Tests password booby traps on a door and a chest, played through the server's interaction path
 * and the client's password packets. An owner holding the booby trap core saves a trap. A second
 * player then uses the block and gets a prompt whose nonce must accompany the password they
 * submit; each wrong answer returns a nextNonce for the next try. The door test also uses up
 * maxAttempts, checks that the lockout refuses a prompt, ticks the server past lockoutSeconds and
 * then opens the door with the right password.
 */
package net.lorvifen.tacznpcfire.network;

import static net.lorvifen.tacznpcfire.network.NetworkSession.field;
import static net.lorvifen.tacznpcfire.network.NetworkSession.receivedOnce;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import net.lorvifen.tacznpcfire.BoobyTrapService;
import net.lorvifen.tacznpcfire.BoobyTrapSnapshot;
import net.lorvifen.tacznpcfire.BoobyTrapTypePolicy;
import net.lorvifen.tacznpcfire.ModStart;
import net.lorvifen.tacznpcfire.TaczNpcFireItems;
import net.lorvifen.tacznpcfire.TaczNpcFireNetwork;
import net.lorvifen.warfare.fabric.event.PlayerInteractEvent;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1799;
import net.minecraft.class_1934;
import net.minecraft.class_2246;
import net.minecraft.class_2323;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2756;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3965;

import org.junit.jupiter.api.Test;

class BoobyTrapPasswordTest {
    /** West of the players, who stand at x 0.5, so they use the door from its entrance side. */
    private static final class_2338 DOOR = new class_2338(-3, 0, 4);
    private static final class_2338 CHEST = new class_2338(3, 0, 4);

    @Test
    void passwordDoorOpensForTheRightPasswordAndLocksOutAfterRepeatedFailures() {
        class_3222 owner = NetworkSession.connect("TrapOwnerWithPassword");
        owner.field_13974.method_30118(class_1934.field_9220);
        owner.method_6122(class_1268.field_5808, new class_1799(TaczNpcFireItems.BOOBY_TRAP_CORE.get()));
        class_3218 level = owner.method_51469();
        class_2323 door = (class_2323) class_2246.field_10149;
        // The door takes two blocks, DOOR and DOOR.method_10084(), each with its own value of the
        // same property; isOpen reads only the block at DOOR.
        level.method_8652(DOOR, door.method_9564().method_11657(class_2323.field_10946, class_2756.field_12607), 3);
        level.method_8652(DOOR.method_10084(), door.method_9564().method_11657(class_2323.field_10946, class_2756.field_12609), 3);

        // The draft is looked up by dimension id and packed position, and the assertion requires
        // that a trap can be opened for editing at the door.
        BoobyTrapSnapshot draft = BoobyTrapService.openAt(owner, "minecraft:overworld", DOOR.method_10063());
        assertNotNull(draft);
        draft.passwordChange = "2468";
        BoobyTrapTypePolicy.applyPreset(draft, BoobyTrapSnapshot.TYPE_PASSWORD_DOOR);
        // maxAttempts and lockoutSeconds are set after applyPreset, so these are the values saved
        // whatever the preset sets.
        draft.maxAttempts = 2;
        draft.lockoutSeconds = 5;
        BoobyTrapService.SaveResult saved = BoobyTrapService.save(owner, draft);
        assertTrue(saved.success(), saved.messageKey());
        // Every password submission below names this id together with the latest nonce.
        UUID trapId = saved.snapshot().id;

        class_3222 visitor = NetworkSession.connect("TrapVisitorWithPassword");
        // useDoor reconnects the visitor, which clears recorded messages, then right-clicks the
        // door and returns the prompt's nonce.
        UUID nonce = useDoor(visitor);
        TaczNpcFireNetwork.submitBoobyTrapPassword(trapId, nonce, "1357");
        Object wrong = receivedOnce("AuthResultPacket");
        assertEquals("message.tacznpcfire.booby_trap.password_wrong", field(wrong, "messageKey"));
        assertFalse(isOpen(level));

        // The second failure reaches maxAttempts: the prompt ends and the lockout starts.
        NetworkSession.connect("TrapVisitorWithPassword");
        // The reconnect just before clears the first AuthResultPacket, so receivedOnce sees only
        // the reply to this second attempt, which reuses the nextNonce the first reply carried.
        TaczNpcFireNetwork.submitBoobyTrapPassword(trapId, field(wrong, "nextNonce"), "1357");
        assertEquals("message.tacznpcfire.booby_trap.failure_triggered",
                field(receivedOnce("AuthResultPacket"), "messageKey"));
        NetworkSession.connect("TrapVisitorWithPassword");
        BoobyTrapService.onRightClickBlock(rightClick(visitor));
        // During the lockout a right-click sends no prompt and produces only the locked_out chat
        // message.
        assertTrue(NetworkSession.received("PasswordPromptPacket").isEmpty());
        assertEquals("message.tacznpcfire.booby_trap.locked_out", NetworkSession.lastChat(visitor));

        // 5 * 20 = 100 server ticks, five seconds at the game's 20 ticks per second, which lets
        // the 5-second lockout run out.
        for (int tick = 0; tick < 5 * 20; tick++) {
            ModStart.server().tick();
        }
        nonce = useDoor(visitor);
        TaczNpcFireNetwork.submitBoobyTrapPassword(trapId, nonce, "2468");
        Object granted = receivedOnce("AuthResultPacket");
        assertTrue(NetworkSession.<Boolean>field(granted, "authenticated"));
        assertEquals("message.tacznpcfire.booby_trap.access_granted", field(granted, "messageKey"));
        assertTrue(isOpen(level));
    }

    /** The chest's own use opens it; a password-container trap saved through the editor asks first. */
    @Test
    void passwordChestOpensOnlyForTheRightPassword() {
        class_3222 owner = NetworkSession.connect("ChestOwner");
        owner.field_13974.method_30118(class_1934.field_9220);
        owner.method_51469().method_8652(CHEST, class_2246.field_10034.method_9564(), 3);
        // Before any trap exists, the chest opens for its owner through the ordinary use path, so
        // a later refusal comes from the trap.
        assertTrue(useChest(owner).method_23665());
        assertNotNull(owner.field_7512);
        owner.method_6122(class_1268.field_5808, new class_1799(TaczNpcFireItems.BOOBY_TRAP_CORE.get()));

        TaczNpcFireNetwork.requestBoobyTrapEditor("minecraft:overworld", CHEST.method_10063());
        BoobyTrapSnapshot draft = field(receivedOnce("OpenEditorPacket"), "snapshot");
        // Opened on a chest, the editor's draft comes back already typed as a password container,
        // so only the password and the armed flag are set here.
        assertEquals(BoobyTrapSnapshot.TYPE_PASSWORD_CONTAINER, draft.type);
        draft.passwordChange = "2468";
        draft.armed = true;
        TaczNpcFireNetwork.saveBoobyTrap(draft);
        assertTrue(NetworkSession.<Boolean>field(receivedOnce("SaveResultPacket"), "success"));

        class_3222 visitor = NetworkSession.connect("ChestVisitor");
        useChest(visitor);
        UUID nonce = field(receivedOnce("PasswordPromptPacket"), "nonce");
        NetworkSession.connect(visitor);
        TaczNpcFireNetwork.submitBoobyTrapPassword(draft.id, nonce, "1357");
        Object wrong = receivedOnce("AuthResultPacket");
        assertEquals("message.tacznpcfire.booby_trap.password_wrong", field(wrong, "messageKey"));
        // After the wrong password, visitor.field_7512 stays null, where the owner's own use above
        // made it non-null.
        assertNull(visitor.field_7512);

        NetworkSession.connect(visitor);
        TaczNpcFireNetwork.submitBoobyTrapPassword(draft.id, field(wrong, "nextNonce"), "2468");
        assertTrue(NetworkSession.<Boolean>field(receivedOnce("AuthResultPacket"), "authenticated"));
        // The right password, sent with the nonce from the wrong reply, leaves visitor.field_7512
        // set as it was for the owner.
        assertNotNull(visitor.field_7512);
    }

    /**
     * Uses the chest through the player's interaction method, aiming at the centre of its top at y
     * 1.0, so the visitor goes down the same path the owner took.
     */
    private static class_1269 useChest(class_3222 player) {
        class_3965 hit = new class_3965(new class_243(CHEST.method_10263() + 0.5D, 1.0D, CHEST.method_10260() + 0.5D),
                class_2350.field_11036, CHEST, false);
        return player.field_13974.method_14262(player, player.method_37908(), player.method_6047(), class_1268.field_5808, hit);
    }

    private static UUID useDoor(class_3222 visitor) {
        NetworkSession.connect(visitor.method_5820());
        BoobyTrapService.onRightClickBlock(rightClick(visitor));
        return field(receivedOnce("PasswordPromptPacket"), "nonce");
    }

    private static PlayerInteractEvent.RightClickBlock rightClick(class_3222 player) {
        // The hit point's x is DOOR x + 1.0 = -2.0, the door block's face toward the players at x
        // 0.5; the event goes straight to BoobyTrapService.onRightClickBlock rather than through
        // the interaction method.
        class_3965 hit = new class_3965(new class_243(DOOR.method_10263() + 1.0D, 0.5D, DOOR.method_10260() + 0.5D),
                class_2350.field_11034, DOOR, false);
        return new PlayerInteractEvent.RightClickBlock(player, class_1268.field_5808, hit);
    }

    private static boolean isOpen(class_3218 level) {
        return level.method_8320(DOOR).method_11654(class_2323.field_10945);
    }
}
