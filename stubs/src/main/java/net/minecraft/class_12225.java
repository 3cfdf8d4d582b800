// Stand-in for Minecraft's DrawnTextConsumer (intermediary class_12225): where a widget's label would be drawn.
package net.minecraft;

public interface class_12225 {
}
