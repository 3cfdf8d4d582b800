// Stand-in for Minecraft's ChatHud (intermediary class_338): the vanilla chat lines and the sent-message history.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_338 {
    private final List<class_2561> messages = new ArrayList<>();
    private final List<String> messageHistory = new ArrayList<>();

    /** getWidth: the chat width in pixels for the chat-width option. */
    public static int method_1806(double widthOption) {
        return (int) Math.floor(widthOption * 280.0 + 40.0);
    }

    public void method_1812(class_2561 message) {
        messages.add(message);
    }

    public void method_1803(String message) {
        messageHistory.add(message);
    }

    public List<class_2561> standInMessages() {
        return messages;
    }

    /** ChatMethod: how the chat was opened. */
    public enum class_11732 {
        MESSAGE(""), COMMAND("/");

        private final String replacement;

        class_11732(String replacement) {
            this.replacement = replacement;
        }

        public String method_73207() {
            return replacement;
        }
    }
}
