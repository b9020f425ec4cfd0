// Stand-in for SuperbWarfare (com.atsuishio.superbwarfare): IntValue, one int of a gun's data,
// read from and written to the data's tag under its key.
package com.atsuishio.superbwarfare.data.gun.value;

import net.minecraft.class_2487;

public final class IntValue {
    private final class_2487 tag;
    private final String key;

    public IntValue(class_2487 tag, String key) {
        this.tag = tag;
        this.key = key;
    }

    public int get() {
        return tag.method_10550(key);
    }

    public void set(int value) {
        tag.method_10569(key, value);
    }
}
