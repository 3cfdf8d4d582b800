// Stand-in servers for the outside services the mod talks to, on this machine: Twitch IRC (TLS, port 6697) and one
// HTTPS server (port 443) for the 7TV API and image host, Twitch's token validation and Helix users, the MyMemory API
// and a LibreTranslate-compatible endpoint.
// Their host names reach 127.0.0.1 through -Djdk.net.hosts.file, and the client trusts their run-time certificate
// through -Djavax.net.ssl.trustStore; both files are made here.
package standin.servers;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

public final class StandInServers {
    public static final List<String> HOSTS = List.of("irc.chat.twitch.tv", "7tv.io", "cdn.7tv.app", "api.mymemory.translated.net",
        "id.twitch.tv", "api.twitch.tv");
    public static final String PASSWORD = "changeit";

    private static StandInTwitchIrc irc;
    private static StandInHttps https;

    private StandInServers() {
    }

    /** Makes the certificate, trust store and hosts file in dir (once), then starts both servers. */
    public static synchronized void start(Path dir) throws Exception {
        if (irc != null) return;
        Path keyStore = dir.resolve("keystore.p12");
        Path trustStore = dir.resolve("truststore.p12");
        writeFiles(dir, keyStore, trustStore);
        irc = new StandInTwitchIrc(keyStore, Integer.getInteger("standin.irc.port", 6697));
        https = new StandInHttps(keyStore, Integer.getInteger("standin.https.port", 443));
    }

    public static StandInTwitchIrc irc() {
        return irc;
    }

    public static StandInHttps https() {
        return https;
    }

    public static synchronized void stop() {
        if (irc != null) irc.stop();
        if (https != null) https.stop();
        irc = null;
        https = null;
    }

    /** The command line, run before the client starts: stand-in files only. */
    public static void main(String[] args) throws Exception {
        Path dir = Path.of(args[0]);
        writeFiles(dir, dir.resolve("keystore.p12"), dir.resolve("truststore.p12"));
    }

    private static void writeFiles(Path dir, Path keyStore, Path trustStore) throws IOException, InterruptedException {
        Files.createDirectories(dir);
        Path hostsFile = dir.resolve("hosts");
        String hosts = HOSTS.stream().map(host -> "127.0.0.1 " + host + "\n").reduce("", String::concat) + "127.0.0.1 localhost\n";
        // A certificate made for another host list is made again.
        boolean sameHosts = Files.exists(hostsFile) && Files.readString(hostsFile).equals(hosts);
        Files.writeString(hostsFile, hosts);
        if (sameHosts && Files.exists(keyStore) && Files.exists(trustStore)) return;
        Files.deleteIfExists(keyStore);
        Files.deleteIfExists(trustStore);
        String keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
        String san = "SAN=" + String.join(",", HOSTS.stream().map(host -> "dns:" + host).toList()) + ",dns:localhost,ip:127.0.0.1";
        keytool(keytool, "-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
            "-dname", "CN=Custom Chat stand-in servers", "-ext", san, "-storetype", "PKCS12",
            "-keystore", keyStore.toString(), "-storepass", PASSWORD, "-keypass", PASSWORD);
        Path certificate = dir.resolve("standin.crt");
        keytool(keytool, "-exportcert", "-alias", "standin", "-keystore", keyStore.toString(), "-storepass", PASSWORD,
            "-file", certificate.toString());
        keytool(keytool, "-importcert", "-noprompt", "-alias", "standin", "-file", certificate.toString(), "-storetype", "PKCS12",
            "-keystore", trustStore.toString(), "-storepass", PASSWORD);
    }

    private static void keytool(String... command) throws IOException, InterruptedException {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        if (process.waitFor() != 0) throw new IOException("keytool failed: " + output);
    }
}
