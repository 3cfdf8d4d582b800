// Stand-in launcher (the host's part): applies the mods' mixin configs with the served Mixin library, then runs the
// stand-in game client (standin.game.Driver) in a fresh game class loader, with actions read one a line.
package standin.boot;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import standin.servers.StandInServers;

public final class Main {
    private static boolean mixinStarted;

    private Main() {
    }

    /** Usage: Main [game directory] &lt; actions. */
    public static void main(String[] args) throws Exception {
        Path gameDir = Path.of(args.length > 0 ? args[0] : "run");
        try {
            run(gameDir, new InputStreamReader(System.in, StandardCharsets.UTF_8), System.out);
        } finally {
            StandInServers.stop();
        }
    }

    /** Starts the client in gameDir, plays the actions, and stops it; tests call this in process. */
    public static synchronized void run(Path gameDir, Reader actions, PrintStream out) throws Exception {
        System.setProperty("standin.gameDir", gameDir.toAbsolutePath().toString());
        if (System.getProperty("standin.servers") != null) {
            StandInServers.start(Path.of(System.getProperty("standin.servers")));
        }
        GameClassLoader loader = new GameClassLoader(classPath(), Main.class.getClassLoader());
        StandInMixinService.gameLoader = loader;
        startMixin(loader);
        ClassLoader previous = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(loader);
        try {
            Class.forName("standin.game.Driver", true, loader)
                .getMethod("run", BufferedReader.class, PrintStream.class)
                .invoke(null, new BufferedReader(actions), out);
        } catch (java.lang.reflect.InvocationTargetException exception) {
            throw exception.getCause() instanceof Exception cause ? cause : exception;
        } finally {
            Thread.currentThread().setContextClassLoader(previous);
        }
    }

    private static void startMixin(GameClassLoader loader) throws Exception {
        if (mixinStarted) return;
        MixinBootstrap.init();
        // The side is fixed to CLIENT here, unlike Fabric Loader, which sets the Mixin side from
        // the environment it was launched in, client or dedicated server.
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        for (URL url : Collections.list(loader.getResources("fabric.mod.json"))) {
            try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                JsonElement mixins = JsonParser.parseReader(reader).getAsJsonObject().get("mixins");
                // Each entry of "mixins" is read as a plain config name, unlike Fabric Loader,
                // which also accepts an object with "config" and "environment" keys; getAsString
                // throws on such an object.
                if (mixins != null) mixins.getAsJsonArray().forEach(config -> Mixins.addConfiguration(config.getAsString()));
            }
        }
        StandInMixinService.startTransformer();
        mixinStarted = true;
    }

    private static URL[] classPath() throws MalformedURLException {
        List<URL> urls = new ArrayList<>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            if (!entry.isEmpty()) urls.add(Path.of(entry).toUri().toURL());
        }
        return urls.toArray(URL[]::new);
    }
}
