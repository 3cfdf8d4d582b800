// Stand-in for Minecraft's KeyBinding (intermediary class_304): counts presses of its key; wasPressed consumes one.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_304 {
    private static final List<class_304> ALL = new ArrayList<>();

    private final String id;
    private int code;
    private int timesPressed;

    public class_304(String id, class_3675.class_307 type, int code, class_11900 category) {
        this.id = id;
        this.code = code;
        ALL.add(this);
    }

    /** wasPressed */
    public boolean method_1436() {
        if (timesPressed == 0) return false;
        timesPressed--;
        return true;
    }

    /** Binds the key binding with this id to another key, as the controls screen does. */
    public static void standInBind(String id, int code) {
        for (class_304 binding : ALL) {
            if (binding.id.equals(id)) binding.code = code;
        }
    }

    /** A key went down: every binding on that key counts one press. */
    public static void standInPress(int code) {
        for (class_304 binding : ALL) {
            if (binding.code == code && code != -1) binding.timesPressed++;
        }
    }

    public record class_11900(class_2960 id) {
        public static final class_11900 field_62557 = new class_11900(class_2960.method_60655("minecraft", "multiplayer"));
    }
}
