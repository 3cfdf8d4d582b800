/*
 * Shows a message's original text beside a translation of it, with language fields and buttons to
 * translate, copy, insert, open Google Translate and close. Every position comes from a
 * ScreenLayout that layout() computes for the current screen size, font height and
 * advanced-settings flag and caches; method_25426 places widgets in its regions and method_25394
 * redraws the panel and text boxes from the same layout each frame. Translation runs
 * asynchronously through TranslationService: pendingTranslation marks the live request, its
 * outcome is applied on the client thread, and updateButtonStates then re-gates the buttons from
 * translatedText, pendingTranslation and the config. Wrapped lines for both boxes are memoised in
 * a WrappedTextCache.
 */
package ru.renvovio.customchat.layout

import java.net.URI
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.concurrent.CompletableFuture

import net.minecraft.class_11908
import net.minecraft.class_156
import net.minecraft.class_2561
import net.minecraft.class_2960
import net.minecraft.class_310
import net.minecraft.class_332
import net.minecraft.class_342
import net.minecraft.class_4185
import net.minecraft.class_437
import net.minecraft.class_5250
import net.minecraft.class_5481
import org.lwjgl.glfw.GLFW

import ru.renvovio.customchat.client.config.ChatSettings
import ru.renvovio.customchat.client.config.ConfigHolder

/**
 * parent is the screen restored on close and on insert, and the only receiver of inserted text
 * when it is a CustomChatScreen; originalText never changes and is both shown and sent for
 * translation.
 */
class CopyPromptScreen(private val parent: class_437?, private val originalText: String) : class_437(class_2561.method_43471("screen.custom_chat.translation.title")) {
    private var sourceField: class_342? = null
    private var targetField: class_342? = null
    private var translateButton: class_4185? = null
    private var copyButton: class_4185? = null
    private var insertButton: class_4185? = null
    /**
     * What the result box shows: the no-result placeholder, a status or error key, or the
     * translated text itself.
     */
    private var resultText: class_5250 = class_2561.method_43471("screen.custom_chat.translation.no_result")
    /**
     * Holds only a usable translation and is blank in every other state; copy and insert are
     * enabled only while it is not blank.
     */
    private var translatedText: String = ""
    /**
     * Identity of the request in flight, or null when none; a completion is applied only if its
     * future is still this exact object.
     */
    private var pendingTranslation: CompletableFuture<TranslationResult>? = null
    private val uiRuntime: LayoutRenderer = LayoutRenderer()
    private val layoutEngine: ChatLayoutCalculator = ChatLayoutCalculator()
    /**
     * layoutCacheKey and cachedLayout are always written together in layout(), so a matching key
     * means the stored layout fits the current screen.
     */
    private var layoutCacheKey: TranslationLayoutKey? = null
    private var cachedLayout: ScreenLayout? = null
    private val wrappedTextCache: WrappedTextCache = WrappedTextCache()

    override fun method_25426() {
        uiRuntime.reset()
        val layout: ScreenLayout = layout()
        // The source field exists only with advanced settings on; otherwise sourceField stays null
        // and translate() sends "auto".
        val showSourceLanguage: Boolean = this.isAdvancedSettings
        val sourceRegion: UiRect = layout.getRegion(TRANSLATION_SOURCE_FIELD)
        val targetRegion: UiRect = layout.getRegion(TRANSLATION_TARGET_FIELD)

        if (showSourceLanguage) {
            // Sizes are raised to at least 1 so a collapsed region still gives a valid widget; the
            // flags below hide it instead.
            val source = class_342(this.field_22793, sourceRegion.left, sourceRegion.top, sourceRegion.width.coerceAtLeast(1), sourceRegion.height.coerceAtLeast(1), class_2561.method_43471("config.custom_chat.translation.source_language"))
            source.method_1880(16)
            source.method_1852(ConfigHolder.config.translationSourceLanguage)
            source.method_47404(class_2561.method_43470("auto"))
            // Both flags follow the region: an empty region turns both off, so the field is
            // neither drawn nor usable.
            val hasSource: Boolean = !sourceRegion.isEmpty
            source.field_22764 = hasSource
            source.field_22763 = hasSource
            this.sourceField = this.method_37063(source)
        } else {
            this.sourceField = null
        }

        val target = class_342(this.field_22793, targetRegion.left, targetRegion.top, targetRegion.width.coerceAtLeast(1), targetRegion.height.coerceAtLeast(1), class_2561.method_43471("config.custom_chat.translation.target_language"))
        target.method_1880(16)
        // Starts from the configured target language, else the client language code, else "ru".
        target.method_1852(this.defaultTargetLanguage())
        target.method_47404(class_2561.method_43470("ru"))
        val hasTarget: Boolean = !targetRegion.isEmpty
        target.field_22764 = hasTarget
        target.field_22763 = hasTarget
        this.targetField = this.method_37063(target)

        val buttonLabels: List<class_5250> = listOf<class_5250>(
            class_2561.method_43471("screen.custom_chat.translation.copy"),
            class_2561.method_43471("screen.custom_chat.translation.insert"),
            class_2561.method_43471("screen.custom_chat.translation.open_google"),
            class_2561.method_43471("screen.custom_chat.translation.close")
        )
        val copyRegion: UiRect = layout.getRegion(TRANSLATION_COPY_BUTTON)
        val insertRegion: UiRect = layout.getRegion(TRANSLATION_INSERT_BUTTON)
        val googleRegion: UiRect = layout.getRegion(TRANSLATION_GOOGLE_BUTTON)
        val closeRegion: UiRect = layout.getRegion(TRANSLATION_CLOSE_BUTTON)
        val translateRegion: UiRect = layout.getRegion(TRANSLATION_TRANSLATE_BUTTON)

        this.translateButton = this.method_37063(
            class_4185.method_46430(class_2561.method_43471("screen.custom_chat.translation.translate")) { this.translate() }
                .method_46434(translateRegion.left, translateRegion.top, translateRegion.width.coerceAtLeast(1), translateRegion.height.coerceAtLeast(1))
                .method_46431()
        )
        // Only field_22764 is set here; field_22763 for translate, copy and insert is decided by
        // updateButtonStates at the end of this method.
        this.translateButton?.field_22764 = !translateRegion.isEmpty
        this.copyButton = this.method_37063(
            class_4185.method_46430(buttonLabels.get(0)) { this.copyTranslation() }
                .method_46434(copyRegion.left, copyRegion.top, copyRegion.width.coerceAtLeast(1), copyRegion.height.coerceAtLeast(1))
                .method_46431()
        )
        this.copyButton?.field_22764 = !copyRegion.isEmpty
        this.insertButton = this.method_37063(
            class_4185.method_46430(buttonLabels.get(1)) { this.insertTranslation() }
                .method_46434(insertRegion.left, insertRegion.top, insertRegion.width.coerceAtLeast(1), insertRegion.height.coerceAtLeast(1))
                .method_46431()
        )
        this.insertButton?.field_22764 = !insertRegion.isEmpty
        val googleTranslate: class_4185 = this.method_37063(
            class_4185.method_46430(buttonLabels.get(2)) { this.openGoogleTranslate() }
                .method_46434(googleRegion.left, googleRegion.top, googleRegion.width.coerceAtLeast(1), googleRegion.height.coerceAtLeast(1))
                .method_46431()
        )
        googleTranslate.field_22764 = !googleRegion.isEmpty
        // updateButtonStates never touches the Google and close buttons, so both flags are fixed
        // here from their regions.
        googleTranslate.field_22763 = googleTranslate.field_22764
        val close: class_4185 = this.method_37063(
            class_4185.method_46430(buttonLabels.get(3)) { this.method_25419() }
                .method_46434(closeRegion.left, closeRegion.top, closeRegion.width.coerceAtLeast(1), closeRegion.height.coerceAtLeast(1))
                .method_46431()
        )
        close.field_22764 = !closeRegion.isEmpty
        close.field_22763 = close.field_22764

        // Shows the disabled reason, if any, before the button states are computed from the same
        // config and from translatedText.
        this.loadConfiguredResult()
        this.updateButtonStates()
    }

    override fun method_25394(graphics: class_332, mouseX: Int, mouseY: Int, partialTick: Float) {
        val layout: ScreenLayout = layout()
        // The layout is handed to uiRuntime each frame before any drawing, so its renderer works
        // from the same regions as this method.
        uiRuntime.layoutSnapshot = layout
        // The finally block runs uiRuntime.render even when a drawing step throws.
        try {
            this.fillBackground(graphics)
            this.drawPanel(graphics)
            // Title is centred on half the screen width at TITLE_Y.
            graphics.method_27534(this.field_22793, this.field_22785, this.field_22789 / 2, TITLE_Y, 0xFFFFFFFF.toInt())

            val originalRegion: UiRect = layout.getRegion(TRANSLATION_ORIGINAL_BOX)
            if (!originalRegion.isEmpty) {
                // Section labels sit LABEL_OFFSET (12) pixels above the top of their box.
                this.drawLabel(graphics, "screen.custom_chat.translation.original", originalRegion.top - LABEL_OFFSET)
                this.drawTextBox(graphics, originalRegion, this.originalLines())
            }
            this.drawFieldLabels(graphics)
            this.drawPrivacyWarning(graphics)
            val resultRegion: UiRect = layout.getRegion(TRANSLATION_RESULT_BOX)
            if (!resultRegion.isEmpty) {
                this.drawLabel(graphics, "screen.custom_chat.translation.result", resultRegion.top - LABEL_OFFSET)
                this.drawTextBox(graphics, resultRegion, this.resultLines())
            }
            // Called after the custom drawing, so whatever the base class draws lands on top of
            // the panel and boxes.
            super.method_25394(graphics, mouseX, mouseY, partialTick)
        } finally {
            uiRuntime.render(graphics)
        }
    }

    /**
     * Left empty, so the base background is not drawn; fillBackground covers the whole screen
     * instead.
     */
    override fun method_25420(graphics: class_332, mouseX: Int, mouseY: Int, partialTick: Float) {
    }

    override fun method_25404(keyEvent: class_11908): Boolean {
        // Escape goes through method_25419, so the pending request is dropped and the parent
        // screen is restored.
        if (keyEvent.method_74228() == GLFW.GLFW_KEY_ESCAPE) {
            this.method_25419()
            return true
        }
        return super.method_25404(keyEvent)
    }

    override fun method_25419() {
        // Clearing the request makes any late completion fail the identity check in translate()
        // and be discarded.
        this.pendingTranslation = null
        this.field_22787?.method_1507(this.parent)
    }

    private fun translate() {
        // When the config disables translation, the reason key is shown and no request is sent.
        val disabledReason: String? = TranslationService.getDisabledReason(ConfigHolder.config)
        if (disabledReason != null) {
            this.translatedText = ""
            this.resultText = class_2561.method_43471(disabledReason)
            this.updateButtonStates()
            return
        }
        // A missing or blank source field becomes "auto"; with advanced settings off, sourceField
        // is null and this always yields "auto".
        var sourceLanguage = this.sourceField?.method_1882()?.let { it.ifBlank { "auto" } } ?: "auto"
        val targetInput = this.targetField?.method_1882()
        // A blank target falls back to defaultTargetLanguage, the same value the field starts
        // with.
        val targetLanguage: String = if (targetInput.isNullOrBlank()) this.defaultTargetLanguage() else targetInput

        this.resultText = class_2561.method_43471("screen.custom_chat.translation.translating")
        this.translatedText = ""
        val future: CompletableFuture<TranslationResult> = TranslationService.translate(this.originalText, sourceLanguage, targetLanguage)
        // Stored before updateButtonStates so the translate button is disabled while this request
        // runs.
        this.pendingTranslation = future
        this.updateButtonStates()

        // The callback can run on whatever thread completes the future, so all screen state is
        // changed only inside minecraft.execute.
        future.whenComplete { result: TranslationResult?, throwable: Throwable? ->
            val minecraft: class_310 = this.field_22787 ?: return@whenComplete
            minecraft.execute {
                // Ignore results of superseded requests or after the screen was left
                if (this.pendingTranslation !== future || minecraft.field_1755 !== this) {
                    return@execute
                }
                // Cleared first so updateButtonStates re-enables translate once the outcome is
                // shown.
                this.pendingTranslation = null
                // An exception or a null result both show the generic failed key and leave copy
                // and insert disabled.
                if (throwable != null || result == null) {
                    this.translatedText = ""
                    this.resultText = class_2561.method_43471("screen.custom_chat.translation.failed")
                } else {
                    this.applyResult(result)
                }
                this.updateButtonStates()
            }
        }
    }

    /**
     * Order of checks: disabled, then messageKey, then isSuccess. A result carrying a messageKey
     * shows that key and leaves translatedText blank even when it also reports success.
     */
    private fun applyResult(result: TranslationResult) {
        val messageKey: String? = result.messageKey
        if (result.disabled) {
            this.translatedText = ""
            this.resultText = class_2561.method_43471("screen.custom_chat.translation.disabled")
            return
        }
        if (messageKey != null) {
            this.translatedText = ""
            this.resultText = class_2561.method_43471(messageKey)
            return
        }
        if (result.isSuccess) {
            this.translatedText = result.translatedText
            this.resultText = class_2561.method_43470(this.translatedText)
        } else {
            this.translatedText = ""
            this.resultText = class_2561.method_43471("screen.custom_chat.translation.failed")
        }
    }

    /**
     * Copies only a non-blank translation, through field_1774 of the client; without a client
     * nothing happens.
     */
    private fun copyTranslation() {
        if (this.translatedText.isNotBlank()) {
            val clipboard = this.field_22787?.field_1774
            clipboard?.method_1455(this.translatedText)
        }
    }

    /**
     * Returns to the parent first, then hands the text over only if the parent is a
     * CustomChatScreen; updateButtonStates already disables the button for any other parent.
     */
    private fun insertTranslation() {
        if (!this.translatedText.isBlank()) {
            val callback: class_437? = this.parent
            val minecraft: class_310? = this.field_22787
            minecraft?.method_1507(callback)
            if (callback is CustomChatScreen) {
                callback.insertTextFromTranslation(this.translatedText)
            }
        }
    }

    /**
     * Builds a Google Translate URL with sl=auto, ignoring the source field, and the target
     * falling back as in translate(); both values are UTF-8 URL-encoded, so target "de" and text
     * "hi there" give tl=de&text=hi+there.
     */
    private fun openGoogleTranslate() {
        val targetInput = this.targetField?.method_1882() ?: ""
        val targetLanguage = targetInput.ifBlank { this.defaultTargetLanguage() }
        val url = URI.create(
            "https://translate.google.com/?sl=auto&tl=" + URLEncoder.encode(targetLanguage, StandardCharsets.UTF_8) +
                "&text=" + URLEncoder.encode(this.originalText, StandardCharsets.UTF_8) +
                "&op=translate"
        )
        class_156.method_668().method_673(url)
    }

    /**
     * Translate needs its button shown, no request pending and translation not disabled; copy
     * needs a non-blank translation; insert also needs a CustomChatScreen parent. Each is enabled
     * only if field_22764 is already true.
     */
    private fun updateButtonStates() {
        val config: ChatSettings = ConfigHolder.config
        this.translateButton?.field_22763 = this.translateButton?.field_22764 == true && this.pendingTranslation == null && TranslationService.getDisabledReason(config) == null
        val hasTranslatedText: Boolean = !this.translatedText.isBlank()
        this.copyButton?.field_22763 = this.copyButton?.field_22764 == true && hasTranslatedText
        this.insertButton?.field_22763 = this.insertButton?.field_22764 == true && hasTranslatedText && this.parent is CustomChatScreen
    }

    /**
     * Only acts when translation is disabled; otherwise resultText keeps its initial no-result
     * placeholder.
     */
    private fun loadConfiguredResult() {
        val disabledReason: String? = TranslationService.getDisabledReason(ConfigHolder.config)
        if (disabledReason != null) {
            this.translatedText = ""
            this.resultText = class_2561.method_43471(disabledReason)
        }
    }

    /**
     * Takes the configured target, else the client language code cut at the first '_' and then
     * '-', so "en_us" gives "en" and "pt-BR" gives "pt"; with no client language the result is
     * "ru".
     */
    private fun defaultTargetLanguage(): String {
        val configured: String = ConfigHolder.config.translationTargetLanguage
        if (configured.isNotBlank()) {
            return configured
        }

        val selectedLanguage = this.field_22787?.method_1526()?.method_4669()
        val languageCode = selectedLanguage?.substringBefore('_')?.substringBefore('-')
        return if (languageCode.isNullOrBlank()) "ru" else languageCode
    }

    private fun originalLines(): List<class_5481> {
        val component: class_5250 = class_2561.method_43470(this.originalText)
        return this.wrapText(component, this.originalBoxHeight)
    }

    private fun resultLines(): List<class_5481> {
        return this.wrapText(this.resultText, this.resultBoxHeight)
    }

    /**
     * The cache key holds the text, wrap width, box height, client language and
     * LogMetrics.currentRevision(), so a change in any of them wraps the text again instead of
     * reusing stale lines.
     */
    private fun wrapText(text: class_2561, boxHeight: Int): List<class_5481> {
        // Wrap width is the content width minus both text-box paddings (12) and both panel
        // paddings (24); content width 500 wraps at 464.
        val width: Int = (this.contentWidth - (TEXT_BOX_PADDING * 2) - (PANEL_PADDING * 2)).coerceAtLeast(1)
        val languageCode = this.field_22787?.method_1526()?.method_4669() ?: ""
        val key = WrappedTextKey(
            text,
            width,
            boxHeight,
            languageCode,
            LogMetrics.currentRevision()
        )
        val cachedLines: List<class_5481>? = wrappedTextCache.get(key)
        if (cachedLines != null) {
            return cachedLines
        }

        // Lines that fit: (boxHeight - 12) / 11, at least 1; a 100-pixel box holds 88 / 11 = 8
        // lines, and longer text is cut there.
        val maxLines: Int = Math.max(1, (boxHeight - (TEXT_BOX_PADDING * 2)) / LINE_STEP)
        // An empty wrap is replaced by one field_26385 element so the list is never empty.
        val lines = this.field_22793.method_1728(text, width).take(maxLines).ifEmpty { listOf(class_5481.field_26385) }
        wrappedTextCache.put(key, lines)
        return lines
    }

    private fun fillBackground(graphics: class_332) {
        graphics.method_25294(0, 0, this.field_22789, this.field_22790, SCREEN_BACKGROUND_COLOR)
    }

    private fun drawPanel(graphics: class_332) {
        // Draws the tinted stretched panel texture, then method_73198 over the same rectangle with
        // PANEL_BORDER_COLOR.
        val panel: UiRect = this.layout().getRegion(TRANSLATION_PANEL)
        val left: Int = panel.left
        val top: Int = panel.top
        val right: Int = panel.right
        val bottom: Int = panel.bottom
        drawTexturedBox(graphics, TRANSLATION_PANEL_TEXTURE, left, top, right, bottom, PANEL_BACKGROUND_COLOR, PANEL_TEXTURE_SIZE, PANEL_TEXTURE_SIZE)
        graphics.method_73198(left, top, right - left, bottom - top, PANEL_BORDER_COLOR)
    }

    private fun drawLabel(graphics: class_332, key: String, y: Int) {
        graphics.method_27535(this.field_22793, class_2561.method_43471(key), this.contentX + PANEL_PADDING, y, 0xFFE2E8F0.toInt())
    }

    private fun drawFieldLabels(graphics: class_332) {
        val layout: ScreenLayout = this.layout()
        val showSourceLanguage: Boolean = this.isAdvancedSettings
        val sourceRegion: UiRect = layout.getRegion(TRANSLATION_SOURCE_FIELD)
        val targetRegion: UiRect = layout.getRegion(TRANSLATION_TARGET_FIELD)
        if (showSourceLanguage && !sourceRegion.isEmpty) {
            graphics.method_27535(this.field_22793, class_2561.method_43471("config.custom_chat.translation.source_language"), sourceRegion.left, sourceRegion.top - LABEL_OFFSET, 0xFFE2E8F0.toInt())
        }
        if (!targetRegion.isEmpty) {
            graphics.method_27535(this.field_22793, class_2561.method_43471("config.custom_chat.translation.target_language"), targetRegion.left, targetRegion.top - LABEL_OFFSET, 0xFFE2E8F0.toInt())
        }
    }

    private fun drawPrivacyWarning(graphics: class_332) {
        // Two translatable keys joined by a single space and wrapped to the content width less
        // both panel paddings.
        val warning: class_5250 = class_2561.method_43471("config.custom_chat.translation.privacy_warning").method_27661()
            .method_10852(class_2561.method_43470(" "))
            .method_10852(class_2561.method_43471("config.custom_chat.translation.google_privacy_warning"))
        val layout: ScreenLayout = this.layout()
        val content: UiRect = layout.getRegion(TRANSLATION_CONTENT)
        val lines = this.field_22793.method_1728(warning, (content.width - PANEL_PADDING * 2).coerceAtLeast(1))
        val y: Int = layout.getMetric(TRANSLATION_PRIVACY_Y)
        // A negative privacy metric, or a first line that would run past the content's bottom,
        // skips the warning entirely.
        if (y < 0 || y + this.field_22793.field_2000 > content.bottom) {
            return
        }
        // NORMAL layout shows up to 3 warning lines, every other mode up to 2.
        val maxLines: Int = if (layout.mode == LayoutMode.NORMAL) 3 else 2
        lines.take(maxLines).forEachIndexed { index: Int, line: class_5481 ->
            graphics.method_35720(this.field_22793, line, content.left + PANEL_PADDING, y + index * LINE_STEP, -278748)
        }
    }

    private fun drawTextBox(graphics: class_332, region: UiRect, lines: List<class_5481>) {
        if (region.isEmpty) {
            return
        }
        val left: Int = region.left
        val top: Int = region.top
        val right: Int = region.right
        val bottom: Int = region.bottom
        drawTexturedBox(graphics, TRANSLATION_BOX_TEXTURE, left, top, right, bottom, BOX_BACKGROUND_COLOR, PANEL_TEXTURE_SIZE, PANEL_TEXTURE_SIZE)
        graphics.method_73198(left, top, right - left, bottom - top, BOX_BORDER_COLOR)
        val textLeft: Int = left + TEXT_BOX_PADDING
        val textTop: Int = top + TEXT_BOX_PADDING
        uiRuntime.scissorStack.withScissor(graphics, region.inset(UiInsets.uniform(TEXT_BOX_PADDING))) {
            lines.forEachIndexed { index: Int, line: class_5481 ->
                val y: Int = textTop + index * LINE_STEP
                if (y + this.field_22793.field_2000 <= bottom - TEXT_BOX_PADDING) {
                    graphics.method_35720(this.field_22793, line, textLeft, y, 0xFFFFFFFF.toInt())
                    // Counts each drawn line in uiRuntime's debug stats.
                    uiRuntime.debugStats.renderedTextLineCount++
                }
            }
        }
    }

    /**
     * Paints the texture stretched over the rectangle with the given tint, passing the client's
     * method_1478 result, which is null without a client.
     */
    private fun drawTexturedBox(graphics: class_332, texture: class_2960, left: Int, top: Int, right: Int, bottom: Int, tint: Int, textureWidth: Int, textureHeight: Int) {
        val painter: TextureRenderer = this.uiRuntime.texturePainter
        painter.draw(
            graphics,
            this.field_22787?.method_1478(),
            UiRect.of(left, top, right - left, bottom - top),
            UiTextureSpec(
                texture,
                textureWidth,
                textureHeight,
                TextureMode.STRETCH,
                null,
                null,
                tint,
                false,
                false
            )
        )
    }

    private val isAdvancedSettings: Boolean
        get() = ConfigHolder.config.translationAdvancedSettings

    /**
     * contentX through resultBoxHeight each call layout(), which only rebuilds when its cache key
     * changes.
     */
    private val contentX: Int
        get() = this.layout().getRegion(TRANSLATION_CONTENT).left

    private val contentWidth: Int
        get() = this.layout().getRegion(TRANSLATION_CONTENT).width

    private val originalBoxHeight: Int
        get() = this.layout().getRegion(TRANSLATION_ORIGINAL_BOX).height

    private val resultBoxHeight: Int
        get() = this.layout().getRegion(TRANSLATION_RESULT_BOX).height

    /**
     * Rebuilt only when screen width, height, font height or the advanced flag differ from the
     * last call; each rebuild is counted in the debug stats.
     */
    private fun layout(): ScreenLayout {
        val key = TranslationLayoutKey(this.field_22789, this.field_22790, this.field_22793.field_2000, this.isAdvancedSettings)
        if (this.layoutCacheKey == key && this.cachedLayout != null) {
            return cachedLayout!!
        }

        // The translate button's width is the width of its label text plus 36.
        val calculatedLayout: ScreenLayout = layoutEngine.calculateTranslationLayout(
            ChatLayoutCalculator.TranslationRequest(
                this.field_22789,
                this.field_22790,
                this.field_22793.field_2000,
                this.isAdvancedSettings,
                this.field_22793.method_27525(class_2561.method_43471("screen.custom_chat.translation.translate")) + 36,
                SIDE_MARGIN,
                MAX_PANEL_WIDTH,
                PANEL_PADDING,
                PANEL_OUTER_PADDING,
                TEXT_BOX_PADDING,
                TITLE_Y,
                ORIGINAL_BOX_Y,
                LANGUAGE_FIELDS_Y,
                TEXT_FIELD_HEIGHT,
                PRIVACY_WARNING_Y,
                TRANSLATE_BUTTON_Y,
                BUTTON_HEIGHT,
                BUTTON_GAP,
                BUTTON_ROW_GAP,
                BOTTOM_MARGIN,
                MAX_BOTTOM_BUTTON_WIDTH,
                LINE_STEP
            )
        )
        this.layoutCacheKey = key
        this.cachedLayout = calculatedLayout
        uiRuntime.debugStats.layoutRebuildCount++
        return calculatedLayout
    }

    /**
     * Everything layout() depends on apart from the constants; data-class equality decides the
     * cache hit.
     */
    private data class TranslationLayoutKey(val width: Int, val height: Int, val fontHeight: Int, val showSourceLanguage: Boolean)

    /**
     * Data-class equality over all five fields decides hits in WrappedTextCache.
     */
    data class WrappedTextKey(val text: class_2561, val width: Int, val boxHeight: Int, val language: String, val resourceRevision: Int)

    private companion object {
        val TRANSLATION_PANEL_TEXTURE: class_2960 =
            class_2960.method_60655("custom-chat", "textures/r/d/1c0d11f069ea9cb.png")
        val TRANSLATION_BOX_TEXTURE: class_2960 =
            class_2960.method_60655("custom-chat", "textures/r/f/a8ba5e9b9531be7.png")
        /**
         * Pixel sizes and offsets handed to ChatLayoutCalculator; LINE_STEP is also the vertical
         * spacing of wrapped lines here, and LABEL_OFFSET the gap between labels and their boxes.
         */
        const val SIDE_MARGIN: Int = 16
        const val MAX_PANEL_WIDTH: Int = 760
        const val PANEL_PADDING: Int = 12
        const val PANEL_OUTER_PADDING: Int = 12
        const val TEXT_BOX_PADDING: Int = 6
        const val TITLE_Y: Int = 18
        const val LABEL_OFFSET: Int = 12
        const val ORIGINAL_BOX_Y: Int = 48
        const val LANGUAGE_FIELDS_Y: Int = 154
        const val TEXT_FIELD_HEIGHT: Int = 20
        const val PRIVACY_WARNING_Y: Int = 184
        const val TRANSLATE_BUTTON_Y: Int = 214
        const val BUTTON_HEIGHT: Int = 20
        const val BUTTON_GAP: Int = 8
        const val BUTTON_ROW_GAP: Int = 5
        const val BUTTON_TEXT_PADDING: Int = 18
        const val MAX_BOTTOM_BUTTON_WIDTH: Int = 220
        const val BOTTOM_MARGIN: Int = 14
        const val LINE_STEP: Int = 11
        /**
         * Names looked up in the computed ScreenLayout with getRegion, or getMetric for
         * TRANSLATION_PRIVACY_Y.
         */
        const val TRANSLATION_PANEL: String = "translation_panel"
        const val TRANSLATION_CONTENT: String = "translation_content"
        const val TRANSLATION_ORIGINAL_BOX: String = "translation_original_box"
        const val TRANSLATION_SOURCE_FIELD: String = "translation_source_field"
        const val TRANSLATION_TARGET_FIELD: String = "translation_target_field"
        const val TRANSLATION_PRIVACY_Y: String = "translation_privacy_y"
        const val TRANSLATION_TRANSLATE_BUTTON: String = "translation_translate_button"
        const val TRANSLATION_RESULT_BOX: String = "translation_result_box"
        const val TRANSLATION_COPY_BUTTON: String = "translation_copy_button"
        const val TRANSLATION_INSERT_BUTTON: String = "translation_insert_button"
        const val TRANSLATION_GOOGLE_BUTTON: String = "translation_google_button"
        const val TRANSLATION_CLOSE_BUTTON: String = "translation_close_button"
        const val MAX_WRAPPED_TEXT_CACHE_ENTRIES: Int = 4
        const val SCREEN_BACKGROUND_COLOR: Int = 0xF010172A.toInt()
        const val PANEL_BACKGROUND_COLOR: Int = 0x88101A2D.toInt()
        const val BOX_BACKGROUND_COLOR: Int = 0xAA020617.toInt()
        const val BOX_BORDER_COLOR: Int = 0x66364756
        const val PANEL_BORDER_COLOR: Int = 0x445E6AA7
        const val PANEL_TEXTURE_SIZE: Int = 32
    }
}
