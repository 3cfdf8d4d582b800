// Stand-in for Minecraft's DrawContext (intermediary class_332): draws fills, outlines and text with Java2D onto an image,
// and keeps the drawn strings in order so a screen can be read back. Textures are missing art and draw nothing.
package net.minecraft;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Optional;

public class class_332 {
    private final BufferedImage image;
    private final Graphics2D graphics;
    private final Deque<Rectangle> scissors = new ArrayDeque<>();
    private final List<String> drawnText = new ArrayList<>();
    private final List<int[]> drawnPositions = new ArrayList<>();

    public class_332(int width, int height) {
        image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        graphics = image.createGraphics();
        graphics.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 10));
        graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
    }

    public BufferedImage image() {
        return image;
    }

    public List<String> drawnText() {
        return drawnText;
    }

    /** Where each drawn string starts, as {x, y}, in the order of drawnText. */
    public List<int[]> drawnPositions() {
        return drawnPositions;
    }

    /** getScaledWindowWidth */
    public int method_51421() {
        return image.getWidth();
    }

    /** getScaledWindowHeight */
    public int method_51443() {
        return image.getHeight();
    }

    /** fill */
    public void method_25294(int x1, int y1, int x2, int y2, int color) {
        graphics.setColor(new Color(color, true));
        graphics.fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    /** drawStrokedRectangle: a one-pixel outline. */
    public void method_73198(int x, int y, int width, int height, int color) {
        method_25294(x, y, x + width, y + 1, color);
        method_25294(x, y + height - 1, x + width, y + height, color);
        method_25294(x, y + 1, x + 1, y + height - 1, color);
        method_25294(x + width - 1, y + 1, x + width, y + height - 1, color);
    }

    /** drawTexture: a registered texture's region scaled into the rectangle; missing art draws nothing. */
    public void method_25302(RenderPipeline pipeline, class_2960 texture, int x, int y, float u, float v, int width, int height,
                             int regionWidth, int regionHeight, int textureWidth, int textureHeight) {
        class_310 client = class_310.method_1551();
        class_1043 registered = client == null ? null : client.method_1531().standInTexture(texture);
        if (registered == null) return;
        java.awt.image.BufferedImage source = registered.standInImage().standInImage();
        double scaleX = (double) source.getWidth() / textureWidth;
        double scaleY = (double) source.getHeight() / textureHeight;
        graphics.drawImage(source, x, y, x + width, y + height, (int) (u * scaleX), (int) (v * scaleY),
            (int) ((u + regionWidth) * scaleX), (int) ((v + regionHeight) * scaleY), null);
    }

    public void method_27535(class_327 renderer, class_2561 text, int x, int y, int color) {
        method_51439(renderer, text, x, y, color, true);
    }

    public void method_35720(class_327 renderer, class_5481 text, int x, int y, int color) {
        drawOrdered(text, x, y, color);
    }

    public void method_25303(class_327 renderer, String text, int x, int y, int color) {
        method_51433(renderer, text, x, y, color, true);
    }

    public void method_27534(class_327 renderer, class_2561 text, int centerX, int y, int color) {
        method_51439(renderer, text, centerX - renderer.method_27525(text) / 2, y, color, true);
    }

    public void method_25300(class_327 renderer, String text, int centerX, int y, int color) {
        method_51433(renderer, text, centerX - renderer.method_1727(text) / 2, y, color, true);
    }

    public void method_51433(class_327 renderer, String text, int x, int y, int color, boolean shadow) {
        // The renderer and the shadow flag are ignored, so no shadow is drawn; Minecraft draws a
        // darker copy one pixel down and right first.
        record(text, x, y);
        drawString(text, x, y, color);
    }

    public void method_51439(class_327 renderer, class_2561 text, int x, int y, int color, boolean shadow) {
        StringBuilder line = new StringBuilder();
        int[] cursor = {x};
        text.method_27658((style, part) -> {
            line.append(part);
            // A style colour is drawn fully opaque and bold is not rendered; Minecraft keeps the
            // alpha of the color argument and draws bold text.
            drawString(part, cursor[0], y, style.method_10973() != null ? 0xFF000000 | style.method_10973().method_27716() : color);
            cursor[0] += part.codePointCount(0, part.length()) * class_327.CHAR_WIDTH;
            return Optional.empty();
        }, class_2583.field_24360);
        record(line.toString(), x, y);
    }

    private void drawOrdered(class_5481 text, int x, int y, int color) {
        StringBuilder line = new StringBuilder();
        text.accept((index, style, codePoint) -> {
            String character = new String(Character.toChars(codePoint));
            int charColor = style.method_10973() != null ? 0xFF000000 | style.method_10973().method_27716() : color;
            drawString(character, x + line.codePointCount(0, line.length()) * class_327.CHAR_WIDTH, y, charColor);
            line.append(character);
            return true;
        });
        record(line.toString(), x, y);
    }

    /** Text wholly outside the scissor is not seen, so it is not kept. */
    private void record(String text, int x, int y) {
        Rectangle clip = scissors.peek();
        if (clip != null && !clip.intersects(new Rectangle(x, y, Math.max(1, text.length() * class_327.CHAR_WIDTH), 9))) return;
        drawnText.add(text);
        drawnPositions.add(new int[] {x, y});
    }

    private void drawString(String text, int x, int y, int color) {
        graphics.setColor(new Color(color, true));
        for (int i = 0, column = 0; i < text.length(); column++) {
            int codePoint = text.codePointAt(i);
            graphics.drawString(new String(Character.toChars(codePoint)), x + column * class_327.CHAR_WIDTH, y + 8);
            i += Character.charCount(codePoint);
        }
    }

    /** drawTooltip */
    public void method_51434(class_327 renderer, List<class_2561> lines, int x, int y) {
        int width = lines.stream().mapToInt(renderer::method_27525).max().orElse(0);
        // The box is never moved to stay inside the window; Minecraft's tooltip positioner shifts
        // it back on screen when it would overflow an edge.
        int left = x + 12;
        int top = y - 12;
        method_25294(left - 3, top - 3, left + width + 3, top + lines.size() * 10 + 1, 0xF0100010);
        for (int i = 0; i < lines.size(); i++) {
            method_51439(renderer, lines.get(i), left, top + i * 10, 0xFFFFFFFF, true);
        }
    }

    /** drawHoverEvent: the text of a show-text hover as a tooltip. */
    public void method_51441(class_327 renderer, class_2583 style, int x, int y) {
        // Show-item and show-entity hovers draw nothing here, while Minecraft shows the item's
        // tooltip and, with advanced tooltips on, the entity's details; text also wraps at a fixed
        // 200 px rather than at half the window width when that is wider.
        if (style != null && style.method_10969() instanceof class_2568.class_10613 showText) {
            method_51434(renderer, renderer.method_1728(showText.value(), 200).stream()
                .map(line -> (class_2561) orderedToText(line)).toList(), x, y);
        }
    }

    private static class_5250 orderedToText(class_5481 line) {
        class_5250 text = class_2561.method_43473();
        line.accept((index, style, codePoint) -> {
            text.method_10852(class_2561.method_43470(new String(Character.toChars(codePoint))).method_10862(style));
            return true;
        });
        return text;
    }

    public void method_44379(int x1, int y1, int x2, int y2) {
        Rectangle rectangle = new Rectangle(x1, y1, Math.max(0, x2 - x1), Math.max(0, y2 - y1));
        if (!scissors.isEmpty()) rectangle = rectangle.intersection(scissors.peek());
        scissors.push(rectangle);
        graphics.setClip(rectangle);
    }

    public void method_44380() {
        scissors.pop();
        graphics.setClip(scissors.isEmpty() ? null : scissors.peek());
    }
}
