package net.minecraft.client.main;

import java.io.File;

import net.minecraft.client.GameLoop;

/**
 * Stand-in for Minecraft's client launcher. Options are system properties:
 * {@code -Dgame.dir=run} (game directory), {@code -Dgame.ticks=N} (stop after N ticks, for scripted
 * runs), {@code -Dgame.width}/{@code -Dgame.height} (window size), {@code -Dgame.dimension=the_nether}
 * (start in another dimension).
 */
public final class Main {

    private Main() {}

    public static void main(String[] args) {
        File gameDir = new File(System.getProperty("game.dir", "run")).getAbsoluteFile();
        gameDir.mkdirs();
        GameLoop.run(gameDir, Integer.getInteger("game.width", 854), Integer.getInteger("game.height", 480),
                Long.getLong("game.ticks", -1L));
    }
}
