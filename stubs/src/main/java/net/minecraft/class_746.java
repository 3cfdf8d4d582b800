// Stand-in for Minecraft's ClientPlayerEntity (intermediary class_746): the local player's name and profile.
package net.minecraft;

import com.mojang.authlib.GameProfile;

public class class_746 {
    private final GameProfile profile;

    public class_746(GameProfile profile) {
        this.profile = profile;
    }

    public class_2561 method_5477() {
        return class_2561.method_43470(profile.name());
    }

    public String method_5845() {
        return profile.id().toString();
    }

    public GameProfile method_7334() {
        return profile;
    }
}
