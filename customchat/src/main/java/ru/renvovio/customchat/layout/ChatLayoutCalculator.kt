/*
 * Computes integer rectangle layouts for four screens (a custom chat panel, a logs view, a
 * settings view and a translation view) from a viewport size plus spacing values passed in request
 * objects. Each calculate method builds a viewport rect, asks LayoutMode.fromSize for a mode,
 * clamps its margins, then derives edges step by step and returns a ScreenLayout holding named
 * rects and named integer positions keyed by the companion constants. The private helpers
 * rectFromEdges and clampedRect turn edges or sizes into rects that never get negative sizes, and
 * splitColumns divides one rect into weighted columns. The class keeps no fields, so the methods
 * share no state and may be called in any order.
 */
package ru.renvovio.customchat.layout

import kotlin.math.max
import kotlin.math.min

/**
 * Holds no fields; every result depends only on the arguments of the call.
 */
public class ChatLayoutCalculator {
    /**
     * Inputs for calculateCustomChatLayout. Most values are clamped before use, so negative or
     * oversized entries shrink rects toward zero size instead of inverting their edges.
     */
    public data class CustomChatRequest(
        public val viewportWidth: Int,
        public val viewportHeight: Int,
        public val preferredPanelWidth: Int,
        public val previewLineCount: Int,
        public val fontHeight: Int,
        public val previewLineStep: Int,
        public val inputPanelHeight: Int,
        public val inputHeaderHeight: Int,
        public val panelMargin: Int,
        public val panelGap: Int,
        public val panelHorizontalPadding: Int,
        public val previewHorizontalPadding: Int,
        public val previewTopPadding: Int,
        public val previewTitleGap: Int,
        public val previewBottomPadding: Int,
        public val inputTopPadding: Int,
        public val inputBottomPadding: Int,
        public val inputSectionGap: Int,
        public val fieldBoxSideInset: Int,
        public val fieldBoxHorizontalPadding: Int,
        public val fieldBoxVerticalPadding: Int,
        public val chatFieldHeight: Int,
        public val dividerHorizontalInset: Int,
        public val dividerHeight: Int,
        public val quickActionSize: Int,
        public val quickActionGap: Int,
        public val quickActionVerticalInset: Int,
    )

    /**
     * Inputs for calculateLogsLayout; the search field is placed below topButtonY plus
     * buttonHeight, and fontHeight sizes the two header lines above the panel.
     */
    public data class LogsRequest(
        public val viewportWidth: Int,
        public val viewportHeight: Int,
        public val sideMargin: Int,
        public val bottomMargin: Int,
        public val buttonHeight: Int,
        public val topButtonY: Int,
        public val searchFieldTopGap: Int,
        public val searchFieldHeight: Int,
        public val searchToHeaderGap: Int,
        public val headerToPanelGap: Int,
        public val panelPadding: Int,
        public val fontHeight: Int,
        public val maxPanelWidth: Int,
    )

    /**
     * Inputs for calculateSettingsLayout; contentTop is read only in the non-compact branch,
     * searchTop is ignored on compact viewports under 150 high, and searchToListGap is capped at
     * 4.
     */
    public data class SettingsRequest(
        public val viewportWidth: Int,
        public val viewportHeight: Int,
        public val sideMargin: Int,
        public val bottomMargin: Int,
        public val buttonHeight: Int,
        public val contentTop: Int,
        public val searchTop: Int,
        public val textFieldHeight: Int,
        public val searchToListGap: Int,
        public val scrollbarWidth: Int,
    )

    /**
     * Inputs for calculateTranslationLayout; originalBoxY, languageFieldsY, privacyWarningY and
     * translateButtonY are used as fixed positions only when the mode is NORMAL and the height is
     * at least 340.
     */
    public data class TranslationRequest(
        public val viewportWidth: Int,
        public val viewportHeight: Int,
        public val fontHeight: Int,
        public val showSourceLanguage: Boolean,
        public val translateButtonPreferredWidth: Int,
        public val sideMargin: Int = 16,
        public val maxPanelWidth: Int = 760,
        public val panelPadding: Int = 12,
        public val panelOuterPadding: Int = 12,
        public val textBoxPadding: Int = 6,
        public val titleY: Int = 18,
        public val originalBoxY: Int = 48,
        public val languageFieldsY: Int = 154,
        public val textFieldHeight: Int = 20,
        public val privacyWarningY: Int = 184,
        public val translateButtonY: Int = 218,
        public val buttonHeight: Int = 20,
        public val buttonGap: Int = 8,
        public val buttonRowGap: Int = 6,
        public val bottomMargin: Int = 12,
        public val maxBottomButtonWidth: Int = 170,
        public val lineStep: Int = 11,
    )

    /**
     * Builds the panel bottom-up: the input panel is anchored at the bottom margin, the field box
     * sits inside its bottom edge, the preview stacks above the input panel separated by panelGap,
     * and two square quick buttons sit at the right above the field box.
     */
    public fun calculateCustomChatLayout(request: CustomChatRequest): ScreenLayout {
        val viewport = UiRect.of(0, 0, request.viewportWidth, request.viewportHeight)
        val sizeMode = LayoutMode.fromSize(viewport.width, viewport.height)
        // Capping at half the smaller side keeps twice the margin within both dimensions; a 300 by
        // 100 viewport with panelMargin 80 gets a margin of 50.
        val margin = request.panelMargin.coerceAtMost(min(viewport.width, viewport.height) / 2).coerceAtLeast(0)

        val availableWidth = (viewport.width - margin * 2).coerceAtLeast(0)
        // The panel is left-aligned at the margin, not centered, and is never wider than the space
        // between both margins.
        val panelWidth = request.preferredPanelWidth.coerceAtLeast(0).coerceAtMost(availableWidth)
        val panelLeft = margin
        val panelRight = panelLeft + panelWidth

        val panelBottom = (viewport.height - margin).coerceAtLeast(margin)
        // The input panel grows upward from panelBottom but not above the top margin; height 600,
        // margin 10 and inputPanelHeight 80 give panelBottom 590 and inputTop 510.
        val inputTop = (panelBottom - request.inputPanelHeight.coerceAtLeast(0))
            .coerceAtLeast(margin)
        // The header strip starts at inputTop and is capped at panelBottom so it cannot leave the
        // panel.
        val inputHeaderBottom = (inputTop + request.inputHeaderHeight.coerceAtLeast(0))
            .coerceAtMost(panelBottom)

        // The field box reaches fieldBoxSideInset past the panel padding on each side; with
        // panelLeft 10, padding 8 and inset 3 its left edge is 15. The coerceIn bounds are ordered
        // because panelWidth is never negative.
        val fieldBoxLeft = (panelLeft +
            request.panelHorizontalPadding -
            request.fieldBoxSideInset)
            .coerceIn(panelLeft, panelRight)
        // Clamping the right edge to at least fieldBoxLeft keeps the box width non-negative on
        // narrow panels.
        val fieldBoxRight = (panelRight -
            request.panelHorizontalPadding +
            request.fieldBoxSideInset)
            .coerceIn(fieldBoxLeft, panelRight)

        // The lower bound inputTop never exceeds panelBottom, since inputTop is the larger of
        // margin and a value at most panelBottom, so this coerceIn cannot throw.
        val fieldBoxBottom = (panelBottom - request.inputBottomPadding)
            .coerceIn(inputTop, panelBottom)
        // The box wraps the field with vertical padding on both sides: a field height of 12 with
        // padding 4 gives 20.
        val fieldBoxHeight = request.chatFieldHeight + request.fieldBoxVerticalPadding * 2
        // The header push is applied first and the coerceIn last, so even when the header and gap
        // reach past fieldBoxBottom the top stays inside the input panel and the box only shrinks.
        val fieldBoxTop = (fieldBoxBottom - fieldBoxHeight)
            .coerceAtLeast(inputHeaderBottom + request.inputSectionGap)
            .coerceIn(inputTop, fieldBoxBottom)
        // Each of the following field edges is inset by the box padding and clamped so the field
        // cannot cross the opposite edge of the box.
        val fieldTop = (fieldBoxTop + request.fieldBoxVerticalPadding)
            .coerceAtMost(fieldBoxBottom)
        val fieldLeft = (fieldBoxLeft + request.fieldBoxHorizontalPadding)
            .coerceAtMost(fieldBoxRight)
        val fieldRight = (fieldBoxRight - request.fieldBoxHorizontalPadding)
            .coerceAtLeast(fieldLeft)
        val fieldBottom = (fieldTop + request.chatFieldHeight)
            .coerceAtMost(fieldBoxBottom)

        // The preview ends panelGap above the input panel.
        val previewBottom = (inputTop - request.panelGap).coerceAtLeast(panelLeft)
        // The first line takes fontHeight and each further line previewLineStep: three lines with
        // fontHeight 9 and step 10 give 9 + 2 * 10 = 29.
        val previewTextHeight = if (request.previewLineCount <= 0) {
            0
        } else {
            request.fontHeight + (request.previewLineCount - 1).coerceAtLeast(0) * request.previewLineStep
        }
        // Adds the title line and paddings around the text: top 6, title 9, gap 4, text 29 and
        // bottom 6 give 54.
        val desiredPreviewHeight = if (request.previewLineCount <= 0) {
            0
        } else {
            request.previewTopPadding + request.fontHeight + request.previewTitleGap +
                previewTextHeight + request.previewBottomPadding
        }
        // With no preview lines the preview collapses to zero height at previewBottom; otherwise
        // the top stops at the margin, so a short viewport yields a preview shorter than desired.
        val previewTop = if (request.previewLineCount <= 0) {
            previewBottom
        } else {
            (previewBottom - desiredPreviewHeight).coerceAtLeast(margin)
        }
        // The divider is centered in the gap between preview and input using integer division:
        // previewBottom 500, inputTop 510 and dividerHeight 2 give 500 + 8 / 2 = 504. Without a
        // preview it sits at inputTop.
        val sectionDividerY = if (request.previewLineCount <= 0) {
            inputTop
        } else {
            previewBottom + ((inputTop - previewBottom - request.dividerHeight) / 2)
        }

        // Two square buttons and one gap must fit inside the padded width, so the size is capped
        // at half the remaining space: panelWidth 100, padding 8 and gap 4 leave 80, capping the
        // size at 40.
        val quickButtonsSpace = (panelWidth - request.panelHorizontalPadding * 2 - request.quickActionGap)
            .coerceAtLeast(0)
        val quickSize = request.quickActionSize.coerceAtMost(quickButtonsSpace / 2).coerceAtLeast(0)
        // The buttons are right-aligned against the right padding; the left edge is clamped so it
        // does not cross the left padding.
        val quickRight = panelRight - request.panelHorizontalPadding
        val quickLeft = (quickRight - quickSize * 2 - request.quickActionGap)
            .coerceAtLeast(panelLeft + request.panelHorizontalPadding)
        // Quick action buttons sit just above the field box, but never above the input panel's inset.
        val quickPreferredTop = fieldBoxTop - request.quickActionGap - quickSize
        // quickMaxTop is raised to at least quickMinTop so the coerceIn below never gets reversed
        // bounds, which would throw. With fieldBoxTop 550, gap 4, size 16, inputTop 510 and inset
        // 4: preferred 530, min 514, max 533, result 530.
        val quickMinTop = inputTop + request.quickActionVerticalInset
        val quickMaxTop = (fieldBoxTop - quickSize - 1).coerceAtLeast(quickMinTop)
        val quickTop = quickPreferredTop.coerceIn(quickMinTop, quickMaxTop)

        // The window spans from the preview top down to the panel bottom, or from inputTop when
        // there is no preview.
        val window = rectFromEdges(panelLeft, if (request.previewLineCount <= 0) inputTop else previewTop, panelRight, panelBottom)
        val inputPanel = rectFromEdges(panelLeft, inputTop, panelRight, panelBottom)
        val preview = rectFromEdges(panelLeft, previewTop, panelRight, previewBottom)
        // Preview content starts below the title line and its gap, capped at previewBottom.
        val previewContentTop = (previewTop + request.previewTopPadding + request.fontHeight + request.previewTitleGap)
            .coerceAtMost(previewBottom)
        // Content is inset horizontally by previewHorizontalPadding and ends previewBottomPadding
        // above the preview bottom, then is intersected with preview.
        val previewContent = rectFromEdges(
            left = (panelLeft + request.previewHorizontalPadding).coerceAtMost(panelRight),
            top = previewContentTop,
            right = (panelRight - request.previewHorizontalPadding).coerceAtLeast(panelLeft),
            bottom = (previewBottom - request.previewBottomPadding)
                .coerceIn(previewContentTop, previewBottom),
        ).intersect(preview)
        // The field box is intersected with the input panel, and the field is then intersected
        // with the field box.
        val fieldBox = rectFromEdges(fieldBoxLeft, fieldBoxTop, fieldBoxRight, fieldBoxBottom)
            .intersect(inputPanel)
        val field = rectFromEdges(fieldLeft, fieldTop, fieldRight, fieldBottom)
            .intersect(fieldBox)
        // The divider is inset on both sides by dividerHorizontalInset and intersected with the
        // viewport rather than the panel.
        val divider = UiRect.of(
            x = panelLeft + request.dividerHorizontalInset,
            y = sectionDividerY,
            width = (panelWidth - request.dividerHorizontalInset * 2).coerceAtLeast(0),
            height = request.dividerHeight,
        ).intersect(viewport)
        // The settings button is placed first; the logs button sits one size plus one gap to its
        // right, and both are intersected with the input panel.
        val quickSettings = UiRect.of(quickLeft, quickTop, quickSize, quickSize)
            .intersect(inputPanel)
        val quickLogs = UiRect.of(quickLeft + quickSize + request.quickActionGap, quickTop, quickSize, quickSize)
            .intersect(inputPanel)

        // linkedMapOf keeps insertion order, so iterating rects yields the window first and the
        // quick buttons last.
        return ScreenLayout(
            viewport = viewport,
            mode = sizeMode,
            rects = linkedMapOf(
                WINDOW to window,
                PREVIEW to preview,
                PREVIEW_CONTENT to previewContent,
                INPUT to inputPanel,
                FIELD_BOX to fieldBox,
                FIELD to field,
                DIVIDER to divider,
                QUICK_SETTINGS to quickSettings,
                QUICK_LOGS to quickLogs,
            ),
            positions = linkedMapOf(
                HEADER_TEXT_Y to (inputTop + request.inputTopPadding).coerceAtMost(panelBottom),
                INPUT_DIVIDER_Y to inputHeaderBottom,
                PREVIEW_TITLE_Y to (previewTop + request.previewTopPadding).coerceAtMost(previewBottom),
                SECTION_DIVIDER_TOP to sectionDividerY,
            ),
        )
    }

    /**
     * Centers a panel horizontally, capped at maxPanelWidth, and stacks vertically from
     * topButtonY: button row, search field, two header lines, the panel, then a footer anchored
     * bottomMargin above the viewport bottom.
     */
    public fun calculateLogsLayout(request: LogsRequest): ScreenLayout {
        val viewport = UiRect.of(0, 0, request.viewportWidth, request.viewportHeight)
        val mode = LayoutMode.fromSize(viewport.width, viewport.height)
        val sideMargin = request.sideMargin.coerceAtMost(viewport.width / 2).coerceAtLeast(0)
        // A 1000 wide viewport with side margin 20 leaves 960, which maxPanelWidth 600 caps; the
        // panel then starts at (1000 - 600) / 2 = 200.
        val panelWidth = (viewport.width - sideMargin * 2).coerceAtLeast(0).coerceAtMost(request.maxPanelWidth)
        val panelLeft = ((viewport.width - panelWidth) / 2).coerceAtLeast(0)

        // searchTop and headerTop are not clamped here; they are clamped only where the search
        // rect and the header position use them.
        val searchTop = request.topButtonY + request.buttonHeight + request.searchFieldTopGap
        val headerTop = searchTop + request.searchFieldHeight + request.searchToHeaderGap
        // The footer top is clamped into the viewport, which keeps it at or above 0 so the panel
        // clamp below has ordered bounds.
        val footerTop = (viewport.height - request.bottomMargin - request.buttonHeight)
            .coerceIn(0, viewport.height)
        // The header holds two text lines between the search field and the panel.
        val panelTop = (headerTop + request.fontHeight * 2 + request.headerToPanelGap)
            .coerceIn(0, footerTop)
        // The panel ends 10 above the footer; panelTop never exceeds footerTop, which never
        // exceeds the viewport height, so the bounds are ordered and the height below is not
        // negative.
        val panelBottom = (footerTop - 10).coerceIn(panelTop, viewport.height)

        val panel = UiRect.of(
            x = panelLeft,
            y = panelTop,
            width = panelWidth,
            height = panelBottom - panelTop,
        )
        // The search height is trimmed to whatever space remains below searchTop, down to zero
        // when searchTop is past the viewport bottom.
        val search = UiRect.of(
            panelLeft,
            searchTop.coerceAtMost(viewport.height),
            panelWidth,
            request.searchFieldHeight.coerceAtMost((viewport.height - searchTop).coerceAtLeast(0)),
        )
        val footer = rectFromEdges(
            panelLeft,
            footerTop,
            panelLeft + panelWidth,
            (footerTop + request.buttonHeight).coerceAtMost(viewport.height),
        )

        // LOGS_CONTENT is the panel inset by panelPadding on every side.
        return ScreenLayout(
            viewport = viewport,
            mode = mode,
            rects = linkedMapOf(
                LOGS_SEARCH to search,
                LOGS_PANEL to panel,
                LOGS_CONTENT to panel.inset(UiInsets.uniform(request.panelPadding)),
                LOGS_FOOTER to footer,
            ),
            positions = mapOf(LOGS_HEADER_TOP to headerTop.coerceAtMost(viewport.height)),
        )
    }

    /**
     * Switches to a compact arrangement when the viewport is under 320 wide or under 220 high:
     * categories become a strip above the content instead of a left sidebar.
     */
    public fun calculateSettingsLayout(spec: SettingsRequest): ScreenLayout {
        val viewport = UiRect.of(0, 0, spec.viewportWidth, spec.viewportHeight)
        val mode = LayoutMode.fromSize(viewport.width, viewport.height)
        val compact = viewport.width < 320 || viewport.height < 220
        val sideMargin = if (compact) {
            // Compact margins are capped at one 24th of the width and one 16th of the height: a
            // 300 by 200 viewport allows at most min(12, 12) = 12. Otherwise the cap is a quarter
            // of the width.
            spec.sideMargin.coerceAtMost(min(viewport.width / 24, viewport.height / 16)).coerceAtLeast(0)
        } else {
            spec.sideMargin.coerceAtMost(viewport.width / 4).coerceAtLeast(0)
        }

        // rightEdge stays at or right of sideMargin so widths derived from it are not negative.
        val rightEdge = (viewport.width - sideMargin).coerceAtLeast(sideMargin)
        val footerHeight = spec.buttonHeight.coerceAtLeast(0).coerceAtMost(viewport.height)
        // The footer is anchored sideMargin above the viewport bottom and clamped inside it.
        val footerTop = (viewport.height - sideMargin - footerHeight)
            .coerceIn(0, viewport.height)
        val footerBottom = (footerTop + footerHeight).coerceAtMost(viewport.height)
        // Compact layouts start content at sideMargin; otherwise spec.contentTop is raised by 8
        // and kept between 0 and footerTop.
        val contentTop = if (compact) sideMargin else (spec.contentTop - 8).coerceIn(0, footerTop)
        // Leaves 4 px (compact) or 6 px above the footer, never above contentTop.
        val contentBottom = (footerTop - if (compact) 4 else 6).coerceAtLeast(contentTop)

        // These values are assigned exactly once in whichever branch runs, which Kotlin checks for
        // vals declared without initializers.
        val sidebar: UiRect
        val contentPanel: UiRect
        val sectionTop: Int
        val listLeft: Int
        val listRight: Int
        if (compact) {
            // Categories become a horizontal strip above the content.
            val categoryHeight = spec.buttonHeight.coerceAtMost((contentBottom - contentTop).coerceAtLeast(0))
            sidebar = rectFromEdges(sideMargin, contentTop, rightEdge, contentTop + categoryHeight)
            sectionTop = (sidebar.bottom + 4).coerceAtMost(contentBottom)
            contentPanel = rectFromEdges(sideMargin, sectionTop, rightEdge, footerBottom)
            listLeft = (sideMargin + 4).coerceAtMost(rightEdge)
            listRight = (rightEdge - 4).coerceAtLeast(listLeft)
        } else {
            // The sidebar is max(104, available / 4) capped at 150: available 800 gives 150,
            // available 300 gives 104. Its right edge is then pulled left to leave 180 px plus 12
            // for content, so available 250 gives a sidebar 58 wide.
            val available = (rightEdge - sideMargin).coerceAtLeast(0)
            val contentMinWidth = min(180, available)
            val sidebarWidth = 150.coerceAtMost(max(104, available / 4))
            val sidebarRight = (sideMargin + sidebarWidth)
                .coerceAtMost((rightEdge - contentMinWidth - 12).coerceAtLeast(sideMargin))
            sidebar = rectFromEdges(sideMargin, contentTop, sidebarRight, contentBottom)
            // The list starts 14 right of the sidebar, and the content panel starts 10 left of the
            // list, leaving 4 px between sidebar and panel.
            listLeft = (sidebar.right + 14).coerceAtMost(rightEdge)
            listRight = (rightEdge - 4).coerceAtLeast(listLeft)
            sectionTop = contentTop
            contentPanel = rectFromEdges((listLeft - 10).coerceAtLeast(0), contentTop, rightEdge, footerBottom)
        }

        // The category title sits 8 below the section top, capped at contentBottom.
        val categoryTitleY = (sectionTop + 8).coerceAtMost(contentBottom)
        // Compact viewports under 150 high put search 2 below the section top; otherwise search
        // sits at least 14 below the title, so searchTop 40 with title 30 gives max(40, 44) = 44.
        val searchY = if (compact && viewport.height < 150) {
            (sectionTop + 2).coerceAtMost(contentBottom)
        } else {
            max(spec.searchTop, categoryTitleY + 14).coerceAtMost(contentBottom)
        }
        // The search height is trimmed to the space left above contentBottom.
        val searchBottom = searchY + spec.textFieldHeight.coerceAtMost((contentBottom - searchY).coerceAtLeast(0))
        // The gap is capped at 4, and coerceIn has ordered bounds because searchBottom never
        // exceeds contentBottom.
        val listTop = (searchBottom + spec.searchToListGap.coerceAtMost(4)).coerceIn(searchBottom, contentBottom)
        val listBottom = contentBottom.coerceAtLeast(listTop)
        // The search field stops scrollbarWidth short of the list's right edge.
        val searchRight = (listRight - spec.scrollbarWidth).coerceAtLeast(listLeft)

        // positions hold only Ints, so the horizontal-categories flag is stored as 1 for compact
        // and 0 otherwise.
        return ScreenLayout(
            viewport = viewport,
            mode = mode,
            rects = linkedMapOf(
                SETTINGS_SIDEBAR to sidebar,
                SETTINGS_CONTENT_PANEL to contentPanel,
                SETTINGS_SEARCH to rectFromEdges(listLeft, searchY, searchRight, searchBottom),
                SETTINGS_LIST to rectFromEdges(listLeft, listTop, listRight, listBottom),
                SETTINGS_FOOTER to rectFromEdges(sideMargin, footerTop, rightEdge, footerBottom),
            ),
            positions = linkedMapOf(
                SETTINGS_CATEGORY_TITLE_Y to categoryTitleY,
                SETTINGS_CATEGORIES_HORIZONTAL to if (compact) 1 else 0,
            ),
        )
    }

    /**
     * Centers a padded panel, anchors a grid of action buttons to the bottom, and chooses one of
     * three vertical arrangements: very compact mode, compact height (any mode other than NORMAL,
     * or height under 340), or the fixed positions from the request.
     */
    public fun calculateTranslationLayout(request: TranslationRequest): ScreenLayout {
        val viewport = UiRect.of(0, 0, request.viewportWidth, request.viewportHeight)
        val mode = LayoutMode.fromSize(viewport.width, viewport.height)
        val sideMargin = request.sideMargin.coerceAtMost(viewport.width / 2).coerceAtLeast(0)
        val panelWidth = (viewport.width - sideMargin * 2).coerceAtLeast(0).coerceAtMost(request.maxPanelWidth)
        val panelLeft = ((viewport.width - panelWidth) / 2).coerceAtLeast(0)
        val panelRight = panelLeft + panelWidth
        val contentLeft = (panelLeft + request.panelPadding).coerceAtMost(panelRight)
        val contentRight = (panelRight - request.panelPadding).coerceAtLeast(contentLeft)
        val contentWidth = contentRight - contentLeft

        val micro = mode == LayoutMode.VERY_COMPACT
        val compactHeight = mode != LayoutMode.NORMAL || viewport.height < 340
        // Very compact mode puts all four action buttons in one row; the other modes use two rows
        // of two.
        val buttonColumns = if (micro) 4 else 2
        val buttonRows = if (micro) 1 else 2
        // Caps the gap so every column keeps at least 1 px: a content width of 300 with 2 columns
        // allows a gap up to 298.
        val maxGap = ((contentWidth - buttonColumns).coerceAtLeast(0) / (buttonColumns - 1).coerceAtLeast(1))
        val buttonGap = request.buttonGap.coerceAtMost(maxGap)
        // Two rows of 20 with a row gap of 6 give 46.
        val actionsHeight = request.buttonHeight * buttonRows + request.buttonRowGap * (buttonRows - 1)
        val bottomSpace = if (micro) 0 else request.bottomMargin
        val actionsTop = (viewport.height - bottomSpace - actionsHeight).coerceAtLeast(0)
        // Content width 400, gap 8 and 2 columns give 196 per button, capped to 170; the row is
        // then 348 wide and centered 26 right of contentLeft.
        val actionButtonWidth = ((contentWidth - buttonGap * (buttonColumns - 1)).coerceAtLeast(0) / buttonColumns)
            .coerceAtMost(request.maxBottomButtonWidth)
        val actionsWidth = actionButtonWidth * buttonColumns + buttonGap * (buttonColumns - 1)
        val actionsLeft = contentLeft + (contentWidth - actionsWidth).coerceAtLeast(0) / 2
        // titleY is capped at the viewport height so the coerceIn on the next line has ordered
        // bounds.
        val titleY = (request.titleY + if (micro) 8 else 18).coerceAtMost(viewport.height)
        // Content ends 8 above the actions, or directly at them in very compact mode, and never
        // above the title.
        val contentBottom = (if (micro) actionsTop else actionsTop - 8).coerceIn(titleY, viewport.height)

        // With a source field the two language fields split the width around one gap: content 400
        // and gap 8 give 196 each, the target starting 204 right of contentLeft.
        val languageWidth = if (request.showSourceLanguage) {
            ((contentWidth - buttonGap).coerceAtLeast(0) / 2)
        } else {
            contentWidth
        }
        val targetLeft = if (request.showSourceLanguage) contentLeft + languageWidth + buttonGap else contentLeft
        // Compact heights move the original box up to y 38.
        val originalPreferredTop = if (compactHeight) 38 else request.originalBoxY

        val originalTop: Int
        val originalHeight: Int
        val languageY: Int
        val privacyTop: Int
        val translateTop: Int
        if (micro) {
            // No room for the privacy notice; the original box is dropped if it cannot fit one line.
            originalTop = originalPreferredTop.coerceAtMost(contentBottom)
            // Space left after one text field, 4 px, one button and 1 px. The box is at most 24
            // high and drops to 0 if it cannot hold 2 * textBoxPadding + fontHeight, for example
            // 21 with padding 6 and font 9.
            val available = contentBottom - originalTop - (request.textFieldHeight + 4 + request.buttonHeight + 1)
            originalHeight = 24.coerceAtMost(available.coerceAtLeast(0))
                .takeIf { it >= request.textBoxPadding * 2 + request.fontHeight } ?: 0
            // Without the original box the language fields sit 2 below the title.
            languageY = if (originalHeight > 0) originalTop + originalHeight + 4 else titleY + 2
            privacyTop = -1
            translateTop = languageY + request.textFieldHeight + 1
        } else if (compactHeight) {
            originalTop = originalPreferredTop
            // One eighth of the height, kept between 24 and 36: a 300 high viewport gives 37,
            // clamped to 36.
            originalHeight = (viewport.height / 8).coerceAtLeast(24).coerceAtMost(36)
            languageY = originalTop + originalHeight + 10
            // The privacy notice takes two lineStep lines plus 4 px; it is kept only if the
            // translate button still fits above contentBottom, otherwise privacyTop becomes -1 and
            // the button moves just below the fields.
            val shortPrivacyTop = languageY + request.textFieldHeight + 6
            val shortTranslateTop = shortPrivacyTop + request.lineStep * 2 + 4
            val shortActionsTop = shortTranslateTop
            if (shortActionsTop <= contentBottom - request.buttonHeight) {
                privacyTop = shortPrivacyTop
                translateTop = shortTranslateTop
            } else {
                privacyTop = -1
                translateTop = languageY + request.textFieldHeight + 1
            }
        } else {
            originalTop = request.originalBoxY
            // One fifth of the height, kept between 42 and 78.
            originalHeight = (viewport.height / 5).coerceAtLeast(42).coerceAtMost(78)
            languageY = request.languageFieldsY
            privacyTop = request.privacyWarningY
            translateTop = request.translateButtonY
        }

        // The preferred width is raised to at least min(120, contentWidth) and later capped at
        // contentWidth.
        val translatePreferredWidth = request.translateButtonPreferredWidth.coerceAtLeast(min(120, contentWidth))
        // clampedRect returns an empty rect unless the whole box fits, so elements that overflow
        // vanish instead of shrinking.
        val originalBox = clampedRect(viewport, contentLeft, originalTop, contentWidth, originalHeight, contentBottom)
        val sourceField = if (request.showSourceLanguage) {
            clampedRect(viewport, contentLeft, languageY, languageWidth, request.textFieldHeight, contentBottom)
        } else {
            UiRect.empty()
        }
        val targetField = clampedRect(viewport, targetLeft, languageY, languageWidth, request.textFieldHeight, contentBottom)
        val translateButton = clampedRect(
            viewport,
            contentLeft,
            translateTop,
            width = translatePreferredWidth.coerceAtMost(contentWidth),
            height = request.buttonHeight,
            bottomLimit = contentBottom,
        )
        // The result box starts 8 below the translate button and is replaced by an empty rect
        // unless it can hold one padded text line.
        val resultTop = translateTop + request.buttonHeight + 8
        val resultBottom = (if (compactHeight) contentBottom else contentBottom - 6).coerceAtLeast(resultTop)
        val resultBox = clampedRect(viewport, contentLeft, resultTop, contentWidth, resultBottom - resultTop, contentBottom)
            .takeIf { it.height >= request.textBoxPadding * 2 + request.fontHeight } ?: UiRect.empty()
        // The outer panel extends panelOuterPadding past the panel on both sides, clipped at the
        // viewport's left and right, and spans from titleY to contentBottom.
        val panelOuterLeft = (panelLeft - request.panelOuterPadding).coerceAtLeast(0)
        val panel = UiRect.of(
            panelOuterLeft,
            titleY,
            min(viewport.width, panelRight + request.panelOuterPadding) - panelOuterLeft,
            contentBottom - titleY,
        )

        // Buttons fill rows left to right: index 3 is column 1, row 1 with two columns, and column
        // 3, row 0 with four. No bottomLimit is passed, so only the viewport bottom limits them.
        fun button(index: Int): UiRect {
            val col = index % buttonColumns
            val row = index / buttonColumns
            return clampedRect(
                viewport,
                actionsLeft + col * (actionButtonWidth + buttonGap),
                actionsTop + row * (request.buttonHeight + request.buttonRowGap),
                actionButtonWidth,
                request.buttonHeight,
            )
        }

        // TRANSLATION_CONTENT covers the panel's columns over the full viewport height;
        // TRANSLATION_PRIVACY_Y is -1 when the notice is hidden.
        return ScreenLayout(
            viewport = viewport,
            mode = mode,
            rects = linkedMapOf(
                TRANSLATION_CONTENT to UiRect.of(panelLeft, 0, panelWidth, viewport.height),
                TRANSLATION_PANEL to panel,
                TRANSLATION_ORIGINAL_BOX to originalBox,
                TRANSLATION_SOURCE_FIELD to sourceField,
                TRANSLATION_TARGET_FIELD to targetField,
                TRANSLATION_TRANSLATE_BUTTON to translateButton,
                TRANSLATION_RESULT_BOX to resultBox,
                TRANSLATION_COPY_BUTTON to button(0),
                TRANSLATION_INSERT_BUTTON to button(1),
                TRANSLATION_GOOGLE_BUTTON to button(2),
                TRANSLATION_CLOSE_BUTTON to button(3),
            ),
            positions = mapOf(
                TRANSLATION_PRIVACY_Y to privacyTop,
            ),
        )
    }

    /**
     * Splits bounds into weighted columns separated by gaps. The gap is capped so each column can
     * keep 1 px, and weights below 1 count as 1. Width 100, weights 1, 1, 1 and gap 5 leave 90;
     * the columns are 30 wide at offsets 0, 35 and 70.
     */
    public fun splitColumns(bounds: UiRect, weights: List<Int>, gap: Int): List<UiRect> {
        if (weights.isEmpty()) return emptyList()
        val safeGap = gap.coerceAtLeast(0)
        val maxGaps = (weights.size - 1).coerceAtLeast(0)
        // A single column needs no gap, which also avoids dividing by zero gaps.
        val actualGap = if (maxGaps == 0) {
            0
        } else {
            safeGap.coerceAtMost((bounds.width - weights.size).coerceAtLeast(0) / maxGaps)
        }
        val available = (bounds.width - actualGap * maxGaps).coerceAtLeast(0)
        val normalizedWeights = weights.map { it.coerceAtLeast(1) }
        // The sum and the product available * consumed are computed as Long so large widths or
        // weights cannot overflow Int.
        val weightSum = normalizedWeights.sumOf { it.toLong() }
        var cursor = bounds.left
        var consumed = 0L
        // Widths are differences between rounded cumulative ends, so rounding errors do not
        // accumulate: width 10 with weights 1 and 2 gives ends 3 and 10, widths 3 and 7.
        var previousEnd = 0
        return normalizedWeights.mapIndexed { index, weight ->
            consumed += weight
            // The last column takes the rounding remainder.
            val end = if (index == normalizedWeights.lastIndex) {
                available
            } else {
                ((available * consumed) / weightSum).toInt()
            }
            val width = (end - previousEnd).coerceAtLeast(0)
            previousEnd = end
            UiRect.of(cursor, bounds.top, width, bounds.height).also {
                cursor += width + actualGap
            }
        }
    }

    /**
     * Keeps left and top as given and clamps the width and height to zero when the edges are
     * reversed.
     */
    private fun rectFromEdges(left: Int, top: Int, right: Int, bottom: Int): UiRect {
        return UiRect.of(left, top, (right - left).coerceAtLeast(0), (bottom - top).coerceAtLeast(0))
    }

    // Returns the rect only if it is non-empty and lies fully inside the viewport above bottomLimit.
    private fun clampedRect(
        viewport: UiRect,
        x: Int,
        y: Int,
        width: Int,
        height: Int,
        bottomLimit: Int = viewport.bottom,
    ): UiRect {
        // bottomLimit defaults to the viewport bottom, and the smaller of the two applies. The
        // right and bottom sums are widened to Long so a large position or size cannot wrap around
        // and pass the check.
        val maxBottom = min(viewport.bottom, bottomLimit)
        return if (width > 0 && height > 0 && x >= viewport.left && y >= viewport.top &&
            x.toLong() + width <= viewport.right && y.toLong() + height <= maxBottom
        ) {
            UiRect.of(x, y, width, height)
        } else {
            UiRect.empty()
        }
    }

    /**
     * String keys for ScreenLayout's rects and positions maps; the maps do not reject a missing
     * key, so they must match these values exactly.
     */
    public companion object {
        public const val WINDOW: String = "window"
        public const val PREVIEW: String = "preview"
        public const val PREVIEW_CONTENT: String = "preview_content"
        public const val INPUT: String = "input"
        public const val FIELD_BOX: String = "field_box"
        public const val FIELD: String = "field"
        public const val DIVIDER: String = "divider"
        public const val QUICK_SETTINGS: String = "quick_settings"
        public const val QUICK_LOGS: String = "quick_logs"
        /**
         * Keys from here to SECTION_DIVIDER_TOP name integer y positions, not rects.
         */
        public const val HEADER_TEXT_Y: String = "header_text_y"
        public const val INPUT_DIVIDER_Y: String = "input_divider_y"
        public const val PREVIEW_TITLE_Y: String = "preview_title_y"
        public const val SECTION_DIVIDER_TOP: String = "section_divider_top"

        public const val SETTINGS_SIDEBAR: String = "settings_sidebar"
        public const val SETTINGS_CONTENT_PANEL: String = "settings_content_panel"
        public const val SETTINGS_SEARCH: String = "settings_search"
        public const val SETTINGS_LIST: String = "settings_list"
        public const val SETTINGS_FOOTER: String = "settings_footer"
        public const val SETTINGS_CATEGORY_TITLE_Y: String = "settings_category_title_y"
        /**
         * Stored as 1 when categories form a horizontal strip and 0 otherwise.
         */
        public const val SETTINGS_CATEGORIES_HORIZONTAL: String = "settings_categories_horizontal"

        /**
         * Keys for calculateLogsLayout; LOGS_HEADER_TOP is a position, the rest are rects.
         */
        public const val LOGS_SEARCH: String = "logs_search"
        public const val LOGS_PANEL: String = "logs_panel"
        public const val LOGS_CONTENT: String = "logs_content"
        public const val LOGS_FOOTER: String = "logs_footer"
        public const val LOGS_HEADER_TOP: String = "logs_header_top"

        /**
         * Keys for calculateTranslationLayout; every entry except TRANSLATION_PRIVACY_Y is a rect
         * and may be empty.
         */
        public const val TRANSLATION_CONTENT: String = "translation_content"
        public const val TRANSLATION_PANEL: String = "translation_panel"
        public const val TRANSLATION_ORIGINAL_BOX: String = "translation_original_box"
        public const val TRANSLATION_SOURCE_FIELD: String = "translation_source_field"
        public const val TRANSLATION_TARGET_FIELD: String = "translation_target_field"
        public const val TRANSLATION_TRANSLATE_BUTTON: String = "translation_translate_button"
        public const val TRANSLATION_RESULT_BOX: String = "translation_result_box"
        public const val TRANSLATION_COPY_BUTTON: String = "translation_copy_button"
        public const val TRANSLATION_INSERT_BUTTON: String = "translation_insert_button"
        public const val TRANSLATION_GOOGLE_BUTTON: String = "translation_google_button"
        public const val TRANSLATION_CLOSE_BUTTON: String = "translation_close_button"
        /**
         * Holds -1 when the privacy notice has no room.
         */
        public const val TRANSLATION_PRIVACY_Y: String = "translation_privacy_y"
    }
}
