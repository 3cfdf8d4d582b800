// Stand-in for Minecraft's ChatScreen (intermediary class_408): the chat input field; Enter sends, Esc closes.
package net.minecraft;

public class class_408 extends class_437 {
    protected class_342 field_2382;
    class_4717 field_21616;
    protected String field_18973;
    protected boolean field_62013;

    public class_408(String text, boolean draft) {
        super(class_2561.method_43471("chat_screen.title"));
        this.field_18973 = text;
        this.field_62013 = draft;
    }

    @Override
    protected void method_25426() {
        field_2382 = new class_342(field_22793, 4, field_22790 - 12, field_22789 - 4, 12, class_2561.method_43471("chat.editBox"));
        field_2382.method_1880(256);
        field_2382.method_1852(field_18973);
        // Unlike Minecraft's ChatScreen, which refreshes this suggestor as the field changes and
        // draws it each frame, this stub only builds it; nothing in this class calls its refresh
        // or render.
        field_21616 = new class_4717(field_22787, this, field_2382, field_22793, false, false, 1, 10, true, 0xD0000000);
        method_37063(field_2382);
        method_48265(field_2382);
    }

    @Override
    public boolean method_25404(class_11908 input) {
        int key = input.method_74228();
        if (key == 257 || key == 335) {
            method_44056(field_2382.method_1882(), true);
            field_22787.method_1507(null);
            return true;
        }
        return super.method_25404(input);
    }

    @Override
    protected void method_25415(String text, boolean override) {
        if (override) {
            field_2382.method_1852(text);
        } else {
            field_2382.method_1867(text);
        }
    }

    /** normalize: trimmed, inner whitespace collapsed, at most 256 characters. */
    public String method_44054(String chatText) {
        String normalized = chatText.trim().replaceAll("\\s+", " ");
        return normalized.length() > 256 ? normalized.substring(0, 256) : normalized;
    }

    /** sendMessage: chat or a command ("/" first), and the input history when asked. */
    public void method_44056(String chatText, boolean addToHistory) {
        String text = method_44054(chatText);
        if (text.isEmpty()) return;
        if (addToHistory) field_22787.field_1705.method_1743().method_1803(text);
        if (text.startsWith("/")) {
            field_22787.method_1562().method_45730(text.substring(1));
        } else {
            field_22787.method_1562().method_45729(text);
        }
    }
}
