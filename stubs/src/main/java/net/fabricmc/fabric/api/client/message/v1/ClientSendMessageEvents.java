// Stand-in for Fabric API's events for chat and commands the client sends.
package net.fabricmc.fabric.api.client.message.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;

public final class ClientSendMessageEvents {
    public static final Event<Chat> CHAT = EventFactory.createArrayBacked(Chat.class, listeners -> message -> {
        for (Chat listener : listeners) listener.onSendChatMessage(message);
    });
    public static final Event<Command> COMMAND = EventFactory.createArrayBacked(Command.class, listeners -> command -> {
        for (Command listener : listeners) listener.onSendCommandMessage(command);
    });

    private ClientSendMessageEvents() {
    }

    @FunctionalInterface
    public interface Chat {
        void onSendChatMessage(String message);
    }

    @FunctionalInterface
    public interface Command {
        void onSendCommandMessage(String command);
    }
}
