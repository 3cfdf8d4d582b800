// Stand-in for Minecraft's OrderedText (intermediary class_5481): styled code points visited in display order.
package net.minecraft;

@FunctionalInterface
public interface class_5481 {
    class_5481 field_26385 = visitor -> true;

    boolean accept(class_5224 visitor);

    static class_5481 method_30741(int codePoint, class_2583 style) {
        return visitor -> visitor.accept(0, style, codePoint);
    }
}
