package net.minecraft.server.level;

import net.minecraft.world.level.GameType;

/** Stand-in for Minecraft's ServerPlayerGameMode: the game mode the server holds for a player. */
public class ServerPlayerGameMode {
    private GameType mode;

    ServerPlayerGameMode(GameType mode) {
        this.mode = mode;
    }

    public GameType m_9290_() {
        return mode;
    }

    void set(GameType mode) {
        this.mode = mode;
    }
}
