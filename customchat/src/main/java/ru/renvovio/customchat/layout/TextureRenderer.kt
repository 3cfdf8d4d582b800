/*
 * Turns a texture spec and a target rectangle into draw calls on the graphics context g. The
 * public entry points end in draw, which resolves the texture through TextureResolver, trying the
 * spec's theme first and then the plain lookup. It then dispatches on the spec's mode to a layout
 * routine. Every layout routine emits its pieces through drawRegion. The only state is
 * resolveCount, which callers can read and reset between frames.
 */
package ru.renvovio.customchat.layout

import kotlin.math.min
import net.minecraft.class_10799
import net.minecraft.class_2960
import net.minecraft.class_3300
import net.minecraft.class_332

/** Converts [UiTextureSpec] to GuiGraphics draw calls. */
class TextureRenderer {
    /**
     * Counts resolve attempts made by draw, including ones that find no texture; empty rectangles
     * return before the increment and are not counted.
     */
    var resolveCount: Long = 0
        private set

    fun resetResolveCount() {
        resolveCount = 0
    }

    /**
     * Takes corner coordinates rather than a size, so x=10, x2=30 becomes a rectangle of width 20,
     * and the texture is always drawn in STRETCH mode.
     */
    fun drawTexture(
        g: class_332,
        resourceManager: class_3300?,
        texture: class_2960,
        x: Int,
        y: Int,
        x2: Int,
        y2: Int,
        sourceWidth: Int,
        sourceHeight: Int,
        fallbackColor: Int,
        fallbackEnabled: Boolean,
    ): Boolean = draw(
        g = g,
        resourceManager = resourceManager,
        rect = UiRect.of(x, y, x2 - x, y2 - y),
        spec = UiTextureSpec(
            texture = texture,
            sourceWidth = sourceWidth,
            sourceHeight = sourceHeight,
            mode = TextureMode.STRETCH,
            fallbackColor = fallbackColor,
            isFallbackEnabled = fallbackEnabled,
        ),
    )

    /**
     * Returns true only when a texture was resolved and drawn in its mode; an empty rectangle or a
     * failed lookup returns false.
     */
    fun draw(
        g: class_332,
        resourceManager: class_3300?,
        rect: UiRect,
        spec: UiTextureSpec,
    ): Boolean {
        if (rect.isEmpty) {
            return false
        }
        resolveCount++
        val theme = spec.theme
        // With a theme, a themed lookup that yields null falls back to the unthemed texture before
        // giving up.
        val resolved = if (theme != null) {
            TextureResolver.resolveThemeTexture(resourceManager, theme, spec.texture) ?: TextureResolver.resolveTexture(resourceManager, spec.texture)
        } else {
            TextureResolver.resolveTexture(resourceManager, spec.texture)
        }
        if (resolved == null) {
            if (spec.isFallbackEnabled) {
                enableScissor(g, rect, spec.fallbackColor)
            }
            return false
        }
        // The fallback color is passed to enableScissor before the texture is drawn, so it is
        // emitted first even when resolution succeeds.
        if (spec.isFallbackEnabled) {
            enableScissor(g, rect, spec.fallbackColor)
        }
        when (spec.mode) {
            TextureMode.STRETCH -> drawStretched(g, resolved, rect, spec)
            TextureMode.FIXED -> drawFixed(g, resolved, rect, spec)
            TextureMode.NINE_SLICE -> drawNineSlice(g, resolved, rect, spec)
            TextureMode.TILE -> drawTiled(g, resolved, rect, spec)
        }
        return true
    }

    /**
     * Maps the whole source image onto the rectangle, scaling it to the rectangle's width and
     * height.
     */
    private fun drawStretched(g: class_332, texture: class_2960, rect: UiRect, spec: UiTextureSpec) {
        g.method_25302(class_10799.field_56883, texture, rect.left, rect.top, 0f, 0f, rect.width, rect.height, spec.sourceWidth, spec.sourceHeight, spec.sourceWidth, spec.sourceHeight)
    }

    /**
     * Draws at one-to-one scale from the source's top-left, cropped to whichever is smaller of the
     * rectangle and the source.
     */
    private fun drawFixed(g: class_332, texture: class_2960, rect: UiRect, spec: UiTextureSpec) {
        val w = min(rect.width, spec.sourceWidth)
        val h = min(rect.height, spec.sourceHeight)
        drawRegion(g, texture, rect.left, rect.top, w, h, 0, 0, w, h, spec)
    }

    /**
     * Repeats the source from the top-left; edge tiles are cut short, so width 40 with source
     * width 16 gives tiles of 16, 16 and 8.
     */
    private fun drawTiled(g: class_332, texture: class_2960, rect: UiRect, spec: UiTextureSpec) {
        var y = rect.top
        while (y < rect.bottom) {
            val h = min(spec.sourceHeight, rect.bottom - y)
            var x = rect.left
            while (x < rect.right) {
                val w = min(spec.sourceWidth, rect.right - x)
                drawRegion(g, texture, x, y, w, h, 0, 0, w, h, spec)
                x += w
            }
            y += h
        }
    }

    private fun drawNineSlice(g: class_332, texture: class_2960, rect: UiRect, spec: UiTextureSpec) {
        val b = clampInsets(spec.sourceWidth, spec.sourceHeight, spec.borderInsets ?: UiInsets.NONE)
        // Each side may take at most half the rectangle, with the opposite side taking the rest.
        // For example, insets of 4 on a 6×20 rectangle give l=3, r=3, t=4, bot=4, centerW=0 and
        // centerH=12.
        val l = min(b.left, rect.width / 2)
        val r = min(b.right, rect.width - l)
        val t = min(b.top, rect.height / 2)
        val bot = min(b.bottom, rect.height - t)
        // The source centre spans what the clamped insets leave; it is stretched over the
        // destination centre.
        val uCenterW = (spec.sourceWidth - b.left - b.right).coerceAtLeast(0)
        val vCenterH = (spec.sourceHeight - b.top - b.bottom).coerceAtLeast(0)
        val centerW = (rect.width - l - r).coerceAtLeast(0)
        val centerH = (rect.height - t - bot).coerceAtLeast(0)

        // Corners map the full source corner into the possibly shrunk destination corner, so
        // narrow rectangles scale corners down rather than cropping them.
        drawRegion(g, texture, rect.left, rect.top, l, t, 0, 0, b.left, b.top, spec)
        drawRegion(g, texture, rect.right - r, rect.top, r, t, spec.sourceWidth - b.right, 0, b.right, b.top, spec)
        drawRegion(g, texture, rect.left, rect.bottom - bot, l, bot, 0, spec.sourceHeight - b.bottom, b.left, b.bottom, spec)
        drawRegion(g, texture, rect.right - r, rect.bottom - bot, r, bot, spec.sourceWidth - b.right, spec.sourceHeight - b.bottom, b.right, b.bottom, spec)
        drawRegion(g, texture, rect.left + l, rect.top, centerW, t, b.left, 0, uCenterW, b.top, spec)
        drawRegion(g, texture, rect.left + l, rect.bottom - bot, centerW, bot, b.left, spec.sourceHeight - b.bottom, uCenterW, b.bottom, spec)
        drawRegion(g, texture, rect.left, rect.top + t, l, centerH, 0, b.top, b.left, vCenterH, spec)
        drawRegion(g, texture, rect.right - r, rect.top + t, r, centerH, spec.sourceWidth - b.right, b.top, b.right, vCenterH, spec)
        if (spec.isDrawNineSliceCenter) {
            drawRegion(g, texture, rect.left + l, rect.top + t, centerW, centerH, b.left, b.top, uCenterW, vCenterH, spec)
        }
    }

    @Suppress("LongParameterList")
    private fun drawRegion(
        g: class_332,
        texture: class_2960,
        x: Int,
        y: Int,
        w: Int,
        h: Int,
        u: Int,
        v: Int,
        regionWidth: Int,
        regionHeight: Int,
        spec: UiTextureSpec,
    ) {
        // Skips any piece with zero destination or source size, such as collapsed centres or zero
        // insets, so no draw call is made for it.
        if (w > 0 && h > 0 && regionWidth > 0 && regionHeight > 0) {
            g.method_25302(class_10799.field_56883, texture, x, y, u.toFloat(), v.toFloat(), w, h, regionWidth, regionHeight, spec.sourceWidth, spec.sourceHeight)
        }
    }

    /**
     * Passes the rectangle's edges and the given color to method_25294.
     */
    private fun enableScissor(g: class_332, rect: UiRect, color: Int) {
        g.method_25294(rect.left, rect.top, rect.right, rect.bottom, color)
    }
}
