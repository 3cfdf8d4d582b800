/*
 * Builds the Custom Chat settings screen with YetAnotherConfigLib, in three categories: visual,
 * interaction and rank tooltips. The visual and interaction options bind to the ConfigHolder
 * config through getter and setter pairs. The rank tooltip options go through
 * RankTooltipsConfigManager instead. The whisper command template setter passes input through
 * CustomChatConfig.sanitizeWhisperCommandTemplate before storing it. Three private helpers turn a
 * name key, a description key, a default and a getter/setter pair into a tick box, slider or text
 * option. The save callback then writes both config stores.
 */
package ru.renvovio.customchat.client.config

import dev.isxander.yacl3.api.Binding
import dev.isxander.yacl3.api.ButtonOption
import dev.isxander.yacl3.api.ConfigCategory
import dev.isxander.yacl3.api.Option
import dev.isxander.yacl3.api.OptionDescription
import dev.isxander.yacl3.api.YetAnotherConfigLib
import dev.isxander.yacl3.api.controller.DoubleSliderControllerBuilder
import dev.isxander.yacl3.api.controller.StringControllerBuilder
import dev.isxander.yacl3.api.controller.TickBoxControllerBuilder

import net.minecraft.class_156
import net.minecraft.class_2561
import net.minecraft.class_310
import net.minecraft.class_437

import ru.renvovio.customchat.layout.LogsScreen

/**
 * Holds no state; each call to create builds new option objects over whatever config instances
 * exist at that moment.
 */
object CustomChatConfigScreenFactory {
    /**
     * Returns the generated screen, with parent passed to generateScreen. Nothing is cached, so
     * each call builds a new screen and reads current values through the getters.
     */
    fun create(parent: class_437): class_437 {
        // Fetched once. The bound references below, such as config::showTimestamps, capture this
        // instance, so if getConfig later returns a different object, these options keep editing
        // the old one. The rank tooltip options instead call RankTooltipsConfigManager.config
        // on every read and write, so they always follow the current instance.
        val config = ConfigHolder.config
        // Categories and options appear in the order they are added here. The booleans given to
        // the helpers become the binding defaults, so they are the values a reset goes back to:
        // for example, timestamps default on and compact mode off. Each category's build() must
        // run before it is passed to category(), which is why each builder chain ends in .build().
        return YetAnotherConfigLib.createBuilder()
            .title(class_2561.method_43471("config.custom_chat.title"))
            .category(
                ConfigCategory.createBuilder()
                    .name(class_2561.method_43471("config.custom_chat.category.visual"))
                    .option(booleanOption(
                        "config.custom_chat.show_timestamps",
                        "config.custom_chat.show_timestamps.desc",
                        true,
                        config::showTimestamps,
                        { config.showTimestamps = it }
                    ))
                    .option(booleanOption(
                        "config.custom_chat.show_help_text",
                        "config.custom_chat.show_help_text.desc",
                        true,
                        config::showHelpText,
                        { config.showHelpText = it }
                    ))
                    .option(booleanOption(
                        "config.custom_chat.local_highlighting",
                        "config.custom_chat.local_highlighting.desc",
                        true,
                        config::localHighlighting,
                        { config.localHighlighting = it }
                    ))
                    .option(doubleOption(
                        "config.custom_chat.background_opacity",
                        "config.custom_chat.background_opacity.desc",
                        0.72,
                        config::backgroundOpacity,
                        { config.backgroundOpacity = it },
                        0.15,
                        0.90,
                        0.05
                    ))
                    .option(booleanOption(
                        "config.custom_chat.compact_mode",
                        "config.custom_chat.compact_mode.desc",
                        false,
                        config::compactMode,
                        { config.compactMode = it }
                    ))
                    .option(
                        ButtonOption.createBuilder()
                            .name(class_2561.method_43471("screen.custom_chat.logs.title"))
                            .text(class_2561.method_43471("screen.custom_chat.logs.open"))
                            .description(OptionDescription.of(class_2561.method_43471("screen.custom_chat.logs.open.desc")))
                            .action { screen, _ ->
                                val client = class_310.method_1551()
                                // The config screen is handed to LogsScreen when the logs screen
                                // replaces it.
                                client.method_1507(LogsScreen(screen))
                            }
                            .build()
                    )
                    .build()
            )
            .category(
                ConfigCategory.createBuilder()
                    .name(class_2561.method_43471("config.custom_chat.category.interaction"))
                    .option(
                        booleanOption(
                            "config.custom_chat.enable_nickname_whisper_suggestions",
                            "config.custom_chat.enable_nickname_whisper_suggestions.desc",
                            false,
                            config::enableNicknameWhisperSuggestions,
                            { config.enableNicknameWhisperSuggestions = it }
                        )
                    )
                    .option(
                        stringOption(
                            "config.custom_chat.whisper_command_template",
                            "config.custom_chat.whisper_command_template.desc",
                            "/msg %player% ",
                            config::whisperCommandTemplate,
                            { config.whisperCommandTemplate = CustomChatConfig.sanitizeWhisperCommandTemplate(it) }
                        )
                    )
                    .option(
                        booleanOption(
                            "config.custom_chat.debug_history_click_styles",
                            "config.custom_chat.debug_history_click_styles.desc",
                            false,
                            config::debugHistoryClickStyles,
                            { config.debugHistoryClickStyles = it }
                        )
                    )
                    .build()
            )
            .category(
                ConfigCategory.createBuilder()
                    .name(class_2561.method_43471("config.custom_chat.category.rank_tooltips"))
                    .option(
                        booleanOption(
                            "config.custom_chat.rank_tooltips.enabled",
                            "config.custom_chat.rank_tooltips.enabled.desc",
                            false,
                            { RankTooltipsConfigManager.config.enabled },
                            { RankTooltipsConfigManager.config.enabled = it }
                        )
                    )
                    .option(
                        booleanOption(
                            "config.custom_chat.rank_tooltips.show_on_glyphs",
                            "config.custom_chat.rank_tooltips.show_on_glyphs.desc",
                            true,
                            { RankTooltipsConfigManager.config.showOnGlyphs },
                            { RankTooltipsConfigManager.config.showOnGlyphs = it }
                        )
                    )
                    .option(
                        booleanOption(
                            "config.custom_chat.rank_tooltips.show_on_player_names",
                            "config.custom_chat.rank_tooltips.show_on_player_names.desc",
                            false,
                            { RankTooltipsConfigManager.config.showOnPlayerNames },
                            { RankTooltipsConfigManager.config.showOnPlayerNames = it }
                        )
                    )
                    .option(
                        booleanOption(
                            "config.custom_chat.rank_tooltips.do_not_override_server_hover",
                            "config.custom_chat.rank_tooltips.do_not_override_server_hover.desc",
                            true,
                            { RankTooltipsConfigManager.config.doNotOverrideServerHover },
                            { RankTooltipsConfigManager.config.doNotOverrideServerHover = it }
                        )
                    )
                    .option(
                        booleanOption(
                            "config.custom_chat.rank_tooltips.debug",
                            "config.custom_chat.rank_tooltips.debug.desc",
                            false,
                            { RankTooltipsConfigManager.config.debugRankTooltips },
                            { RankTooltipsConfigManager.config.debugRankTooltips = it }
                        )
                    )
                    .option(
                        ButtonOption.createBuilder()
                            .name(class_2561.method_43471("config.custom_chat.rank_tooltips.open_config"))
                            .text(class_2561.method_43471("config.custom_chat.rank_tooltips.open_config.button"))
                            .description(OptionDescription.of(class_2561.method_43471("config.custom_chat.rank_tooltips.open_config.desc")))
                            .action { _, _ ->
                                // Write the current values before opening the file externally.
                                RankTooltipsConfigManager.save()
                                // The action ignores both its arguments, so the config screen
                                // stays open. The save just before this makes configPath hold the
                                // values the bindings have written so far.
                                class_156.method_668().method_60932(RankTooltipsConfigManager.configPath)
                            }
                            .build()
                    )
                    .build()
            )
            .save {
                // Saving runs in this order. If ConfigHolder.save() throws, the
                // RankTooltipsConfigManager.save() line below is not reached for that save.
                ConfigHolder.save()
                // Rank tooltip settings are a separate store from ConfigHolder, so they need their
                // own save, even though their options sit on the same screen.
                RankTooltipsConfigManager.save()
            }
            .build()
            .generateScreen(parent)
    }

    /**
     * Makes a tick box option. Taking plain lambdas rather than a property lets callers pass
     * either a bound reference such as config::showTimestamps or a closure that looks up the
     * current RankTooltipsConfigManager.config on each call.
     */
    private fun booleanOption(
        nameKey: String,
        descriptionKey: String,
        defaultValue: Boolean,
        getter: () -> Boolean,
        setter: (Boolean) -> Unit
    ): Option<Boolean> {
        // Binding.generic joins the default, getter and setter into one binding. The option reads
        // its starting value through getter and hands changed values to setter.
        return Option.createBuilder<Boolean>()
            .name(class_2561.method_43471(nameKey))
            .description(OptionDescription.of(class_2561.method_43471(descriptionKey)))
            .binding(Binding.generic(defaultValue, getter, setter))
            .controller { option -> TickBoxControllerBuilder.create(option) }
            .build()
    }

    /**
     * Makes a slider option limited to min..max in steps of step. For background opacity, 0.15 to
     * 0.90 with step 0.05 gives (0.90 - 0.15) / 0.05 = 15 intervals, so 16 positions.
     */
    private fun doubleOption(
        nameKey: String,
        descriptionKey: String,
        defaultValue: Double,
        getter: () -> Double,
        setter: (Double) -> Unit,
        min: Double,
        max: Double,
        step: Double
    ): Option<Double> {
        // The controller lambda captures min, max and step from the call, so each slider keeps its
        // own range.
        return Option.createBuilder<Double>()
            .name(class_2561.method_43471(nameKey))
            .description(OptionDescription.of(class_2561.method_43471(descriptionKey)))
            .binding(Binding.generic(defaultValue, getter, setter))
            .controller { option ->
                DoubleSliderControllerBuilder.create(option)
                    .range(min, max)
                    .step(step)
            }
            .build()
    }

    /**
     * Makes a free text option. The controller does no checking of its own, so any cleanup has to
     * happen in setter, as the whisper template option does with sanitizeWhisperCommandTemplate.
     */
    private fun stringOption(
        nameKey: String,
        descriptionKey: String,
        defaultValue: String,
        getter: () -> String,
        setter: (String) -> Unit
    ): Option<String> {
        // Built the same way as booleanOption; only the controller differs.
        return Option.createBuilder<String>()
            .name(class_2561.method_43471(nameKey))
            .description(OptionDescription.of(class_2561.method_43471(descriptionKey)))
            .binding(Binding.generic(defaultValue, getter, setter))
            .controller { option -> StringControllerBuilder.create(option) }
            .build()
    }
}
