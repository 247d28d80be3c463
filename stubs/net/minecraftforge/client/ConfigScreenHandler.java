package net.minecraftforge.client;

import java.util.function.BiFunction;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

/** Stand-in for Forge's ConfigScreenHandler: holds the extension point type of a mod's config screen. */
public class ConfigScreenHandler {

    private ConfigScreenHandler() {}

    /** Builds a mod's config screen over a parent screen; the host's mod list calls screenFunction(). */
    public record ConfigScreenFactory(BiFunction<Minecraft, Screen, Screen> screenFunction) {
    }
}
