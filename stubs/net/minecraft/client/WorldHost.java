package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.level.storage.WorldOpenFlows;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.event.level.LevelEvent;

/**
 * Stand-in for the client's part in joining and leaving a world: the integrated server, the
 * client level and player, chunks loaded around the player (with Forge's chunk events) and
 * dimension changes.
 */
final class WorldHost {

    /** Chunks loaded per tick, so a new world arrives over a few ticks as it would from a server. */
    static final int LOADS_PER_TICK = 8;

    private WorldHost() {}

    /**
     * Opens the default world: creative, at the spawn, from a fixed or given seed. When the mod's
     * debug capture is to make its own world from the title screen (vivsnature.debug.create), the
     * client starts at the title screen instead, as vanilla always does; nothing else leaves it.
     */
    static void openWorld(Minecraft mc) {
        WorldOpenFlows.setJoin(WorldHost::join);
        if (Boolean.getBoolean("vivsnature.debug.capture")
                && !System.getProperty("vivsnature.debug.create", "").isEmpty()) {
            mc.m_91152_(new net.minecraft.client.gui.screens.TitleScreen());
            return;
        }
        LevelSettings settings = new LevelSettings("world", GameType.CREATIVE, false, Difficulty.PEACEFUL, true,
                new GameRules(), WorldDataConfiguration.f_244649_);
        WorldOptions options = new WorldOptions(Long.getLong("game.seed", 0L), true, false);
        join(mc, new IntegratedServer(settings, options, WorldPresets.m_246552_(WorldOpenFlows.registries())));
        // -Dgame.rain=true: the world starts raining (snowing where the biome is cold), as /weather rain.
        if (Boolean.getBoolean("game.rain")) mc.server.m_129783_().m_8606_(0, 1_000_000, true, false);
        String dimension = System.getProperty("game.dimension", "");
        if (!dimension.isEmpty()) startIn(mc, dimension);
    }

    /**
     * -Dgame.dimension=the_nether (the_end, or any dimension id): the player starts there, flying
     * a few blocks over the ground at (8, 8), and over the Nether's lava sea (its top is 31).
     */
    private static void startIn(Minecraft mc, String dimension) {
        ServerLevel level = mc.server.m_129880_(new ResourceKey<>(Level.OVERWORLD.registry(), new ResourceLocation(dimension)));
        if (level == null) throw new IllegalArgumentException("No dimension " + dimension + " (game.dimension)");
        ServerPlayer player = mc.server.m_6846_().m_11259_(mc.f_91074_.m_20148_());
        player.m_150110_().f_35935_ = true;
        player.m_6885_();
        player.m_8999_(level, 8.5, Math.max(level.generator().surface(8, 8), 31) + 6, 8.5, 0f, 0f);
    }

    /** Makes the server's world the one the client plays in, leaving any earlier one. */
    static void join(Minecraft mc, IntegratedServer server) {
        closeWorld(mc);
        mc.server = server;
        LocalPlayer player = server.join();
        mc.f_91074_ = player;
        mc.f_91072_ = new MultiPlayerGameMode(player);
        mc.f_91073_ = player.clientLevel();
        GameLoop.giveEffects(mc.f_91073_);
        mc.f_91073_.setListener(new Listener());
        mc.particleEngine.setLevel(mc.f_91073_);
        if (mc.f_91080_ != null) mc.m_91152_(null);
    }

    /** Leaves the world: every chunk unloads, then the level, then the player logs out. */
    static void closeWorld(Minecraft mc) {
        if (mc.f_91073_ == null) return;
        leaveLevel(mc.f_91073_);
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        mc.f_91073_ = null;
        mc.f_91074_ = null;
        mc.f_91072_ = null;
        mc.server = null;
        mc.particleEngine.setLevel(null);
    }

    private static void leaveLevel(ClientLevel level) {
        List<LevelChunk> unloaded = new ArrayList<>();
        level.unloadAll(unloaded);
        for (LevelChunk chunk : unloaded) MinecraftForge.EVENT_BUS.post(new ChunkEvent.Unload(level, chunk));
        MinecraftForge.EVENT_BUS.post(new LevelEvent.Unload(level));
    }

    /** The world's part of a client tick: server, level, then chunks around the player. */
    static void tick(Minecraft mc) {
        if (mc.server == null || mc.f_91074_ == null) return;
        mc.server.tick();
        LocalPlayer player = mc.f_91074_;
        // A trip to another dimension hands the player a new client level.
        if (player.level() != mc.f_91073_) {
            ClientLevel old = mc.f_91073_;
            leaveLevel(old);
            mc.f_91073_ = player.clientLevel();
            GameLoop.giveEffects(mc.f_91073_);
            mc.f_91073_.setListener(old.listener());
            mc.particleEngine.setLevel(mc.f_91073_);
        }
        mc.f_91073_.tick();
        mc.particleEngine.tick();
        List<LevelChunk> loaded = new ArrayList<>();
        List<LevelChunk> unloaded = new ArrayList<>();
        mc.f_91073_.loadAround(player.m_146903_() >> 4, player.m_146907_() >> 4, mc.f_91066_.m_193772_(),
                LOADS_PER_TICK, loaded, unloaded);
        for (LevelChunk chunk : unloaded) MinecraftForge.EVENT_BUS.post(new ChunkEvent.Unload(mc.f_91073_, chunk));
        for (LevelChunk chunk : loaded) MinecraftForge.EVENT_BUS.post(new ChunkEvent.Load(mc.f_91073_, chunk));
    }

    /** The clear colour: the level's sky (or fog where there is none), a light blue without a level. */
    static Vec3 skyColor(Minecraft mc, float partialTick) {
        if (mc.f_91073_ == null || mc.f_91074_ == null) return new Vec3(0.47, 0.65, 1.0);
        return mc.f_91073_.m_171660_(eyePosition(mc, partialTick), partialTick);
    }

    static Vec3 eyePosition(Minecraft mc, float partialTick) {
        Vec3 feet = mc.f_91074_.m_20318_(partialTick);
        return new Vec3(feet.f_82479_, feet.f_82480_ + mc.f_91074_.m_20192_(), feet.f_82481_);
    }

    /** The fluid the eye is in, by the fluid's height in its block. */
    static FogType fluidAt(Minecraft mc, Vec3 eye) {
        BlockPos pos = BlockPos.m_274561_(eye.f_82479_, eye.f_82480_, eye.f_82481_);
        FluidState fluid = mc.f_91073_.m_6425_(pos);
        if (fluid.m_76178_() || eye.f_82480_ > pos.m_123342_() + fluid.m_76182_()) return FogType.NONE;
        return fluid.m_205070_(FluidTags.f_13131_) ? FogType.WATER : FogType.LAVA;
    }

    /** What the client level tells the host about block changes and explosions. */
    private static final class Listener implements ClientLevel.Listener {

        @Override
        public void blockChanged(BlockPos pos, net.minecraft.world.level.block.state.BlockState before,
                                 net.minecraft.world.level.block.state.BlockState after) {
            // Forge tells of a block change on the client level by its neighbour notification.
            ClientLevel level = Minecraft.m_91087_().f_91073_;
            if (level != null) MinecraftForge.EVENT_BUS.post(new BlockEvent.NeighborNotifyEvent(level, pos, after));
        }

        @Override
        public void exploded(double x, double y, double z, float power) {
            // The client shows a blast by its particles: a large one (power 2 and up) as an emitter
            // that sets off puffs around it, a small one as a single puff.
            Minecraft.m_91087_().particleEngine.createParticle(
                    power >= 2f ? ParticleTypes.f_123812_ : ParticleTypes.f_123813_, x, y, z, 1, 0, 0);
        }
    }
}
