// Stand-in for Minecraft's LanguageManager (intermediary class_1076): the chosen language code.
package net.minecraft;

public class class_1076 {
    public String method_4669() {
        return System.getProperty("standin.language", "en_us");
    }
}
