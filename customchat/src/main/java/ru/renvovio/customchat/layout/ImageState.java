/*
 * Records where an emote image's load stands as one of three variants; because the interface is
 * sealed, callers can switch over them exhaustively.
 */
package ru.renvovio.customchat.layout;

import net.minecraft.class_2960;

/**
 * Where an emote image stands: drawn from a registered texture, failed, or still loading.
 */
public sealed interface ImageState permits ImageState.LoadedState, ImageState.FailedState, ImageState.PendingState {
    /**
     * Holds the identifier of a registered texture together with its pixel width and height.
     */
    final class LoadedState implements ImageState {
        public final class_2960 identifier;
        public final int width;
        public final int height;

        public LoadedState(class_2960 identifier, int width, int height) {
            this.identifier = identifier;
            this.width = width;
            this.height = height;
        }
    }

    final class FailedState implements ImageState {
        public final String error;

        public FailedState(String error) {
            this.error = error == null ? "" : error;
        }
    }

    /**
     * Carries no data, so the single INSTANCE stands for every pending image.
     */
    final class PendingState implements ImageState {
        public static final PendingState INSTANCE = new PendingState();
    }
}
