// Stand-in for Minecraft's ChatInputSuggestor (intermediary class_4717): while a command is typed, it suggests the
// matching words of the client command tree in a popup window above the field; a click on a row completes the word.
package net.minecraft;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.tree.CommandNode;
import java.util.ArrayList;
import java.util.List;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;

public class class_4717 {
    private static final int ROW_HEIGHT = 12;

    final class_437 field_21598;
    final class_342 field_21599;
    private final class_327 field_21600;
    /** maxSuggestionSize: how many suggestion rows show at once. */
    private final int field_21604;
    private final boolean field_21605;
    private List<String> pending = List.of();
    private int pendingStart;
    /** window */
    private class_464 field_21612;
    private boolean windowActive;

    public class_4717(class_310 client, class_437 owner, class_342 textField, class_327 textRenderer, boolean slashOptional,
                      boolean suggestingWhenEmpty, int inWindowIndexOffset, int maxSuggestionSize, boolean chatScreenSized, int color) {
        // Only the owner, field, renderer, row count and sizing flag are kept; the client, slash,
        // empty-field, index-offset and colour arguments are ignored, while Minecraft's suggestor
        // uses them.
        this.field_21598 = owner;
        this.field_21599 = textField;
        this.field_21600 = textRenderer;
        this.field_21604 = maxSuggestionSize;
        this.field_21605 = chatScreenSized;
    }

    public void method_23933(boolean windowActive) {
        this.windowActive = windowActive;
        if (!windowActive) field_21612 = null;
    }

    /** refresh: the words of the client command tree that complete the last word typed after "/". */
    public void method_23934() {
        String text = field_21599.method_1882();
        field_21612 = null;
        // Only literal words of the client command tree are suggested here, while Minecraft's
        // suggestor asks the full command dispatcher for completions, argument suggestions
        // included.
        CommandDispatcher<FabricClientCommandSource> dispatcher = ClientCommandManager.getActiveDispatcher();
        if (!windowActive || !text.startsWith("/") || dispatcher == null) return;
        pendingStart = text.lastIndexOf(' ') + 1;
        if (pendingStart == 0) pendingStart = 1;
        CommandNode<FabricClientCommandSource> node = dispatcher.getRoot();
        for (String word : text.substring(1, pendingStart).split(" ")) {
            if (word.isEmpty()) continue;
            node = node.getChildren().stream().filter(child -> child.standInType() == null && child.getName().equals(word)).findFirst().orElse(null);
            if (node == null) return;
        }
        String partial = text.substring(pendingStart);
        List<String> words = new ArrayList<>();
        for (CommandNode<FabricClientCommandSource> child : node.getChildren()) {
            if (child.standInType() == null && child.getName().startsWith(partial) && !child.getName().equals(partial)) words.add(child.getName());
        }
        pending = words;
        if (!words.isEmpty()) method_23920(false);
    }

    /** show: opens the window at the start of the word, above the field. */
    public void method_23920(boolean narrateFirstSuggestion) {
        int width = pending.stream().mapToInt(field_21600::method_1727).max().orElse(0);
        int x = Math.max(0, field_21599.method_46426() + 4 + field_21600.method_1727(field_21599.method_1882().substring(0, pendingStart)));
        int y = field_21605 ? field_21598.field_22790 - ROW_HEIGHT : 72;
        field_21612 = new class_464(x, y, width, List.copyOf(pending), narrateFirstSuggestion);
    }

    public void method_23923(class_332 context, int mouseX, int mouseY) {
        if (field_21612 != null) field_21612.render(context);
    }

    public boolean method_23922(class_11909 click) {
        return field_21612 != null && field_21612.mouseClicked(click.comp_4798(), click.comp_4799());
    }

    public boolean method_23921(double amount) {
        // The scroll is reported as handled while a window is open, but the rows never move,
        // unlike Minecraft's suggestion window, which scrolls through them.
        return field_21612 != null;
    }

    public boolean method_53867() {
        return field_21612 != null;
    }

    /** SuggestionWindow: rows grow upward from y. */
    public class class_464 {
        private final int x;
        private final int y;
        private final int width;
        private final List<String> suggestions;

        public class_464(int x, int y, int width, List<String> suggestions, boolean narrateFirstSuggestion) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.suggestions = suggestions;
        }

        private int rows() {
            return Math.min(suggestions.size(), field_21604);
        }

        void render(class_332 context) {
            int top = y - rows() * ROW_HEIGHT;
            context.method_25294(x - 1, top - 1, x + width + 1, y, 0xD0000000);
            for (int i = 0; i < rows(); i++) {
                context.method_51433(field_21600, suggestions.get(i), x, top + i * ROW_HEIGHT + 2, 0xFFAAAAAA, true);
            }
        }

        boolean mouseClicked(double mouseX, double mouseY) {
            int top = y - rows() * ROW_HEIGHT;
            if (mouseX < x || mouseX >= x + width || mouseY < top || mouseY >= y) return false;
            String text = field_21599.method_1882();
            field_21599.method_1852(text.substring(0, pendingStart) + suggestions.get((int) ((mouseY - top) / ROW_HEIGHT)));
            return true;
        }
    }
}
