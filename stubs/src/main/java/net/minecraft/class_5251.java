// Stand-in for Minecraft's TextColor (intermediary class_5251): an RGB colour value.
package net.minecraft;

public final class class_5251 {
    private final int rgb;

    private class_5251(int rgb) {
        this.rgb = rgb & 0xFFFFFF;
    }

    public static class_5251 method_27717(int rgb) {
        return new class_5251(rgb);
    }

    public int method_27716() {
        return rgb;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof class_5251 color && color.rgb == rgb;
    }

    @Override
    public int hashCode() {
        return rgb;
    }

    @Override
    public String toString() {
        return String.format("#%06X", rgb);
    }
}
