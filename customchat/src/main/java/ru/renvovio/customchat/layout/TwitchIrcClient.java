/*
 * Runs one Twitch IRC chat session over TLS on a daemon worker thread. start launches runLoop,
 * which connects, sends login and JOIN, then reads lines until stopped or failed; it answers
 * PINGs, passes parsed chat to onMessage and the first welcome reply to onConnected. stop and
 * sendMessage may run on other threads, so writes share writeLock, and the socket and writer are
 * volatile and nulled on close. Failures are recorded as a status, a redacted code and a retry
 * flag, which runLoop's finally block hands to onStopped, or DISCONNECTED when a stop was
 * requested or the run was replaced.
 */
package ru.renvovio.customchat.layout;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class TwitchIrcClient {
  private static final String TWITCH_IRC_HOST = "irc.chat.twitch.tv";
  private static final int TWITCH_IRC_PORT = 6697;
  private static final String THREAD_NAME = "Custom Chat Twitch IRC";
  private static final long DISCONNECT_JOIN_TIMEOUT_MILLIS = 1000L;
  private static final int MAX_SAFE_ERROR_LENGTH = 160;
  /**
   * Substrings of server lines, matched case-insensitively, that mark a rejected login.
   */
  private static final List<String> AUTH_FAILURE_MARKERS = List.of(
      "Login authentication failed",
      "Improperly formatted auth",
      "Invalid NICK",
      "Error logging in");
  private static final Pattern OAUTH_VALUE_REGEX = Pattern.compile(oauthPrefix() + "[^\\s]+", Pattern.CASE_INSENSITIVE);
  private static final Pattern TOKEN_VALUE_REGEX = Pattern.compile("token=[^\\s&]+", Pattern.CASE_INSENSITIVE);

  private final TwitchCredentials settings;
  private final Consumer<TwitchIrcClient> onConnected;
  private final Consumer<ChatMessage> onMessage;
  private final TwitchIrcClient.StopCallback onStopped;
  private final Consumer<String> debugLog;
  /**
   * True while a run is active; cleared by stop, by an auth failure and by the worker's finally
   * block.
   */
  private final AtomicBoolean running = new AtomicBoolean(false);
  /**
   * Set by stop so the worker reports DISCONNECTED instead of the exception that closing the
   * socket causes.
   */
  private final AtomicBoolean requestedDisconnect = new AtomicBoolean(false);
  private final AtomicBoolean connectedNotified = new AtomicBoolean(false);
  private final Object writeLock = new Object();
  private volatile SSLSocket socket;
  private volatile BufferedWriter writer;
  /**
   * Worker of the latest start; an older worker compares itself with this to tell that it was
   * replaced.
   */
  private volatile Thread workerThread;
  /**
   * Outcome recorded during a run and read by runLoop's finally block to build the onStopped
   * report.
   */
  private volatile ConnectionStatus terminalStatus = ConnectionStatus.DISCONNECTED;
  private volatile String terminalError = "";
  private volatile boolean terminalRetryable = false;

  public TwitchIrcClient(
      TwitchCredentials settings,
      Consumer<TwitchIrcClient> onConnected,
      Consumer<ChatMessage> onMessage,
      TwitchIrcClient.StopCallback onStopped,
      Consumer<String> debugLog) {
    this.settings = settings;
    this.onConnected = onConnected;
    this.onMessage = onMessage;
    this.onStopped = onStopped;
    this.debugLog = debugLog;
  }

  /**
   * compareAndSet makes start() a no-op while a run is active. requestedDisconnect and the
   * terminal state are cleared so an earlier run's stop or failure is not reported for the new run.
   */
  public void start() {
    if (!this.running.compareAndSet(false, true)) {
      return;
    }

    this.requestedDisconnect.set(false);
    setTerminalState(ConnectionStatus.DISCONNECTED, "", false);
    this.workerThread = new Thread(this::runLoop, THREAD_NAME);
    this.workerThread.setDaemon(true);
    this.workerThread.start();
  }

  public void stop() {
    // Set before the socket is closed, so a worker waking with an exception or end of stream sees
    // that a stop was requested.
    this.requestedDisconnect.set(true);
    this.running.set(false);

    try {
      // Best-effort QUIT; closing the socket next also unblocks the worker's pending readLine.
      sendRaw("QUIT");
    } catch (Exception ignored) {
    }

    closeSocket();
    Thread worker = this.workerThread;
    // Skipped when stop runs on the worker itself, for instance from a callback, since a thread
    // cannot wait for its own end. Otherwise the wait is bounded by one second.
    if (worker != null && worker != Thread.currentThread()) {
      try {
        worker.join(DISCONNECT_JOIN_TIMEOUT_MILLIS);
      } catch (InterruptedException ignored) {
        Thread.currentThread().interrupt();
      }
    }
  }

  public boolean sendMessage(String message) {
    // Refuses an empty text or one containing CR or LF, since a line break would end the PRIVMSG
    // and start a new command. It also returns false when no connection is open.
    if (message == null || message.isEmpty() || message.indexOf('\r') >= 0 || message.indexOf('\n') >= 0) {
      return false;
    }
    return sendRaw("PRIVMSG #" + this.settings.channelLogin + " :" + message);
  }

  private void runLoop() {
    try {
      connect();
      authenticate();
      readLoop();
    } catch (Exception e) {
      // An auth failure closes the socket itself, so the exception that follows must not overwrite
      // AUTH_FAILED. Errors after a requested stop are ignored too, and other exceptions count as
      // retryable.
      if (!this.requestedDisconnect.get() && this.terminalStatus != ConnectionStatus.AUTH_FAILED) {
        setTerminalState(errorStatus(e), errorCode(e), true);
      }
    } finally {
      // A run that stop() and start() from a callback replaced leaves the new run's flag and socket
      // alone, and reports its own stop.
      boolean replaced = this.workerThread != Thread.currentThread();
      if (!replaced) {
        this.running.set(false);
        closeSocket();
      }
      boolean stopped = replaced || this.requestedDisconnect.get();
      // After stop() the report is DISCONNECTED, "" and not retryable, whatever failed. After an
      // auth failure it is AUTH_FAILED, "auth_failed", false.
      ConnectionStatus finalStatus = stopped
          ? ConnectionStatus.DISCONNECTED
          : this.terminalStatus;
      String finalError = stopped ? "" : this.terminalError;
      boolean retryable = !stopped && this.terminalRetryable;
      this.onStopped.accept(this, finalStatus, finalError, retryable);
    }
  }

  private void connect() throws IOException {
    this.debugLog.accept("Opening Twitch IRC TLS connection.");
    SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
    SSLSocket activeSocket = (SSLSocket) factory.createSocket(TWITCH_IRC_HOST, TWITCH_IRC_PORT);
    // Stored before the handshake so that stop can close a socket whose handshake is still
    // blocking.
    this.socket = activeSocket;
    activeSocket.startHandshake();
    this.writer = new BufferedWriter(new OutputStreamWriter(activeSocket.getOutputStream(), StandardCharsets.UTF_8));
  }

  private void authenticate() {
    // PASS is sent before NICK, as IRC registration expects. The CAP request asks for message tags
    // and Twitch commands before the JOIN.
    sendRaw("PASS " + oauthPrefix() + this.settings.oauthToken);
    sendRaw("NICK " + this.settings.usernameLogin);
    sendRaw("CAP REQ :twitch.tv/tags twitch.tv/commands");
    sendRaw("JOIN #" + this.settings.channelLogin);
    this.debugLog.accept("Sent Twitch IRC authentication and JOIN commands.");
  }

  private void readLoop() throws IOException {
    SSLSocket activeSocket = this.socket;
    if (activeSocket == null) {
      return;
    }

    try (BufferedReader reader = new BufferedReader(new InputStreamReader(activeSocket.getInputStream(), StandardCharsets.UTF_8))) {
      // A later start() gives the new run its own worker, so this one stops reading.
      while (this.running.get() && this.workerThread == Thread.currentThread()) {
        String line = reader.readLine();
        if (line == null) {
          // A closed stream while still running means the server hung up. After stop or an auth
          // failure, running is already false, and the recorded state is kept.
          if (this.running.get()) {
            setTerminalState(ConnectionStatus.NETWORK_ERROR, "connection_closed", true);
          }
          return;
        }
        handleLine(line);
      }
    }
  }

  private void handleLine(String line) {
    if (startsWithIgnoreCase(line, "PING ")) {
      // For "PING :tmi.twitch.tv", the token after the first space is ":tmi.twitch.tv", and the
      // reply is "PONG :tmi.twitch.tv".
      int msgIndex = line.indexOf(' ');
      String token = msgIndex >= 0 ? line.substring(msgIndex + 1) : ":tmi.twitch.tv";
      sendRaw("PONG " + token);
      return;
    }

    // A chat message that quotes a marker is chat, not a login failure.
    if (isAuthFailure(line) && IrcParser.parseChatMessage(line) == null) {
      this.debugLog.accept("Twitch IRC authentication failed.");
      setTerminalState(ConnectionStatus.AUTH_FAILED, "auth_failed", false);
      // Clearing running ends readLoop's while loop, and closing the socket unblocks any further
      // read; the failure is marked not retryable.
      this.running.set(false);
      closeSocket();
      return;
    }

    // compareAndSet makes onConnected fire only once, for the first such reply.
    if (isWelcomeLine(line) && this.connectedNotified.compareAndSet(false, true)) {
      this.debugLog.accept("Twitch IRC connection accepted.");
      this.onConnected.accept(this);
    }

    ChatMessage parsed = IrcParser.parseChatMessage(line);
    if (parsed != null) {
      this.onMessage.accept(parsed);
    }
  }

  private boolean sendRaw(String message) {
    // The lock keeps the three writes of one command together when the worker's PONG overlaps a
    // caller's PRIVMSG or the QUIT sent by stop.
    synchronized (this.writeLock) {
      BufferedWriter activeWriter = this.writer;
      if (activeWriter == null) {
        return false;
      }
      try {
        activeWriter.write(message);
        activeWriter.write("\r\n");
        activeWriter.flush();
        return true;
      } catch (IOException ignored) {
        return false;
      }
    }
  }

  private void closeSocket() {
    try {
      if (this.writer != null) {
        this.writer.close();
      }
    } catch (Exception ignored) {
    }
    // Nulling writer and socket makes later sendRaw calls return false. Exceptions from closing
    // twice, once from stop and once from the worker, are swallowed.
    this.writer = null;

    try {
      if (this.socket != null) {
        this.socket.close();
      }
    } catch (Exception ignored) {
    }
    this.socket = null;
  }

  private void setTerminalState(ConnectionStatus status, String code, boolean retryable) {
    this.terminalStatus = status;
    // For example, "token=abc&x=1" is stored as "token=<redacted>&x=1", then cut to 160
    // characters.
    this.terminalError = redactSecrets(code);
    this.terminalRetryable = retryable;
  }

  // Numeric replies seen after a successful login or channel join.
  private boolean isWelcomeLine(String line) {
    return containsIgnoreCase(line, " 001 ") || containsIgnoreCase(line, " 376 ") || containsIgnoreCase(line, " 366 ");
  }

  private boolean isAuthFailure(String line) {
    for (String marker : AUTH_FAILURE_MARKERS) {
      if (containsIgnoreCase(line, marker)) {
        return true;
      }
    }
    return false;
  }

  private String errorCode(Exception error) {
    // SSLException and SocketException both extend IOException, so they are tested first to keep
    // their specific codes.
    if (error instanceof SSLException) {
      return "tls_error";
    }
    if (error instanceof SocketException) {
      return "socket_error";
    }
    if (error instanceof IOException) {
      return "network_error";
    }
    return "connection_error";
  }

  private ConnectionStatus errorStatus(Exception error) {
    if (error instanceof SSLException || error instanceof SocketException || error instanceof IOException) {
      return ConnectionStatus.NETWORK_ERROR;
    }
    return ConnectionStatus.ERROR;
  }

  private String redactSecrets(String value) {
    String sanitized = OAUTH_VALUE_REGEX.matcher(value == null ? "" : value).replaceAll(oauthPrefix() + "<redacted>");
    sanitized = TOKEN_VALUE_REGEX.matcher(sanitized).replaceAll("token=<redacted>");
    return truncate(sanitized, MAX_SAFE_ERROR_LENGTH);
  }

  private static boolean startsWithIgnoreCase(String value, String prefix) {
    return value.regionMatches(true, 0, prefix, 0, prefix.length());
  }

  private static boolean containsIgnoreCase(String value, String fragment) {
    return value.toLowerCase().contains(fragment.toLowerCase());
  }

  private static String truncate(String value, int maxLength) {
    return value.length() <= maxLength ? value : value.substring(0, maxLength);
  }

  private static String oauthPrefix() {
    return new String(new char[] {'o', 'a', 'u', 't', 'h', ':'});
  }

  /**
   * Receives the final status, the redacted error code and the retry hint when a run's worker
   * ends.
   */
  public interface StopCallback {
    void accept(TwitchIrcClient client, ConnectionStatus status, String error, boolean retryable);
  }
}
