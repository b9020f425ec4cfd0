/*
 * Inspects TaCZ and this mod's own class files as ASM trees, without loading them, to check for
 * the members this mod relies on. bytecode fetches and caches class nodes, first through Mixin's
 * bytecode provider and then by reading the .class resource. clientShape detects, once, which
 * muzzle-flash and particle entry points exist. verifyRequiredCore scans this mod's adapter
 * classes for every com/tacz/ field, method and method handle they reference, and resolves each
 * one through the TaCZ class hierarchy, throwing with the full list of missing members. Both cache
 * their result and clear the node cache afterward.
 */
package net.lorvifen.tacznpcfire.compat.tacz;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.loader.api.FabricLoader;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Handle;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.InvokeDynamicInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.spongepowered.asm.service.MixinService;

/** Reads TaCZ bytecode to check the API members this mod depends on. */
public final class TaczApi {
    public static final String MUZZLE = "com.tacz.guns.client.model.functional.MuzzleFlashRender";
    public static final String PARTICLES =
            "com.tacz.guns.client.particle.ThirdPersonMuzzleParticleManager";
    /**
     * Descriptors map intermediary names through Fabric's resolver, so they match the runtime
     * namespace, whichever one that is.
     */
    public static final String ENTITY = descriptor("net.minecraft.class_1309");
    public static final String STACK = descriptor("net.minecraft.class_1799");
    /**
     * RENDER_5 and RENDER_6 differ only in the trailing extra parameter on RENDER_6, and they tell
     * the two render overloads apart.
     */
    public static final String RENDER_5 = "(" + descriptor("net.minecraft.class_4587")
            + descriptor("net.minecraft.class_4588") + descriptor("net.minecraft.class_811") + "II)V";
    public static final String RENDER_6 = "(" + descriptor("net.minecraft.class_4587")
            + descriptor("net.minecraft.class_4588") + descriptor("net.minecraft.class_811") + "II"
            + descriptor("net.minecraft.class_4597") + ")V";

    /**
     * Keyed by dotted binary name. Failed lookups are not stored, so a missing class is looked up
     * again on every call.
     */
    private static final Map<String, ClassNode> CLASSES = new ConcurrentHashMap<>();
    private static volatile ClientShape clientShape;
    private static volatile boolean coreVerified;

    /**
     * A flag is true only when the matching entry point exists and, for the render flags, has a
     * real body.
     */
    public record ClientShape(boolean legacyRender, boolean bufferedRender, boolean entityFlash,
                              boolean entityParticles) {
        /**
         * Per-entity handling needs the buffered render together with both entity hooks;
         * legacyRender plays no part in it.
         */
        public boolean perEntity() {
            return this.bufferedRender && this.entityFlash && this.entityParticles;
        }
    }

    /**
     * field and isStatic record how the call site used the member, and resolve checks the
     * declaration against that use.
     */
    private record Member(String owner, String name, String desc, boolean field,
                          boolean isStatic) {
        @Override public String toString() {
            return this.owner.replace('/', '.') + "." + this.name + this.desc;
        }
    }

    private TaczApi() {}

    private static String descriptor(String intermediary) {
        return "L" + FabricLoader.getInstance().getMappingResolver()
                .mapClassName("intermediary", intermediary).replace('.', '/') + ";";
    }

    /**
     * Accepts slash or dot names. Both the provider failure and the resource failure are
     * swallowed, so the caller gets null for any class it cannot read.
     */
    public static ClassNode bytecode(String name) {
        String binary = name.replace('/', '.');
        ClassNode cached = CLASSES.get(binary);
        if (cached != null) return cached;
        ClassNode node = null;
        try {
            node = MixinService.getService().getBytecodeProvider().getClassNode(binary, false);
        } catch (Throwable ignored) {}
        if (node == null) {
            String resource = binary.replace('.', '/') + ".class";
            ClassLoader loader = TaczApi.class.getClassLoader();
            // With no class loader available, it falls back to the system loader's resource
            // lookup.
            try (InputStream in = loader == null
                    ? ClassLoader.getSystemResourceAsStream(resource)
                    : loader.getResourceAsStream(resource)) {
                if (in != null) {
                    node = new ClassNode();
                    // Debug info and frames are skipped, since only the member and instruction
                    // lists are needed.
                    new ClassReader(in).accept(node, ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
                }
            } catch (Exception ignored) {}
        }
        if (node != null) CLASSES.put(binary, node);
        return node;
    }

    /**
     * Matches on exact name, descriptor and static flag. A null node counts as absent.
     */
    public static boolean method(ClassNode node, String name, String desc, boolean isStatic) {
        if (node == null) return false;
        return node.methods.stream().anyMatch(m -> m.name.equals(name) && m.desc.equals(desc)
                && (m.access & Opcodes.ACC_STATIC) != 0 == isStatic);
    }

    private static boolean renderBody(ClassNode node, String desc) {
        if (node == null) return false;
        for (MethodNode m : node.methods) {
            if (!m.name.equals("render") || !m.desc.equals(desc)) continue;
            for (AbstractInsnNode insn : m.instructions) {
                // Pseudo-instructions such as labels report opcode -1 and are ignored, so a render
                // method whose only real instruction is RETURN counts as empty.
                if (insn.getOpcode() >= 0 && insn.getOpcode() != Opcodes.RETURN) return true;
            }
        }
        return false;
    }

    /**
     * Double-checked lazy initialization: the volatile read skips the lock once the shape is set.
     */
    public static ClientShape clientShape() {
        ClientShape current = clientShape;
        if (current != null) return current;
        synchronized (TaczApi.class) {
            if (clientShape == null) {
                ClassNode muzzle = bytecode(MUZZLE);
                ClassNode particles = bytecode(PARTICLES);
                // The particle hook counts only if a static currentEntity field of the
                // living-entity type also exists.
                boolean entityField = particles != null && particles.fields.stream().anyMatch(f ->
                        f.name.equals("currentEntity") && f.desc.equals(ENTITY)
                                && (f.access & Opcodes.ACC_STATIC) != 0);
                clientShape = new ClientShape(
                        renderBody(muzzle, RENDER_5),
                        renderBody(muzzle, RENDER_6),
                        method(muzzle, "onEntityShoot", "(" + ENTITY + ")V", true),
                        entityField && method(particles, "onShoot",
                                "(" + ENTITY + STACK + ")V", true));
                // Clearing the cache lets the nodes be collected. Later bytecode calls read the
                // classes again.
                CLASSES.clear();
            }
            return clientShape;
        }
    }

    /**
     * Synchronized and guarded by coreVerified, so a successful check runs once. A failed check
     * throws and leaves the flag false, so the next call checks again.
     */
    public static synchronized void verifyRequiredCore() {
        if (coreVerified) return;
        Set<Member> members = new LinkedHashSet<>();
        String prefix = "net.lorvifen.tacznpcfire.";
        for (String name : List.of("compat.tacz.TaczManagedGunAdapter_1_1_8",
                "compat.tacz.TaczManagedGunAdapter_1_1_8$1", "TaczEventCompat_1_1_8",
                "NpcRangedDamageService")) {
            ClassNode node = bytecode(prefix + name);
            // The anonymous $1 class is optional. Any other missing class aborts verification.
            if (node == null && name.endsWith("$1")) continue;
            if (node == null) throw new IllegalStateException("DW API verification class missing: " + name);
            // Every instruction of every method is scanned, so a reference counts even on paths
            // that are never taken.
            for (MethodNode m : node.methods) for (AbstractInsnNode insn : m.instructions) {
                if (insn instanceof MethodInsnNode call) {
                    add(members, call.owner, call.name, call.desc, false,
                            call.getOpcode() == Opcodes.INVOKESTATIC);
                } else if (insn instanceof FieldInsnNode field) {
                    add(members, field.owner, field.name, field.desc, true,
                            field.getOpcode() == Opcodes.GETSTATIC || field.getOpcode() == Opcodes.PUTSTATIC);
                } else if (insn instanceof InvokeDynamicInsnNode dynamic) {
                    for (Object arg : dynamic.bsmArgs) if (arg instanceof Handle h) {
                        // ASM handle tags 1–4 are the field getters and putters, and higher tags
                        // are method handles.
                        boolean isField = h.getTag() <= Opcodes.H_PUTSTATIC;
                        boolean isStatic = h.getTag() == Opcodes.H_INVOKESTATIC
                                || h.getTag() == Opcodes.H_GETSTATIC
                                || h.getTag() == Opcodes.H_PUTSTATIC;
                        add(members, h.getOwner(), h.getName(), h.getDesc(), isField, isStatic);
                    }
                }
            }
        }
        // members is a LinkedHashSet, so each distinct member is reported once, in the order it
        // was first met.
        List<String> missing = new ArrayList<>();
        for (Member member : members) {
            if (!resolve(member, member.owner, new HashSet<>())) missing.add(member.toString());
        }
        // armorIgnore is checked directly because nothing scanned here references it.
        ClassNode bullet = bytecode("com.tacz.guns.entity.EntityKineticBullet");
        if (bullet == null || bullet.fields.stream().noneMatch(f -> f.name.equals("armorIgnore")
                && f.desc.equals("F"))) {
            missing.add("com.tacz.guns.entity.EntityKineticBullet.armorIgnore:F");
        }
        if (!missing.isEmpty()) {
            throw new IllegalStateException("Required TaCZ API members missing/incompatible: "
                    + String.join(", ", missing));
        }
        coreVerified = true;
        CLASSES.clear();
    }

    private static void add(Set<Member> members, String owner, String name, String desc,
                            boolean field, boolean isStatic) {
        // Only TaCZ-owned references are collected. JDK and Minecraft members are not checked.
        if (owner.startsWith("com/tacz/")) members.add(new Member(owner, name, desc, field, isStatic));
    }

    /**
     * Walks the superclass and then each interface, depth first. The seen set stops repeated
     * visits, and an owner that is null or already seen fails.
     */
    private static boolean resolve(Member member, String owner, Set<String> seen) {
        if (owner == null || !seen.add(owner)) return false;
        ClassNode node = bytecode(owner);
        if (node == null) return false;
        if (member.field) {
            // The first declaration matching name and descriptor decides the result: it must be
            // public with the expected static flag, and the search does not continue up the
            // hierarchy.
            for (FieldNode field : node.fields) if (field.name.equals(member.name)
                    && field.desc.equals(member.desc))
                return (field.access & Opcodes.ACC_PUBLIC) != 0
                        && (field.access & Opcodes.ACC_STATIC) != 0 == member.isStatic;
        } else {
            for (MethodNode method : node.methods) if (method.name.equals(member.name)
                    && method.desc.equals(member.desc))
                return (method.access & Opcodes.ACC_PUBLIC) != 0
                        && (method.access & Opcodes.ACC_STATIC) != 0 == member.isStatic;
        }
        // Constructors are not inherited, so an undeclared <init> fails without searching
        // supertypes.
        if (member.name.equals("<init>")) return false;
        if (resolve(member, node.superName, seen)) return true;
        for (String itf : node.interfaces) if (resolve(member, itf, seen)) return true;
        return (node.access & Opcodes.ACC_INTERFACE) != 0 && resolve(member, "java/lang/Object", seen);
    }
}
