package ru.renvovio.customchat.layout;

import org.jetbrains.annotations.NotNull;

/**
 * Each constant carries the translation key for its title. The entries follow declaration order,
 * so reordering the constants reorders the settings categories.
 */
public enum SettingsCategory {
    GENERAL("screen.custom_chat.settings.category.general"),
    APPEARANCE("screen.custom_chat.settings.category.appearance"),
    CHAT_INTERACTION("screen.custom_chat.settings.category.chat_interaction"),
    HISTORY_LOGS("screen.custom_chat.settings.category.history_logs"),
    TRANSLATION("screen.custom_chat.settings.category.translation"),
    RANK_TOOLTIPS("screen.custom_chat.settings.category.rank_tooltips"),
    TWITCH_HUD("screen.custom_chat.settings.category.twitch_hud"),
    TWITCH_CONNECTION("screen.custom_chat.settings.category.twitch_connection"),
    SEVEN_TV("screen.custom_chat.settings.category.seventv"),
    DEBUG_ABOUT("screen.custom_chat.settings.category.debug_about");

    @NotNull private final String titleKey;

    SettingsCategory(String titleKey) {
        this.titleKey = titleKey;
    }

    @NotNull
    public final String getTitleKey() {
        return this.titleKey;
    }
}
