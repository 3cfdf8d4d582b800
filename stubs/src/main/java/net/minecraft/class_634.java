// Stand-in for Minecraft's ClientPlayNetworkHandler (intermediary class_634): sends chat and commands to the server,
// firing Fabric's send events first, as Fabric API does; what was sent is kept for the stand-in server.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import net.fabricmc.fabric.api.client.message.v1.ClientSendMessageEvents;

public class class_634 {
    private final List<String> sent = new ArrayList<>();

    /** sendChatMessage */
    public void method_45729(String message) {
        ClientSendMessageEvents.CHAT.invoker().onSendChatMessage(message);
        sent.add(message);
    }

    /** sendChatCommand: the command without its "/". */
    public void method_45730(String command) {
        ClientSendMessageEvents.COMMAND.invoker().onSendCommandMessage(command);
        sent.add("/" + command);
    }

    /** What was sent since the last call, commands with their "/". */
    public List<String> standInDrainSent() {
        List<String> drained = List.copyOf(sent);
        sent.clear();
        return drained;
    }
}
