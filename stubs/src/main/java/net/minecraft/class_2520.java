// Stand-in for Minecraft's NbtElement (intermediary class_2520): only its text form is used.
package net.minecraft;

public interface class_2520 {
}
