/*
 * Static controller for a single Twitch IRC connection: it checks settings, creates and starts a
 * TwitchIrcClient, tracks status and last error, reconnects with exponential backoff and sends
 * filtered chat lines. Shared state is changed under LOCK. Each connect or disconnect request
 * bumps connectionGeneration, and startConnection acts only if the generation it was given is
 * still current, so a stale or scheduled request cannot override a newer one. Client callbacks are
 * ignored unless they come from the current client. On client start it connects when enabled with
 * auto-connect set, and on client stop it shuts down.
 */
package ru.renvovio.customchat.layout;

import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.minecraft.class_310;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class TwitchChatManager {
	private static final Logger LOGGER = LoggerFactory.getLogger("Custom Chat");
	private static final Object LOCK = new Object();
	/**
	 * A single daemon thread runs reconnect tasks one at a time and does not keep the JVM alive.
	 */
	private static final ScheduledExecutorService RECONNECT_EXECUTOR = Executors.newSingleThreadScheduledExecutor(runnable -> {
		Thread thread = new Thread(runnable, "Custom Chat Twitch IRC Reconnect");
		thread.setDaemon(true);
		return thread;
	});
	/**
	 * Stored error text is cut to this many characters.
	 */
	private static final int MAX_SAFE_ERROR_LENGTH = 160;
	private static final int MAX_RECONNECT_ATTEMPTS = 8;
	/**
	 * Caps the backoff multiplier at 1 << 5 = 32.
	 */
	private static final int MAX_RECONNECT_SHIFT = 5;
	private static final long MAX_RECONNECT_DELAY_SECONDS = 120L;
	private static final int MAX_TWITCH_MESSAGE_LENGTH = 450;
	/**
	 * The first word of a message is compared against these, ignoring case.
	 */
	private static final Set<String> IRC_COMMAND_PREFIXES = Set.of(
		"CAP",
		"JOIN",
		"KICK",
		"MODE",
		"NICK",
		"NOTICE",
		"OPER",
		"PART",
		"PASS",
		"PING",
		"PONG",
		"PRIVMSG",
		"QUIT",
		"USER",
		"WHOIS"
	);

	/**
	 * Volatile so other threads can read status and error without the lock; this class writes them
	 * through setStatus.
	 */
	public static volatile ConnectionStatus status = ConnectionStatus.DISCONNECTED;
	public static volatile String lastError = "";
	private static volatile TwitchIrcClient client;
	private static volatile ScheduledFuture<?> reconnectFuture;
	/**
	 * Both counters are read and changed only while holding LOCK.
	 */
	private static int reconnectAttempts = 0;
	private static long connectionGeneration = 0L;

	private TwitchChatManager() {
	}

	public static ConnectionStatus getStatus() {
		return status;
	}

	public static String getLastError() {
		return lastError;
	}

	public static void registerLifecycleListeners() {
		ClientLifecycleEvents.CLIENT_STARTED.register(TwitchChatManager::onClientStarted);
		ClientLifecycleEvents.CLIENT_STOPPING.register(client -> shutdown());
	}

	public static ConnectionStatus connect() {
		// Every public connect takes a new generation first, which also cancels any scheduled
		// reconnect.
		return startConnection(null, ConnectionStatus.CONNECTING, nextConnectionGeneration());
	}

	public static ConnectionStatus connectToChannel(String channelLogin) {
		return startConnection(channelLogin, ConnectionStatus.CONNECTING, nextConnectionGeneration());
	}

	public static ConnectionStatus reconnect() {
		return startConnection(null, ConnectionStatus.RECONNECTING, nextConnectionGeneration());
	}

	public static ConnectionStatus disconnect() {
		TwitchIrcClient activeClient;
		synchronized (LOCK) {
			// Bumping the generation turns any in-flight startConnection or scheduled reconnect
			// into a no-op.
			connectionGeneration++;
			cancelReconnect();
			activeClient = client;
			client = null;
			reconnectAttempts = 0;
			setStatus(ConnectionStatus.DISCONNECTED, "");
		}

		// The old client is stopped outside the lock; since client is already null, its disconnect
		// callback sees a mismatch and returns.
		if (activeClient != null) {
			activeClient.stop();
		}
		debugLog("Twitch IRC disconnected by user.");
		return ConnectionStatus.DISCONNECTED;
	}

	public static SendStatus sendMessage(String message) {
		TwitchSettings config = ChatConfigAccess.getConfig();
		// Null is treated as empty, so it yields EMPTY_MESSAGE and the trim below never sees null.
		SendStatus messageValidationStatus = validateMessage(message == null ? "" : message);
		if (messageValidationStatus != null) {
			return messageValidationStatus;
		}

		String sendableMessage = message.trim();
		String configuredChannel = TwitchSettings.normalizeChannelLogin(config.channelLogin);
		String configuredUsername = TwitchSettings.normalizeChannelLogin(config.usernameLogin);
		String configuredToken = TwitchSettings.normalizeOauthToken(config.oauthToken);
		if (configuredChannel.isBlank()) {
			return SendStatus.MISSING_CHANNEL;
		}
		if (configuredUsername.isBlank()) {
			return SendStatus.MISSING_USERNAME;
		}
		if (configuredToken.isBlank()) {
			return SendStatus.MISSING_TOKEN;
		}

		TwitchIrcClient activeClient = client;
		// A client exists while still connecting, so the status must be CONNECTED too.
		if (activeClient == null || status != ConnectionStatus.CONNECTED) {
			return SendStatus.NOT_CONNECTED;
		}
		if (!config.allowSendingToTwitch) {
			return SendStatus.SENDING_DISABLED;
		}
		try {
			// The outgoing echo is added only when the client reports success; false maps to
			// NOT_CONNECTED and any exception to ERROR.
			if (activeClient.sendMessage(sendableMessage)) {
				ChatMessageStore.addOutgoingMessage(configuredUsername, sendableMessage, configuredChannel);
				debugLog("Added outgoing Twitch HUD echo for user=" + configuredUsername + " channel=" + configuredChannel + ".");
				return SendStatus.SENT;
			}
			return SendStatus.NOT_CONNECTED;
		} catch (Exception exception) {
			return SendStatus.ERROR;
		}
	}

	public static void shutdown() {
		TwitchIrcClient activeClient;
		synchronized (LOCK) {
			connectionGeneration++;
			cancelReconnect();
			activeClient = client;
			client = null;
			setStatus(ConnectionStatus.DISCONNECTED, "");
		}
		if (activeClient != null) {
			activeClient.stop();
		}
		// Stops the reconnect thread, cancelling tasks still queued on it.
		RECONNECT_EXECUTOR.shutdownNow();
	}

	/**
	 * Only checks the three settings and returns the first missing one, or null when all are
	 * present; it starts no connection.
	 */
	public static ConnectionStatus connectFromConfig() {
		TwitchSettings config = ChatConfigAccess.getConfig();
		return validateSettings(
			TwitchSettings.normalizeChannelLogin(config.channelLogin),
			TwitchSettings.normalizeChannelLogin(config.usernameLogin),
			TwitchSettings.normalizeOauthToken(config.oauthToken)
		);
	}

	/**
	 * Bumps the generation and cancels a scheduled reconnect under one lock, so a superseded
	 * reconnect cannot still fire.
	 */
	private static long nextConnectionGeneration() {
		synchronized (LOCK) {
			connectionGeneration++;
			cancelReconnect();
			return connectionGeneration;
		}
	}

	private static ConnectionStatus startConnection(String channelLoginOverride, ConnectionStatus activeStatus, long generation) {
		TwitchSettings config = ChatConfigAccess.getSharedConfig();
		// An override is written into the shared settings and, below, into the client settings,
		// followed by a reload.
		config.normalize();
		if (channelLoginOverride != null) {
			config.channelLogin = TwitchSettings.normalizeChannelLogin(channelLoginOverride);
		}

		String channelLogin = TwitchSettings.normalizeChannelLogin(config.channelLogin);
		String usernameLogin = TwitchSettings.normalizeChannelLogin(config.usernameLogin);
		String oauthToken = TwitchSettings.normalizeOauthToken(config.oauthToken);

		if (channelLoginOverride != null) {
			ChatConfigAccess.getConfig().channelLogin = channelLogin;
			ChatConfigAccess.reloadConfig();
		}

		ConnectionStatus validationStatus = validateSettings(channelLogin, usernameLogin, oauthToken);
		if (validationStatus != null) {
			TwitchIrcClient previousClient;
			synchronized (LOCK) {
				// A newer connect or disconnect request has superseded this one.
				if (connectionGeneration != generation) {
					return status;
				}
				// A failed check clears the current client and resets attempts so no reconnect
				// loop continues on bad settings.
				cancelReconnect();
				previousClient = client;
				client = null;
				reconnectAttempts = 0;
				setStatus(validationStatus, "");
			}
			if (previousClient != null) {
				previousClient.stop();
			}
			return validationStatus;
		}

		TwitchCredentials credentials = new TwitchCredentials(channelLogin, usernameLogin, oauthToken);
		// The client is built outside the lock; only a request whose generation still holds gets
		// to start it.
		TwitchIrcClient newClient = new TwitchIrcClient(
			credentials,
			TwitchChatManager::handleConnected,
			TwitchChatManager::receiveMessage,
			TwitchChatManager::handleDisconnected,
			TwitchChatManager::debugLog
		);

		TwitchIrcClient previousClient;
		synchronized (LOCK) {
			if (connectionGeneration != generation) {
				return status;
			}
			cancelReconnect();
			previousClient = client;
			client = newClient;
			setStatus(activeStatus, "");
			// Starting inside the lock means handleConnected, which also takes LOCK, sees
			// newClient already stored as client.
			newClient.start();
		}
		if (previousClient != null) {
			previousClient.stop();
		}
		debugLog(
			"Connecting to Twitch IRC. channel="
				+ channelLogin
				+ " username="
				+ usernameLogin
				+ " tokenPresent="
				+ !oauthToken.isBlank()
		);
		// 7TV channel emotes reload only when both 7TV flags are set.
		if (config.sevenTvEmotesEnabled && config.sevenTvChannelEnabled) {
			SevenTvEmoteCache.requestReload(false, channelLogin);
		}
		return activeStatus;
	}

	private static ConnectionStatus validateSettings(String channelLogin, String usernameLogin, String oauthToken) {
		if (channelLogin.isBlank()) {
			return ConnectionStatus.MISSING_CHANNEL;
		}
		if (usernameLogin.isBlank()) {
			return ConnectionStatus.MISSING_USERNAME;
		}
		if (oauthToken.isBlank()) {
			return ConnectionStatus.MISSING_TOKEN;
		}
		return null;
	}

	private static SendStatus validateMessage(String message) {
		String trimmed = message.trim();
		// Line breaks are checked on the untrimmed text, so a trailing newline is rejected rather
		// than trimmed away, and "\n" gives INVALID_MESSAGE, not EMPTY_MESSAGE.
		if (message.indexOf('\r') >= 0 || message.indexOf('\n') >= 0) {
			return SendStatus.INVALID_MESSAGE;
		}
		if (trimmed.isEmpty()) {
			return SendStatus.EMPTY_MESSAGE;
		}
		// Length is counted in UTF-16 chars after trimming; 451 is rejected.
		if (trimmed.length() > MAX_TWITCH_MESSAGE_LENGTH) {
			return SendStatus.MESSAGE_TOO_LONG;
		}
		if (trimmed.startsWith("/")) {
			return SendStatus.TWITCH_COMMANDS_NOT_SUPPORTED;
		}
		if (isIrcCommand(trimmed)) {
			return SendStatus.INVALID_MESSAGE;
		}
		return null;
	}

	private static boolean isIrcCommand(String message) {
		// "privmsg #x hi" yields PRIVMSG and is rejected, while "hello world" yields HELLO and
		// passes.
		String command = message.split(" ", 2)[0].trim().toUpperCase(Locale.ROOT);
		return IRC_COMMAND_PREFIXES.contains(command);
	}

	private static void handleConnected(TwitchIrcClient source) {
		synchronized (LOCK) {
			// Callbacks from a replaced or stopped client are ignored.
			if (client != source) {
				return;
			}
			reconnectAttempts = 0;
			setStatus(ConnectionStatus.CONNECTED, "");
		}
	}

	private static void receiveMessage(ChatMessage message) {
		ChatMessageStore.addIncomingMessageAt(
			message.username,
			message.displayName,
			message.message,
			message.channel,
			message.color,
			message.rawBadges,
			System.currentTimeMillis()
		);
	}

	private static void handleDisconnected(TwitchIrcClient source, ConnectionStatus finalStatus, String error, boolean reconnectable) {
		synchronized (LOCK) {
			if (client != source) {
				return;
			}
			client = null;
			// The error is kept while reconnecting; otherwise the client's final status is shown
			// and attempts are reset.
			if (reconnectable && ChatConfigAccess.getConfig().reconnectEnabled) {
				setStatus(ConnectionStatus.RECONNECTING, error);
				scheduleReconnect();
			} else {
				reconnectAttempts = 0;
				setStatus(finalStatus, error);
			}
		}
	}

	private static void scheduleReconnect() {
		cancelReconnect();
		// Failed connects do not reset the counter, only handleConnected does, so after eight
		// scheduled tries in a row the status becomes NETWORK_ERROR.
		if (reconnectAttempts >= MAX_RECONNECT_ATTEMPTS) {
			reconnectAttempts = 0;
			setStatus(ConnectionStatus.NETWORK_ERROR, "reconnect_limit_reached");
			debugLog("Twitch IRC reconnect stopped after reaching the attempt limit.");
			return;
		}
		reconnectAttempts++;
		long delaySeconds = computeReconnectDelay();
		// The task carries the current generation, so any connect or disconnect before it runs
		// makes startConnection return without acting.
		long generation = connectionGeneration;
		reconnectFuture = RECONNECT_EXECUTOR.schedule(
			() -> startConnection(null, ConnectionStatus.RECONNECTING, generation),
			delaySeconds,
			TimeUnit.SECONDS
		);
		debugLog("Scheduled Twitch IRC reconnect in " + delaySeconds + "s.");
	}

	// Exponential backoff from the configured base delay, capped.
	private static long computeReconnectDelay() {
		int base = ChatConfigAccess.getConfig().getReconnectDelaySeconds();
		// With a base of 5 seconds, attempts 1 to 6 wait 5, 10, 20, 40, 80, then 160 capped to
		// 120.
		long delay = (long) base * (1L << Math.min(reconnectAttempts - 1, MAX_RECONNECT_SHIFT));
		return Math.min(delay, MAX_RECONNECT_DELAY_SECONDS);
	}

	private static void cancelReconnect() {
		if (reconnectFuture != null) {
			// cancel(false) does not interrupt a task already running; the generation check stops
			// that one instead.
			reconnectFuture.cancel(false);
		}
		reconnectFuture = null;
	}

	private static void setStatus(ConnectionStatus newStatus, String newError) {
		status = newStatus;
		// A null error becomes empty before truncation.
		lastError = truncate(newError == null ? "" : newError, MAX_SAFE_ERROR_LENGTH);
	}

	private static void debugLog(String message) {
		// The debug flag is read on every call, so toggling it takes effect at once.
		if (ChatConfigAccess.getConfig().debug) {
			LOGGER.info(message);
		}
	}

	private static String truncate(String value, int maxLength) {
		return value.length() <= maxLength ? value : value.substring(0, maxLength);
	}

	private static void onClientStarted(class_310 client) {
		TwitchSettings config = ChatConfigAccess.getConfig();
		if (config.enabled && config.autoConnect) {
			connect();
		}
	}
}
