// Stand-in for Minecraft's MinecraftClient (intermediary class_310): the game client that the stand-in launcher drives.
package net.minecraft;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.Executor;

public class class_310 implements Executor {
    private static class_310 instance;

    public class_746 field_1724;
    public class_638 field_1687;
    public class_437 field_1755;
    public final class_315 field_1690 = new class_315();
    public final class_329 field_1705 = new class_329();
    public final class_309 field_1774 = new class_309();
    public final class_327 field_1772 = new class_327();
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private final class_3300 resourceManager = new class_3300() {
    };
    private final class_1076 languageManager = new class_1076();
    private final class_1060 textureManager = new class_1060();
    private final int width;
    private final int height;
    private class_642 serverEntry;
    private class_1132 server;
    private class_634 networkHandler;
    private boolean shiftPressed;
    private boolean ctrlPressed;

    public class_310(int width, int height) {
        this.width = width;
        this.height = height;
        instance = this;
    }

    public static class_310 method_1551() {
        return instance;
    }

    public int standInWidth() {
        return width;
    }

    public int standInHeight() {
        return height;
    }

    /** setScreen: the old screen is removed, the new one initialised at the window's size. */
    public void method_1507(class_437 screen) {
        if (field_1755 != null) field_1755.method_25432();
        // A null screen just clears the screen here, whereas Minecraft puts up the title screen
        // when no world is loaded, or the death screen when the player is dead.
        field_1755 = screen;
        if (screen != null) screen.method_25423(this, width, height);
    }

    /** openChatScreen: the vanilla chat screen, with "" or "/". */
    public void method_29041(class_338.class_11732 method) {
        // The chat screen opens unconditionally; Minecraft first checks the chat restrictions and
        // may show a notice instead.
        method_1507(new class_408(method.method_73207(), false));
    }

    /** Joins a multiplayer server (entry non-null) or a singleplayer world (server non-null). */
    public void standInJoin(class_746 player, class_638 world, class_642 entry, class_1132 integratedServer, class_634 handler) {
        field_1724 = player;
        field_1687 = world;
        serverEntry = entry;
        server = integratedServer;
        networkHandler = handler;
    }

    public class_642 method_1558() {
        return serverEntry;
    }

    public boolean method_1542() {
        return server != null;
    }

    public boolean method_1496() {
        return server != null;
    }

    public class_1132 method_1576() {
        return server;
    }

    public class_3300 method_1478() {
        return resourceManager;
    }

    public class_1060 method_1531() {
        return textureManager;
    }

    public class_1076 method_1526() {
        return languageManager;
    }

    public class_634 method_1562() {
        return networkHandler;
    }

    public boolean method_74187() {
        return shiftPressed;
    }

    public boolean method_74188() {
        return ctrlPressed;
    }

    public void standInModifiers(boolean shift, boolean ctrl) {
        shiftPressed = shift;
        ctrlPressed = ctrl;
    }

    @Override
    public void execute(Runnable task) {
        // Every task waits in the queue for standInRunTasks, even when called on the client
        // thread; Minecraft's executor runs a task at once when called on its own thread outside a
        // running task.
        synchronized (tasks) {
            tasks.add(task);
        }
    }

    /** Runs the queued tasks, as one client tick does. */
    public void standInRunTasks() {
        while (true) {
            Runnable task;
            synchronized (tasks) {
                task = tasks.poll();
            }
            if (task == null) return;
            task.run();
        }
    }
}
