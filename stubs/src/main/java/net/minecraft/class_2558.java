// Stand-in for Minecraft's ClickEvent (intermediary class_2558) and its records.
package net.minecraft;

import java.net.URI;
import java.util.Locale;
import java.util.Optional;

public interface class_2558 {
    class_2559 method_10845();

    enum class_2559 implements class_3542 {
        OPEN_URL, OPEN_FILE, RUN_COMMAND, SUGGEST_COMMAND, SHOW_DIALOG, CHANGE_PAGE, COPY_TO_CLIPBOARD, CUSTOM;

        @Override
        public String method_15434() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    record class_10605(int comp_3502) implements class_2558 {
        public class_2559 method_10845() { return class_2559.CHANGE_PAGE; }
    }

    record class_10606(String comp_3503) implements class_2558 {
        public class_2559 method_10845() { return class_2559.COPY_TO_CLIPBOARD; }
    }

    record class_10607(String comp_3504) implements class_2558 {
        public class_2559 method_10845() { return class_2559.OPEN_FILE; }
    }

    record class_10608(URI comp_3505) implements class_2558 {
        public class_2559 method_10845() { return class_2559.OPEN_URL; }
    }

    record class_10609(String comp_3506) implements class_2558 {
        public class_2559 method_10845() { return class_2559.RUN_COMMAND; }
    }

    record class_10610(String comp_3507) implements class_2558 {
        public class_2559 method_10845() { return class_2559.SUGGEST_COMMAND; }
    }

    record class_11506(class_2960 comp_4378, Optional<class_2520> comp_4379) implements class_2558 {
        public class_2559 method_10845() { return class_2559.CUSTOM; }
    }

    /** ShowDialog; the dialog is kept as the entry it names. */
    record class_11507(Object comp_4380) implements class_2558 {
        public class_2559 method_10845() { return class_2559.SHOW_DIALOG; }
    }
}
