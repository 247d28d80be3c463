package net.minecraft.client.server;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.StandInGenerator;
import net.minecraft.world.level.levelgen.WorldDimensions;
import net.minecraft.world.level.levelgen.WorldOptions;

/**
 * Stand-in for Minecraft's IntegratedServer: the single-player server over the stand-in world, with
 * an overworld, a nether and an end. It runs on the client's thread: the host calls {@link #tick()}
 * once per client tick, which takes the client player's movement, runs the queued tasks and
 * advances the levels.
 */
public class IntegratedServer {
    private final LevelSettings settings;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList players = new PlayerList();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private volatile Thread thread = Thread.currentThread();

    public IntegratedServer(LevelSettings settings, WorldOptions options, WorldDimensions dimensions) {
        this.settings = settings;
        long seed = options.seed();
        StandInGenerator.Kind surface = dimensions.flat() ? StandInGenerator.Kind.FLAT : StandInGenerator.Kind.OVERWORLD;
        add(Level.OVERWORLD, new DimensionType(true, -64, 384, 63), new StandInGenerator(seed, surface));
        add(Level.f_46429_, new DimensionType(false, 0, 128, 32), new StandInGenerator(seed, StandInGenerator.Kind.NETHER));
        add(Level.f_46430_, new DimensionType(false, 0, 256, 0), new StandInGenerator(seed, StandInGenerator.Kind.END));
        // A new world starts in the morning.
        m_129783_().m_8615_(1000L);
    }

    private void add(ResourceKey<Level> key, DimensionType type, StandInGenerator generator) {
        levels.put(key, new ServerLevel(this, key, type, generator));
    }

    /** Queues a task for the next server tick. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Runs the task on the server thread: at once when called there, else at the next tick; the future completes after it. */
    public CompletableFuture<Void> m_18707_(Runnable task) {
        CompletableFuture<Void> done = new CompletableFuture<>();
        Runnable run = () -> {
            try {
                task.run();
                done.complete(null);
            } catch (RuntimeException e) {
                done.completeExceptionally(e);
            }
        };
        if (Thread.currentThread() == thread) run.run();
        else tasks.add(run);
        return done;
    }

    public ServerLevel m_129783_() {
        return levels.get(Level.OVERWORLD);
    }

    /** The level of a dimension, or null. */
    public ServerLevel m_129880_(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public PlayerList m_6846_() {
        return players;
    }

    // ------------------------------------------------------------------ host ----

    /**
     * Puts the client's player into the world: on the ground at the spawn (0, 0) of the overworld,
     * in the world's game mode, facing +z. Returns the client player; its level() is the client level.
     */
    public LocalPlayer join() {
        ServerLevel overworld = m_129783_();
        ClientLevel view = new ClientLevel(overworld);
        overworld.setView(view);
        GameType mode = settings.gameType();
        LocalPlayer player = new LocalPlayer(view, new UUID(0L, 0L), mode);
        player.m_150110_().mayfly = true;
        player.m_150110_().f_35935_ = mode == GameType.SPECTATOR;
        player.moveTo(0.5, overworld.generator().surface(0, 0) + 1, 0.5, 0f, 0f);
        view.addEntity(player);
        players.add(new ServerPlayer(overworld, player));
        return player;
    }

    /** Moves the client player into a new client level of another dimension; the host switches to player.level(). */
    public void moveClient(LocalPlayer player, ServerLevel to) {
        ClientLevel from = player.clientLevel();
        from.removeEntity(player);
        from.source().setView(null);
        ClientLevel next = new ClientLevel(to);
        next.setListener(from.listener());
        to.setView(next);
        next.addEntity(player);
        player.setLevel(next);
    }

    /** One server tick, on the calling (client) thread. */
    public void tick() {
        thread = Thread.currentThread();
        for (ServerPlayer player : players.players()) player.followClient();
        Runnable task;
        while ((task = tasks.poll()) != null) task.run();
        for (ServerLevel level : levels.values()) level.tick();
    }
}
