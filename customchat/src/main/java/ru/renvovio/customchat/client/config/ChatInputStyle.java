package ru.renvovio.customchat.client.config;

import java.util.Locale;

/**
 * The chat input themes, in the order the theme selector cycles them. The id is what uiTheme stores
 * and the folder of the theme's texture variants.
 */
public enum ChatInputStyle {
	MIDNIGHT_VIOLET,
	FROST_CYAN,
	FOREST_EMERALD,
	SUNSET_AMBER,
	OBSIDIAN_RED,
	AMETHYST_ROYAL,
	OCEAN_DEPTH,
	CYBER_LIME,
	ROSE_QUARTZ,
	GRAPHITE_MONO,
	ENDER_TEAL,
	NETHER_CRIMSON,
	HONEY_GOLD,
	ARCTIC_BLUE,
	CHERRY_BLOSSOM,
	VOID_PURPLE,
	COPPER_OXIDE,
	PRISMARINE_AQUA,
	REDSTONE_DARK;

	public static final ChatInputStyle DEFAULT = MIDNIGHT_VIOLET;

	public final String id = name().toLowerCase(Locale.ROOT);
	public final String langKey = "screen.custom_chat.settings.theme." + id;

	/**
	 * An unknown or null id gives DEFAULT, never null.
	 */
	public static ChatInputStyle fromId(String id) {
		for (ChatInputStyle style : values()) {
			if (style.id.equals(id)) {
				return style;
			}
		}
		return DEFAULT;
	}
}
