/*
 * Static shortcuts to the client and shared settings held by ConfigHolder, plus a call that has
 * ConfigHolder reload them.
 */
package ru.renvovio.customchat.layout;

import ru.renvovio.customchat.client.config.ConfigHolder;

public final class ChatConfigAccess {
	private ChatConfigAccess() {
	}

	public static TwitchSettings getConfig() {
		return ConfigHolder.clientHolder().settings();
	}

	public static TwitchSettings getSharedConfig() {
		return ConfigHolder.sharedHolder().settings();
	}

	public static void reloadConfig() {
		ConfigHolder.reload();
	}
}
