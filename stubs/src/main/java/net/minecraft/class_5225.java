// Stand-in for Minecraft's TextHandler (intermediary class_5225): measuring and wrapping for the stand-in TextRenderer.
package net.minecraft;

import java.util.function.BiConsumer;

public class class_5225 {
    private final class_327 renderer;

    class_5225(class_327 renderer) {
        this.renderer = renderer;
    }

    /** wrapLines: each wrapped line, in order; the flag tells whether a line break ended the previous line. */
    public void method_29971(class_5348 text, int maxWidth, class_2583 style, BiConsumer<class_5348, Boolean> lineConsumer) {
        boolean[] afterBreak = {false};
        renderer.wrap(text, maxWidth, style).forEach(line -> {
            lineConsumer.accept(class_327.visitable(line), afterBreak[0]);
            afterBreak[0] = line.endsWithBreak();
        });
    }

    public float method_30875(class_5481 text) {
        return renderer.method_30880(text);
    }
}
