/*
 * Gives Mod Menu a config screen factory. When YetAnotherConfigLib is loaded, the factory builds
 * the Custom Chat screen. When it is not loaded, or building the screen throws, it hands back the
 * parent screen, so Mod Menu just stays where it was.
 */
package ru.renvovio.customchat.client.config

import com.terraformersmc.modmenu.api.ConfigScreenFactory
import com.terraformersmc.modmenu.api.ModMenuApi

import net.fabricmc.loader.api.FabricLoader

import org.slf4j.LoggerFactory

class CustomChatModMenuIntegration : ModMenuApi {
    private companion object {
        val logger = LoggerFactory.getLogger("Custom Chat")
    }

    override fun getModConfigScreenFactory(): ConfigScreenFactory<*> {
        return ConfigScreenFactory { parent ->
            if (!FabricLoader.getInstance().isModLoaded("yet_another_config_lib_v3")) {
                return@ConfigScreenFactory parent
            }

            try {
                CustomChatConfigScreenFactory.create(parent)
            } catch (exception: Throwable) {
                logger.warn("Failed to open Custom Chat config screen; returning to Mod Menu.", exception)
                parent
            }
        }
    }
}
