// Stand-in for Twitch's chat server (IRC over TLS): answers PASS/NICK/CAP/JOIN/PING, relays PRIVMSG between the clients
// joined to a channel, keeps what clients sent, and lets a test or the launcher push a channel message with tags.
// Accepted OAuth tokens come from -Dstandin.twitch.tokens (comma separated; default "standintoken").
package standin.servers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Accepts TLS clients on a daemon thread and serves each on its own thread, keeping them in a
 * shared list used by push, joined and relaying. PASS must come before NICK, since NICK checks the
 * stored token and drops the client on a mismatch.
 */
public final class StandInTwitchIrc {
    private final ServerSocket server;
    private final List<Client> clients = new CopyOnWriteArrayList<>();
    private final List<String> received = new CopyOnWriteArrayList<>();
    private final Set<String> tokens = acceptedTokens();

    StandInTwitchIrc(Path keyStore, int port) throws Exception {
        server = sslContext(keyStore).getServerSocketFactory().createServerSocket(port);
        Thread acceptor = new Thread(this::accept, "stand-in Twitch IRC");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    static Set<String> acceptedTokens() {
        return Set.of(System.getProperty("standin.twitch.tokens", "standintoken").split(","));
    }

    static SSLContext sslContext(Path keyStore) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStore)) {
            store.load(in, StandInServers.PASSWORD.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, StandInServers.PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    /** The PRIVMSG lines clients sent, as "#channel nick: text". */
    public List<String> received() {
        return received;
    }

    /** Sends a channel message to every client in the channel, with IRCv3 tags such as "color=#FF0000;display-name=Bob". */
    public void push(String channel, String tags, String user, String message) {
        String line = (tags.isEmpty() ? "" : "@" + tags + " ") + ":" + user + "!" + user + "@" + user + ".tmi.twitch.tv PRIVMSG #"
            + channel + " :" + message;
        for (Client client : clients) {
            if (client.channels.contains(channel)) client.send(line);
        }
    }

    /** Whether a logged-in client has joined the channel. */
    public boolean joined(String channel) {
        return clients.stream().anyMatch(client -> client.channels.contains(channel));
    }

    void stop() {
        try {
            server.close();
        } catch (IOException ignored) {
            // Closing a closed socket.
        }
        clients.forEach(client -> client.close());
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Client client = new Client(server.accept());
                clients.add(client);
                Thread thread = new Thread(client::serve, "stand-in Twitch IRC client");
                thread.setDaemon(true);
                thread.start();
            } catch (IOException closed) {
                return;
            }
        }
    }

    private final class Client {
        private final Socket socket;
        private final PrintWriter out;
        private final List<String> channels = new CopyOnWriteArrayList<>();
        private String token = "";
        private String nick = "";

        Client(Socket socket) throws IOException {
            this.socket = socket;
            this.out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
        }

        synchronized void send(String line) {
            out.print(line + "\r\n");
            out.flush();
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
                // Already closed.
            }
        }

        void serve() {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) {
                    if (!handle(line)) break;
                }
            } catch (IOException ignored) {
                // The client went away.
            } finally {
                clients.remove(this);
                close();
            }
        }

        private boolean handle(String line) {
            String[] parts = line.split(" ", 2);
            String argument = parts.length > 1 ? parts[1] : "";
            switch (parts[0].toUpperCase()) {
                case "PASS" -> token = argument.startsWith("oauth:") ? argument.substring(6) : argument;
                case "NICK" -> {
                    nick = argument.trim();
                    if (!tokens.contains(token)) {
                        send(":tmi.twitch.tv NOTICE * :Login authentication failed");
                        return false;
                    }
                    // Only 001 and 376 follow a good login, where Twitch sends 001 to 004 and a
                    // 375/372/376 MOTD.
                    send(":tmi.twitch.tv 001 " + nick + " :Welcome, GLHF!");
                    send(":tmi.twitch.tv 376 " + nick + " :>");
                }
                case "CAP" -> send(":tmi.twitch.tv CAP * ACK " + argument.substring(argument.indexOf(':')));
                case "JOIN" -> {
                    for (String channel : argument.split(",")) {
                        String name = channel.trim().replaceFirst("^#", "");
                        channels.add(name);
                        send(":" + nick + "!" + nick + "@" + nick + ".tmi.twitch.tv JOIN #" + name);
                        // JOIN gets only the echo and 366, without the 353 names reply Twitch
                        // sends.
                        send(":" + nick + ".tmi.twitch.tv 366 " + nick + " #" + name + " :End of /NAMES list");
                    }
                }
                case "PING" -> send("PONG " + argument);
                case "PRIVMSG" -> {
                    String channel = argument.split(" ", 2)[0].replaceFirst("^#", "");
                    String text = argument.contains(" :") ? argument.substring(argument.indexOf(" :") + 2) : "";
                    received.add("#" + channel + " " + nick + ": " + text);
                    for (Client other : new ArrayList<>(clients)) {
                        if (other != this && other.channels.contains(channel)) {
                            // Relayed lines carry no tags, whereas Twitch adds IRCv3 tags for
                            // clients that requested them.
                            other.send(":" + nick + "!" + nick + "@" + nick + ".tmi.twitch.tv PRIVMSG #" + channel + " :" + text);
                        }
                    }
                }
                case "PART" -> channels.remove(argument.trim().replaceFirst("^#", ""));
                case "QUIT" -> {
                    return false;
                }
                default -> {
                }
            }
            return true;
        }
    }
}
