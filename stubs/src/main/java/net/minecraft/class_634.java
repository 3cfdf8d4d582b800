// Stand-in for Minecraft's ClientPlayNetworkHandler (intermediary class_634): sends chat and commands to the server,
// firing Fabric's send events first, as Fabric API does; what was sent is kept for the stand-in server. A command whose
// first word is a client command runs in the client command dispatcher instead, as Fabric's command API does.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.message.v1.ClientSendMessageEvents;

public class class_634 {
    private final List<String> sent = new ArrayList<>();

    public class_634() {
        ClientCommandManager.standInStartDispatcher();
    }

    public class_5455 method_29091() {
        return class_5455.field_40585;
    }

    /** sendChatMessage */
    public void method_45729(String message) {
        ClientSendMessageEvents.CHAT.invoker().onSendChatMessage(message);
        sent.add(message);
    }

    /** sendChatCommand: the command without its "/". */
    public void method_45730(String command) {
        CommandDispatcher<FabricClientCommandSource> dispatcher = ClientCommandManager.getActiveDispatcher();
        String root = command.split(" ", 2)[0];
        if (dispatcher != null && dispatcher.getRoot().getChildren().stream().anyMatch(node -> node.getName().equals(root))) {
            FabricClientCommandSource source = clientSource();
            try {
                dispatcher.execute(command, source);
            } catch (CommandSyntaxException exception) {
                source.sendError(class_2561.method_43470(exception.getMessage()));
            }
            return;
        }
        ClientSendMessageEvents.COMMAND.invoker().onSendCommandMessage(command);
        sent.add("/" + command);
    }

    private static FabricClientCommandSource clientSource() {
        class_310 client = class_310.method_1551();
        return new FabricClientCommandSource() {
            @Override
            public void sendFeedback(class_2561 message) {
                client.field_1705.method_1743().method_1812(message);
            }

            @Override
            public void sendError(class_2561 message) {
                client.field_1705.method_1743().method_1812(message.method_27661().method_27692(class_124.field_1061));
            }

            @Override
            public class_310 getClient() {
                return client;
            }
        };
    }

    /** What was sent since the last call, commands with their "/". */
    public List<String> standInDrainSent() {
        List<String> drained = List.copyOf(sent);
        sent.clear();
        return drained;
    }
}
