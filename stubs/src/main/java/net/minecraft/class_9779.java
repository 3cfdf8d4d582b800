// Stand-in for Minecraft's RenderTickCounter (intermediary class_9779): passed to HUD rendering, unused here.
package net.minecraft;

public interface class_9779 {
}
