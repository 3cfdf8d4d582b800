// Stand-in for Mod Menu's mod list screen: the parent a mod's config screen returns to.
package com.terraformersmc.modmenu.gui;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

public class ModsScreen extends class_437 {
    private final class_437 previous;

    public ModsScreen(class_437 previous) {
        super(class_2561.method_43470("Mods"));
        this.previous = previous;
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float deltaTicks) {
        context.method_27534(field_22793, field_22785, field_22789 / 2, 8, 0xFFFFFFFF);
    }

    @Override
    public void method_25419() {
        field_22787.method_1507(previous);
    }
}
