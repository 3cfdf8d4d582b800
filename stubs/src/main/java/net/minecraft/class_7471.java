// Stand-in for Minecraft's SignedMessage (intermediary class_7471): passed along with chat, never read by the mod.
package net.minecraft;

public class class_7471 {
}
