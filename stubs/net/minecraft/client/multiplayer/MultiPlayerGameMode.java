package net.minecraft.client.multiplayer;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.level.GameType;

/** Stand-in for Minecraft's MultiPlayerGameMode: the client's view of the player's game mode. */
public class MultiPlayerGameMode {
    private final LocalPlayer player;

    public MultiPlayerGameMode(LocalPlayer player) {
        this.player = player;
    }

    public GameType m_105295_() {
        return player.gameMode();
    }
}
