package com.welnerio.vivsnature.client;

import com.welnerio.vivsnature.NatureConfig;
import com.welnerio.vivsnature.client.gui.NatureConfigScreen;
import com.welnerio.vivsnature.client.render.GrassRenderer;
import com.welnerio.vivsnature.client.render.SkyLighting;
import com.welnerio.vivsnature.client.render.WaterRenderer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;

import org.lwjgl.opengl.GL11C;

/**
 * Developer tooling, active only when launched with {@code -Dvivsnature.debug.capture=true}. Once the world has
 * settled it runs one scripted tour, saving screenshots along the way, and then closes the client. System properties
 * under {@code vivsnature.debug} pick the tour (boom, edit, fly, low, water, or the default look-around) and adjust it
 * (config screen, nether or end trip, time, weather, field of view, and a world to create first).
 */
final class DebugCapture {
    static final boolean ENABLED = Boolean.getBoolean("vivsnature.debug.capture");

    private static final boolean WATER_TOUR = Boolean.getBoolean("vivsnature.debug.water");

    private static final boolean CONFIG_TOUR = Boolean.getBoolean("vivsnature.debug.config");

    private static final boolean SHOW_F3 = Boolean.getBoolean("vivsnature.debug.f3");

    private static final boolean FLY_TOUR = Boolean.getBoolean("vivsnature.debug.fly");

    private static final double FLY_SPEED = Double.parseDouble(System.getProperty("vivsnature.debug.flySpeed", "2.0"));

    /** Ticks flown in each direction along x. */
    private static final int FLY_LEG_TICKS = 400;

    /** Ticks to wait after the switch to spectator before flying. */
    private static final int FLY_START_TICKS = 40;

    private static int flyTicks;

    private static double flyX;

    private static double flyY;

    private static double flyZ;

    private static net.minecraft.world.level.GameType flyGameType;

    private static final boolean EDIT_TOUR = Boolean.getBoolean("vivsnature.debug.edit");

    private static final String PLACE = System.getProperty("vivsnature.debug.place", "");

    private static int editTicks;

    private static final java.util.List<BlockPos> EDIT_POSITIONS = new java.util.ArrayList<>();

    private static final java.util.List<BlockState> EDIT_STATES = new java.util.ArrayList<>();

    private static final boolean LOW_TOUR = Boolean.getBoolean("vivsnature.debug.low");

    private static final boolean NETHER = Boolean.getBoolean("vivsnature.debug.nether")
            || Boolean.getBoolean("vivsnature.debug.end");

    private static final boolean NOON = Boolean.getBoolean("vivsnature.debug.noon");

    /** Ticks to wait after the dimension change before the tour starts. */
    private static final int NETHER_WAIT_TICKS = 260;

    private static int netherWait = -1;

    private static volatile net.minecraft.world.phys.Vec3 homePos;

    private static volatile net.minecraft.world.level.GameType homeMode;

    /** The overworld's time before the water tour changed it; -1 until then. */
    private static volatile long homeTime = -1;

    /** Poses for the low tour: {yaw, eye height above the ground, pitch}. */
    private static final float[][] LOW_SHOTS = {{0, 0.8f, 2.0f}, {90, 0.8f, 2.0f}, {180, 1.1f, 10.0f}, {270, 0.6f, -3.0f}};

    private static int lowTicks;

    private static double lowX;

    private static double lowY;

    private static double lowZ;

    private static final int FOV = Integer.getInteger("vivsnature.debug.fov", 0);

    private static int savedFov;

    /** The user's own vsync, frame cap and pause-on-focus-loss, put back before the options are saved. */
    private static boolean savedVsync;

    private static int savedFpsCap;

    private static Boolean savedPauseOnLostFocus;

    private static final int SETTLE_TICKS = 120;

    private static final int STEP_TICKS = 50;

    /** Yaw offset (degrees from the starting heading) and pitch for each shot of the look-around tour. */
    private static final float[][] SHOTS = {
            {0, 8}, {0, 38}, {90, 20}, {180, 3}, {45, -38}
    };

    private static int ticks;

    private static int configTicks;

    /** The settings screen, kept so the tour can return to it after opening a section. */
    private static NatureConfigScreen configTop;

    private static float baseYaw;

    private static final String[] WATER_NAMES = {"ocean", "river"};

    private static final int TRAVEL_TICKS = 140;

    private static final int POSE_TICKS = 60;

    private static int waterTarget = -1;

    private static int waterStep;

    private static int waterTimer;

    /** Set from the server thread once the player has been teleported. */
    private static volatile boolean waterArrived;

    private static volatile boolean waterMissing;

    private static BlockPos waterSpot;

    private static float waterYaw;

    private static float poseYaw;

    private static float posePitch;

    private static boolean posed;

    private DebugCapture() {
    }

    /** Name of a world to create from the title screen (a name containing "Flat" gets the flat preset); empty creates none. */
    private static final String CREATE = System.getProperty("vivsnature.debug.create", "");

    private static boolean created;

    private static void createWorld(Minecraft minecraft) {
        boolean flat = CREATE.contains("Flat");
        LevelSettings settings = new LevelSettings(
                CREATE, GameType.CREATIVE, false, Difficulty.PEACEFUL, true, new GameRules(), WorldDataConfiguration.f_244649_);
        // Without a seed property, the world always uses the same fixed seed.
        WorldOptions options = new WorldOptions(Long.getLong("vivsnature.debug.seed", 20240601L), true, false);
        minecraft.m_231466_().m_233157_(CREATE, settings, options, registries ->
                flat ? registries.m_175515_(Registries.f_256729_).m_246971_(WorldPresets.f_226438_).m_203334_().m_247748_()
                        : WorldPresets.m_246552_(registries));
    }

    static void tick(Minecraft minecraft) {
        if (savedPauseOnLostFocus == null) {
            savedPauseOnLostFocus = minecraft.f_91066_.f_92126_;
        }
        minecraft.f_91066_.f_92126_ = false;
        // created makes this happen once. Later ticks return below until the new world's player
        // exists.
        if (!CREATE.isEmpty() && !created && minecraft.f_91073_ == null && minecraft.f_91080_ instanceof TitleScreen) {
            created = true;
            createWorld(minecraft);
            return;
        }
        LocalPlayer player = minecraft.f_91074_;
        if (minecraft.f_91073_ == null || player == null) {
            return;
        }
        // Let the world settle before the config tour starts.
        if (CONFIG_TOUR && ticks >= SETTLE_TICKS) {
            tickConfigTour(minecraft, player);
            return;
        }
        // All other tours pause while any screen is open.
        if (minecraft.f_91080_ != null) {
            return;
        }
        // netherWait starts at -1. The first tick queues the trip and sets the countdown of 260.
        // Tours only proceed once it reaches 0, and ticks does not advance meanwhile, so the
        // settle time starts after the wait.
        if (NETHER && netherWait != 0) {
            if (netherWait < 0) {
                netherWait = NETHER_WAIT_TICKS;
                goToNether(minecraft, player);
            } else {
                netherWait--;
            }
            return;
        }
        if (ticks == 0) {
            // The yaw property overrides the heading the player has on the first tick.
            baseYaw = Float.parseFloat(System.getProperty("vivsnature.debug.yaw", String.valueOf(player.m_146908_())));
            minecraft.f_91066_.f_92062_ = !SHOW_F3;
            if (SHOW_F3 && !minecraft.f_91066_.f_92063_) {
                minecraft.f_91066_.f_92063_ = true;
            }
            savedVsync = minecraft.f_91066_.m_231817_().m_231551_();
            savedFpsCap = minecraft.f_91066_.m_232035_().m_231551_();
            minecraft.f_91066_.m_231817_().m_231514_(false);
            minecraft.f_91066_.m_232035_().m_231514_(Integer.getInteger("vivsnature.debug.fpsCap", 260));
            savedFov = minecraft.f_91066_.m_231837_().m_231551_();
            IntegratedServer host = minecraft.m_91092_();
            if (Boolean.getBoolean("vivsnature.debug.rain") && host != null) {
                host.execute(() -> host.m_129783_().m_8606_(0, 6000, true, false));
            }
            // For the edit and boom tours, drop a player hovering more than two blocks above the ground onto it.
            if ((EDIT_TOUR || BOOM > 0.0f) && host != null) {
                java.util.UUID id = player.m_20148_();
                host.execute(() -> {
                    net.minecraft.server.level.ServerPlayer serverPlayer = host.m_6846_().m_11259_(id);
                    if (serverPlayer == null) {
                        return;
                    }
                    int ground = serverPlayer.m_284548_().m_6924_(
                            net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING,
                            serverPlayer.m_146903_(), serverPlayer.m_146907_());
                    if (serverPlayer.m_20186_() > ground + 2) {
                        serverPlayer.m_150110_().f_35935_ = false;
                        serverPlayer.m_6885_();
                        serverPlayer.m_6021_(serverPlayer.m_20185_(), ground, serverPlayer.m_20189_());
                    }
                });
            }
            if (NOON && host != null) {
                host.execute(() -> host.m_129783_().m_8615_(Long.getLong("vivsnature.debug.time", 6000L)));
            }
            if (FOV > 0) {
                minecraft.f_91066_.m_231837_().m_231514_(FOV);
            }
        }
        // Incremented before the comparison, so the first tour tick is the one where ticks reaches
        // 120.
        ticks++;
        if (ticks < SETTLE_TICKS) {
            return;
        }
        if (BOOM > 0.0f) {
            tickBoomTour(minecraft, player);
        } else if (EDIT_TOUR) {
            tickEditTour(minecraft, player);
        } else if (FLY_TOUR) {
            tickFlyTour(minecraft, player);
        } else if (LOW_TOUR) {
            tickLowTour(minecraft, player);
        } else if (WATER_TOUR) {
            tickWaterTour(minecraft, player);
        } else {
            tickLookAround(minecraft, player);
        }
    }

    /** Explosion power for the boom tour; zero leaves the tour off. */
    private static final float BOOM = Float.parseFloat(System.getProperty("vivsnature.debug.boom", "0"));

    private static int boomTicks;

    private static boolean finished;

    /**
     * Sets off a server-side explosion on the ground ahead of the player and shoots the aftermath at several tick
     * offsets after it.
     */
    private static void tickBoomTour(Minecraft minecraft, LocalPlayer player) {
        IntegratedServer server = minecraft.m_91092_();
        if (server == null) {
            finish(minecraft);
            return;
        }
        boomTicks++;
        // Face ahead, over the ground where the explosion goes off.
        player.m_146922_(baseYaw);
        player.m_146926_(18.0f);
        if (boomTicks == 20) {
            // The explosion point moves further out with power. For example, power 4 puts it 13
            // blocks ahead.
            double ahead = 7.0 + BOOM * 1.5;
            // These match the facing direction: -sin of the yaw along x and cos along z.
            double x = player.m_20185_() - Mth.m_14031_(baseYaw * (float) (Math.PI / 180.0)) * ahead;
            double z = player.m_20189_() + Mth.m_14089_(baseYaw * (float) (Math.PI / 180.0)) * ahead;
            // The y is taken from the client's heightmap, so it sits 0.1 above the top block the
            // client has loaded there.
            double y = minecraft.f_91073_.m_6924_(
                    net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING, Mth.m_14107_(x), Mth.m_14107_(z)) + 0.1;
            java.util.UUID id = player.m_20148_();
            server.execute(() -> {
                net.minecraft.server.level.ServerPlayer serverPlayer = server.m_6846_().m_11259_(id);
                if (serverPlayer != null) {
                    serverPlayer.m_284548_().m_254849_(
                            null, x, y, z, BOOM, net.minecraft.world.level.Level.ExplosionInteraction.NONE);
                }
            });
        }
        // The shots fall 3, 6, 11, 20 and 32 ticks after the explosion is queued, and the client
        // closes 50 ticks after it.
        switch (boomTicks) {
            case 23 -> shoot(minecraft, player, "vivsnature_boom_0");
            case 26 -> shoot(minecraft, player, "vivsnature_boom_1");
            case 31 -> shoot(minecraft, player, "vivsnature_boom_2");
            case 40 -> shoot(minecraft, player, "vivsnature_boom_3");
            case 52 -> shoot(minecraft, player, "vivsnature_boom_4");
            case 70 -> finish(minecraft);
            default -> {
            }
        }
    }

    private static void goToNether(Minecraft minecraft, LocalPlayer player) {
        IntegratedServer server = minecraft.m_91092_();
        if (server == null) {
            return;
        }
        java.util.UUID id = player.m_20148_();
        server.execute(() -> {
            net.minecraft.server.level.ServerPlayer serverPlayer = server.m_6846_().m_11259_(id);
            net.minecraft.server.level.ServerLevel nether = server.m_129880_(net.minecraft.world.level.Level.f_46429_);
            if (serverPlayer == null || nether == null) {
                return;
            }
            homePos = serverPlayer.m_20182_();
            homeMode = serverPlayer.f_8941_.m_9290_();
            // Spectator for the trip, and back to the original mode on the way out.
            serverPlayer.m_143403_(net.minecraft.world.level.GameType.SPECTATOR);
            if (Boolean.getBoolean("vivsnature.debug.end")) {
                net.minecraft.server.level.ServerLevel end = server.m_129880_(net.minecraft.world.level.Level.f_46430_);
                if (end != null) {
                    serverPlayer.m_8999_(end, 44.5, 66.0, 0.5, -90.0f, 12.0f);
                }
                return;
            }
            // If no open column turns up within the rings, the trip uses (8, 8) anyway.
            int foundX = 8;
            int foundZ = 8;
            net.minecraft.core.BlockPos.MutableBlockPos cursor = new net.minecraft.core.BlockPos.MutableBlockPos();
            // Search outward in square rings for a column that is air from y 34 to 50.
            search:
            for (int ring = 0; ring <= 6; ring++) {
                for (int dz = -ring; dz <= ring; dz++) {
                    for (int dx = -ring; dx <= ring; dx++) {
                        // Only cells on the edge of the square are tested, so each ring adds new
                        // cells. Ring 0 is the single center column at (8, 8). Cells lie 12 blocks
                        // apart, so ring 6 reaches from -64 to 80.
                        if (Math.max(Math.abs(dx), Math.abs(dz)) != ring) {
                            continue;
                        }
                        boolean open = true;
                        for (int y = 34; y <= 50 && open; y++) {
                            open = nether.m_8055_(cursor.m_122178_(dx * 12 + 8, y, dz * 12 + 8)).m_60795_();
                        }
                        if (open) {
                            foundX = dx * 12 + 8;
                            foundZ = dz * 12 + 8;
                            break search;
                        }
                    }
                }
            }
            // Build a small pad seven blocks ahead along the player's heading, in view from the open spot.
            float yaw = Float.parseFloat(System.getProperty("vivsnature.debug.yaw", String.valueOf(serverPlayer.m_146908_())));
            // The pad goes 7 blocks along the yaw from the open column. For example, yaw 0 keeps x
            // and adds 7 to z.
            int ledgeX = foundX + Mth.m_14107_(-Mth.m_14031_(yaw * (float) (Math.PI / 180.0)) * 7.0);
            int ledgeZ = foundZ + Mth.m_14107_(Mth.m_14089_(yaw * (float) (Math.PI / 180.0)) * 7.0);
            for (int dz = -3; dz <= 3; dz++) {
                for (int dx = -3; dx <= 3; dx++) {
                    nether.m_46597_(cursor.m_122178_(ledgeX + dx, 36, ledgeZ + dz), net.minecraft.world.level.block.Blocks.f_50134_.m_49966_());
                    nether.m_46597_(cursor.m_122178_(ledgeX + dx, 37, ledgeZ + dz),
                            (dx == 0 && dz == 0) || (dx == 2 && dz == -1)
                                    ? net.minecraft.world.level.block.Blocks.f_50083_.m_49966_() : net.minecraft.world.level.block.Blocks.f_50016_.m_49966_());
                }
            }
            serverPlayer.m_8999_(nether, foundX + 0.5, 40, foundZ + 0.5, serverPlayer.m_146908_(), 10.0f);
        });
    }

    /**
     * Edits the ground ahead of the player: a shot before, a 4 x 4 patch cleared (and laid with the blocks listed in
     * {@code vivsnature.debug.place}, if any), a shot of that, the original states put back, and a final shot.
     */
    private static void tickEditTour(Minecraft minecraft, LocalPlayer player) {
        IntegratedServer server = minecraft.m_91092_();
        if (server == null) {
            finish(minecraft);
            return;
        }
        editTicks++;
        player.m_146922_(baseYaw);
        // A steep look, so the patch stays in view.
        player.m_146926_(42.0f);
        switch (editTicks) {
            case 30 -> shoot(minecraft, player, "vivsnature_edit_0_before");
            case 40 -> {
                double ahead = 4.5;
                // The patch center is 4.5 blocks ahead along baseYaw. The patch covers center-2 to
                // center+1 on each axis, so it is 4 x 4 and not centered.
                int centerX = Mth.m_14107_(player.m_20185_() - Mth.m_14031_(baseYaw * (float) (Math.PI / 180.0)) * ahead);
                int centerZ = Mth.m_14107_(player.m_20189_() + Mth.m_14089_(baseYaw * (float) (Math.PI / 180.0)) * ahead);
                EDIT_POSITIONS.clear();
                EDIT_STATES.clear();
                // A 4 x 4 patch, three blocks per column from the top block up; the surface block is every third entry.
                for (int dz = -2; dz < 2; dz++) {
                    for (int dx = -2; dx < 2; dx++) {
                        // The heightmap gives one above the top block. The minus one makes top the
                        // surface block, and the columns span top to top+2.
                        int top = minecraft.f_91073_.m_6924_(
                                net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING, centerX + dx, centerZ + dz) - 1;
                        for (int y = top + 2; y >= top; y--) {
                            net.minecraft.core.BlockPos pos = new net.minecraft.core.BlockPos(centerX + dx, y, centerZ + dz);
                            EDIT_POSITIONS.add(pos);
                            EDIT_STATES.add(minecraft.f_91073_.m_8055_(pos));
                        }
                    }
                }
                java.util.List<net.minecraft.world.level.block.state.BlockState> placed = new java.util.ArrayList<>();
                // An empty property gives no entries. Splitting "" would otherwise yield one empty
                // id.
                for (String id : PLACE.isEmpty() ? new String[0] : PLACE.split(",")) {
                    net.minecraft.resources.ResourceLocation key = net.minecraft.resources.ResourceLocation.m_135820_(id.trim());
                    net.minecraft.world.level.block.Block block = key == null ? null
                            : net.minecraft.core.registries.BuiltInRegistries.f_256975_.m_6612_(key).orElse(null);
                    if (block == null) {
                        NatureClientEvents.log("Debug edit tour: no block {}", id);
                        continue;
                    }
                    placed.add(block.m_49966_());
                }
                // The lambda reads EDIT_POSITIONS, which this thread filled just before queuing
                // it. The lists are not touched again until the restore at tick 80.
                server.execute(() -> {
                    net.minecraft.server.level.ServerPlayer serverPlayer = server.m_6846_().m_11259_(player.m_20148_());
                    if (serverPlayer == null) {
                        return;
                    }
                    net.minecraft.server.level.ServerLevel serverLevel = serverPlayer.m_284548_();
                    // Clear every recorded block to air.
                    for (net.minecraft.core.BlockPos pos : EDIT_POSITIONS) {
                        serverLevel.m_7731_(pos, net.minecraft.world.level.block.Blocks.f_50016_.m_49966_(), 3);
                    }
                    if (placed.isEmpty()) {
                        return;
                    }
                    int plant = 0;
                    // The first entry replaces each surface block.
                    for (int i = 2; i < EDIT_POSITIONS.size(); i += 3) {
                        net.minecraft.core.BlockPos ground = EDIT_POSITIONS.get(i);
                        serverLevel.m_7731_(ground, placed.get(0), 3);
                        // On a checkerboard of the surface cells, the remaining entries take turns on top.
                        if (placed.size() > 1 && ((ground.m_123341_() + ground.m_123343_()) & 1) == 0) {
                            net.minecraft.world.level.block.state.BlockState state =
                                    placed.get(1 + (plant++ % (placed.size() - 1)));
                            if (state.m_60734_() instanceof net.minecraft.world.level.block.DoublePlantBlock) {
                                net.minecraft.world.level.block.DoublePlantBlock.m_153173_(serverLevel, state, ground.m_7494_(), 3);
                            } else {
                                serverLevel.m_7731_(ground.m_7494_(), state, 3);
                            }
                        }
                    }
                });
            }
            case 80 -> {
                shoot(minecraft, player, PLACE.isEmpty() ? "vivsnature_edit_1_dug" : "vivsnature_edit_1_placed");
                server.execute(() -> {
                    net.minecraft.server.level.ServerPlayer serverPlayer = server.m_6846_().m_11259_(player.m_20148_());
                    if (serverPlayer == null) {
                        return;
                    }
                    // Restored in reverse of the recorded order, so within each column the bottom
                    // block goes back first.
                    for (int i = EDIT_POSITIONS.size() - 1; i >= 0; i--) {
                        serverPlayer.m_284548_().m_7731_(EDIT_POSITIONS.get(i), EDIT_STATES.get(i), 3);
                    }
                });
            }
            case 120 -> shoot(minecraft, player, "vivsnature_edit_2_restored");
            case 125 -> finish(minecraft);
            default -> {
            }
        }
    }

    /**
     * Flies the player as a spectator above the spawn region, out along {@code +x} and back along the same path,
     * shooting once halfway through each leg, then restores the game mode and the position.
     */
    private static void tickFlyTour(Minecraft minecraft, LocalPlayer player) {
        IntegratedServer server = minecraft.m_91092_();
        if (server == null || minecraft.f_91072_ == null) {
            finish(minecraft);
            return;
        }
        if (flyTicks == 0) {
            flyX = player.m_20185_();
            flyY = player.m_20186_();
            flyZ = player.m_20189_();
            flyGameType = minecraft.f_91072_.m_105295_();
            double ground = minecraft.f_91073_.m_6924_(
                    net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING, Mth.m_14107_(flyX), Mth.m_14107_(flyZ));
            server.execute(() -> {
                net.minecraft.server.level.ServerPlayer serverPlayer = server.m_6846_().m_11259_(player.m_20148_());
                if (serverPlayer != null) {
                    serverPlayer.m_143403_(net.minecraft.world.level.GameType.SPECTATOR);
                    serverPlayer.m_8999_(serverPlayer.m_284548_(), flyX, ground + 28.0, flyZ, -90.0f, 22.0f);
                }
            });
        }
        flyTicks++;
        // Computed before the wait check. During the wait the numerator is negative and Java
        // division truncates toward zero, so leg reads 0, but the early return below keeps it
        // unused. With 40 and 400, flyTicks 440 gives leg 1 and flyTicks 840 gives leg 2, which
        // ends the flight.
        int leg = (flyTicks - FLY_START_TICKS) / FLY_LEG_TICKS;
        if (flyTicks < FLY_START_TICKS) {
            // Wait for the teleport to take effect.
            return;
        }
        if (leg < 2) {
            boolean out = leg == 0;
            // The shot falls 200 ticks into each leg, at flyTicks 240 on the way out and 640 on
            // the way back.
            boolean shoot = (flyTicks - FLY_START_TICKS) % FLY_LEG_TICKS == FLY_LEG_TICKS / 2;
            if ((flyTicks - FLY_START_TICKS) % FLY_LEG_TICKS == 0) {
                NatureClientEvents.log("Debug fly tour: leg {} ({}), {} blocks per second", leg,
                        out ? "out, over new terrain" : "back, over the same terrain", FLY_SPEED * 20.0);
            }
            player.m_150110_().f_35935_ = true;
            player.m_146922_(out ? -90.0f : 90.0f);
            player.m_146926_(22.0f);
            player.m_20334_(out ? FLY_SPEED : -FLY_SPEED, 0.0, 0.0);
            if (shoot) {
                shoot(minecraft, player, "vivsnature_fly_" + leg);
            }
            return;
        }
        // Past both legs: stop, restore the game mode and the position, then close.
        int after = flyTicks - FLY_START_TICKS - (2 * FLY_LEG_TICKS);
        if (after == 0) {
            player.m_20334_(0.0, 0.0, 0.0);
            // Falls back to creative when the starting mode was not read or was already spectator.
            net.minecraft.world.level.GameType restore = flyGameType == null || flyGameType == net.minecraft.world.level.GameType.SPECTATOR
                    ? net.minecraft.world.level.GameType.CREATIVE : flyGameType;
            server.execute(() -> {
                net.minecraft.server.level.ServerPlayer serverPlayer = server.m_6846_().m_11259_(player.m_20148_());
                if (serverPlayer != null) {
                    serverPlayer.m_143403_(restore);
                    serverPlayer.m_8999_(serverPlayer.m_284548_(), flyX, flyY, flyZ, 0, 0);
                }
            });
        } else if (after == 40) {
            finish(minecraft);
        }
    }

    /**
     * Poses the camera just above the ground at the starting spot for each entry of {@link #LOW_SHOTS}, shooting each,
     * then puts the player back in creative mode at that spot.
     */
    private static void tickLowTour(Minecraft minecraft, LocalPlayer player) {
        IntegratedServer server = minecraft.m_91092_();
        if (server == null) {
            finish(minecraft);
            return;
        }
        if (lowTicks == 0) {
            lowX = player.m_20185_();
            lowZ = player.m_20189_();
            lowY = minecraft.f_91073_.m_6924_(
                    net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING, Mth.m_14107_(lowX), Mth.m_14107_(lowZ));
            server.execute(() -> {
                net.minecraft.server.level.ServerPlayer serverPlayer = server.m_6846_().m_11259_(player.m_20148_());
                if (serverPlayer != null) {
                    serverPlayer.m_143403_(net.minecraft.world.level.GameType.SPECTATOR);
                }
            });
        }
        // step and phase come from the value before the increment, so the first pose is sent when
        // lowTicks is 0. Each pose lasts 60 ticks, so with four poses step reaches 4 at lowTicks
        // 240. The restore goes out then, and the client closes at lowTicks 260.
        int step = lowTicks / POSE_TICKS;
        int phase = lowTicks % POSE_TICKS;
        lowTicks++;
        if (step == LOW_SHOTS.length) {
            // After the last pose: bring the game mode and position back, then close.
            if (phase == 0) {
                server.execute(() -> {
                    net.minecraft.server.level.ServerPlayer serverPlayer = server.m_6846_().m_11259_(player.m_20148_());
                    if (serverPlayer != null) {
                        serverPlayer.m_143403_(net.minecraft.world.level.GameType.CREATIVE);
                        serverPlayer.m_8999_(serverPlayer.m_284548_(), lowX, lowY, lowZ, 0, 0);
                    }
                });
            } else if (phase == 20) {
                finish(minecraft);
            }
            return;
        }
        // Only reached if ticks continue after the close was requested. It keeps LOW_SHOTS from
        // being indexed out of range.
        if (step > LOW_SHOTS.length) {
            return;
        }
        if (phase == 0) {
            pose(server, player, lowX, lowY + LOW_SHOTS[step][1], lowZ, LOW_SHOTS[step][0], LOW_SHOTS[step][2]);
        }
        // Yaw, pitch, flight and zero motion are reapplied every tick so the camera holds the pose
        // between the teleport and the shot.
        player.m_146922_(poseYaw);
        player.m_146926_(posePitch);
        player.m_150110_().f_35935_ = true;
        player.m_20334_(0.0, 0.0, 0.0);
        // The shot is taken at phase 50, which leaves ten ticks before the next pose.
        if (phase == POSE_TICKS - 10) {
            shoot(minecraft, player, "vivsnature_low_" + step);
        }
    }

    /**
     * Opens the settings screen and its blades and water sections, screenshotting each, then changes two settings and
     * shoots the world with them applied before restoring the defaults.
     */
    private static void tickConfigTour(Minecraft minecraft, LocalPlayer player) {
        configTicks++;
        switch (configTicks) {
            case 1 -> {
                player.m_146922_(baseYaw + SHOTS[2][0]);
                player.m_146926_(SHOTS[2][1]);
            }
            // With STEP_TICKS 50 these case labels fall at ticks 20, 40, 60, 80 and 110 of the
            // config tour. They are constant expressions, so changing STEP_TICKS moves all of them
            // together.
            case (STEP_TICKS * 2 / 5) -> NatureConfigScreen.open();
            case (STEP_TICKS * 4 / 5) -> {
                configTop = minecraft.f_91080_ instanceof NatureConfigScreen config ? config : null;
                shoot(minecraft, player, "vivsnature_config_top");
                if (configTop == null || !configTop.openSection("blades")) {
                    NatureClientEvents.log("Debug config tour: the settings screen did not open ({})", minecraft.f_91080_);
                    finish(minecraft);
                }
            }
            case (STEP_TICKS * 6 / 5) -> {
                shoot(minecraft, player, "vivsnature_config_blades");
                // Back to the top and into the other section.
                minecraft.m_91152_(configTop);
                // configTop is non-null here. The tick-40 case calls finish when it is null, and
                // the result of openSection for water goes unchecked.
                configTop.openSection("water");
            }
            case (STEP_TICKS * 8 / 5) -> {
                shoot(minecraft, player, "vivsnature_config_water");
                // Change two settings, so the next shot shows them applied live.
                NatureConfig.BLADE_HEIGHT.set(1.2);
                NatureConfig.WATER_VISIBILITY.set(24.0);
            }
            case (STEP_TICKS * 11 / 5) -> {
                shoot(minecraft, player, "vivsnature_config_live");
                NatureConfig.BLADE_HEIGHT.set(NatureConfig.BLADE_HEIGHT.getDefault());
                NatureConfig.WATER_VISIBILITY.set(NatureConfig.WATER_VISIBILITY.getDefault());
                finish(minecraft);
            }
            default -> {
            }
        }
    }

    private static void tickLookAround(Minecraft minecraft, LocalPlayer player) {
        // ticks has already been incremented, so step 0 begins at ticks 120. Each shot comes 40
        // ticks into its 50-tick step. With five entries, the client closes at ticks 370.
        int step = (ticks - SETTLE_TICKS) / STEP_TICKS;
        int phase = (ticks - SETTLE_TICKS) % STEP_TICKS;
        if (step >= SHOTS.length) {
            finish(minecraft);
            return;
        }
        if (phase == 0) {
            player.m_146922_(baseYaw + SHOTS[step][0]);
            player.m_146926_(SHOTS[step][1]);
        } else if (phase == STEP_TICKS * 4 / 5) {
            shoot(minecraft, player, "vivsnature_debug_" + step);
        }
    }

    /** Travels to the nearest ocean, then the nearest river, and shoots five views of the water at each. */
    private static void tickWaterTour(Minecraft minecraft, LocalPlayer player) {
        IntegratedServer server = minecraft.m_91092_();
        if (server == null) {
            finish(minecraft);
            return;
        }
        // waterStep 4 marks the current target as done. The active steps run 0, 1, 2, 3, 5, 6, and
        // reaching 4 lets the next tick move on to the next target.
        if (waterTarget >= 0 && waterStep != 4) {
            // waterMissing and waterArrived are written by travelTo on the server thread. They are
            // volatile so this thread sees each change on a later tick.
            if (waterMissing) {
                NatureClientEvents.log("Debug water tour: no {} found nearby", WATER_NAMES[waterTarget]);
                waterStep = 4;
                return;
            }
            if (!waterArrived) {
                return;
            }
            waterTimer++;
            // The pose angles are reapplied every tick, because the teleport lands on a later
            // server tick and the client can drift from them until then.
            if (posed) {
                player.m_146922_(poseYaw);
                player.m_146926_(posePitch);
            }
            // Sequence: wait for the chunks after the teleport and find shore water, then shoot along the water, down
            // onto it, from high above, from just under the surface, and up at the sky from above it.
            if (waterStep == 0 && waterTimer >= TRAVEL_TICKS) {
                if (!findWaterView(minecraft.f_91073_, player.m_20183_())) {
                    NatureClientEvents.log("Debug water tour: no open water at the {}", WATER_NAMES[waterTarget]);
                    waterStep = 4;
                    return;
                }
                double backX = -Mth.m_14031_(waterYaw * (float) (Math.PI / 180.0));
                double backZ = Mth.m_14089_(waterYaw * (float) (Math.PI / 180.0));
                // Stand 7 blocks back from the shore spot, looking along the water.
                pose(server, player, waterSpot.m_123341_() + 0.5 - (backX * 7.0), waterSpot.m_123342_() + 4.0, waterSpot.m_123343_() + 0.5 - (backZ * 7.0), waterYaw, 20.0f);
                waterStep = 1;
                waterTimer = 0;
            } else if (waterStep == 1 && waterTimer >= POSE_TICKS) {
                shoot(minecraft, player, "vivsnature_water_" + WATER_NAMES[waterTarget] + "_along");
                pose(server, player, waterSpot.m_123341_() + 0.5, waterSpot.m_123342_() + 8.0, waterSpot.m_123343_() + 0.5, waterYaw, 62.0f);
                waterStep = 2;
                waterTimer = 0;
            } else if (waterStep == 2 && waterTimer >= POSE_TICKS) {
                shoot(minecraft, player, "vivsnature_water_" + WATER_NAMES[waterTarget] + "_down");
                pose(server, player, waterSpot.m_123341_() + 0.5, waterSpot.m_123342_() + 110.0, waterSpot.m_123343_() + 0.5, 180.0f, 89.9f);
                waterStep = 3;
                waterTimer = 0;
            } else if (waterStep == 3 && waterTimer >= POSE_TICKS) {
                shoot(minecraft, player, "vivsnature_water_" + WATER_NAMES[waterTarget] + "_above");
                // Just under the surface, a few blocks out over the water, looking up.
                double outX = -Mth.m_14031_(waterYaw * (float) (Math.PI / 180.0));
                double outZ = Mth.m_14089_(waterYaw * (float) (Math.PI / 180.0));
                pose(server, player, waterSpot.m_123341_() + 0.5 + (outX * 4.0), waterSpot.m_123342_() - 0.6, waterSpot.m_123343_() + 0.5 + (outZ * 4.0), waterYaw, -25.0f);
                waterStep = 5;
                waterTimer = 0;
            } else if (waterStep == 5 && waterTimer >= POSE_TICKS) {
                shoot(minecraft, player, "vivsnature_water_" + WATER_NAMES[waterTarget] + "_under");
                pose(server, player, waterSpot.m_123341_() + 0.5, waterSpot.m_123342_() + 6.0, waterSpot.m_123343_() + 0.5, waterYaw, -32.0f);
                waterStep = 6;
                waterTimer = 0;
            } else if (waterStep == 6 && waterTimer >= POSE_TICKS) {
                shoot(minecraft, player, "vivsnature_water_" + WATER_NAMES[waterTarget] + "_sky");
                posed = false;
                waterStep = 4;
            }
            return;
        }
        // waterTarget starts at -1, so the first call moves it to 0, the ocean. After the river,
        // index 2 ends the tour.
        waterTarget++;
        if (waterTarget >= WATER_NAMES.length) {
            finish(minecraft);
            return;
        }
        waterStep = 0;
        waterTimer = 0;
        // Both flags are cleared before the server task is queued. A stale value from the previous
        // target can never be read for the new one.
        waterArrived = false;
        waterMissing = false;
        net.minecraft.tags.TagKey<net.minecraft.world.level.biome.Biome> tag =
                waterTarget == 0 ? BiomeTags.f_207603_ : BiomeTags.f_207605_;
        server.execute(() -> travelTo(server, player, tag));
    }

    private static void travelTo(
            IntegratedServer server,
            LocalPlayer player,
            net.minecraft.tags.TagKey<net.minecraft.world.level.biome.Biome> tag) {
        net.minecraft.server.level.ServerPlayer serverPlayer = server.m_6846_().m_11259_(player.m_20148_());
        if (serverPlayer == null) {
            waterMissing = true;
            return;
        }
        // The mode and time are put back when the tour finishes.
        if (homeMode == null) {
            homeMode = serverPlayer.f_8941_.m_9290_();
        }
        if (homeTime < 0) {
            homeTime = server.m_129783_().m_46468_();
        }
        // Spectator, so the player can hang anywhere above the water.
        serverPlayer.m_143403_(net.minecraft.world.level.GameType.SPECTATOR);
        serverPlayer.m_284548_().m_8615_(3000L);
        net.minecraft.server.level.ServerLevel level = serverPlayer.m_284548_();
        net.minecraft.core.BlockPos pos = null;
        if (tag == BiomeTags.f_207605_) {
            // Search from points on rings around the player and skip rivers with an ocean nearby.
            net.minecraft.core.BlockPos origin = serverPlayer.m_20183_();
            search:
            for (int ring = 0; ring <= 3; ring++) {
                // Ring 0 searches once from the player. Rings 1 to 3 each start 8 searches at
                // 45-degree steps, 700, 1400 and 2100 blocks out, so up to 25 searches run before
                // giving up.
                for (int corner = 0; corner < (ring == 0 ? 1 : 8); corner++) {
                    double angle = corner * Math.PI / 4.0;
                    net.minecraft.core.BlockPos start = origin.m_7918_(
                            (int) (Math.cos(angle) * ring * 700), 0, (int) (Math.sin(angle) * ring * 700));
                    com.mojang.datafixers.util.Pair<net.minecraft.core.BlockPos, net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome>>
                            found = level.m_215069_(biome -> biome.m_203656_(tag), start, 1600, 32, 64);
                    // A river that has an ocean nearby is skipped, so the river shots don't show
                    // the ocean again.
                    if (found != null && !oceanNear(level, found.getFirst())) {
                        pos = found.getFirst();
                        break search;
                    }
                }
            }
        } else {
            com.mojang.datafixers.util.Pair<net.minecraft.core.BlockPos, net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome>>
                    found = level.m_215069_(biome -> biome.m_203656_(tag), serverPlayer.m_20183_(), 3200, 32, 64);
            pos = found == null ? null : found.getFirst();
        }
        if (pos == null) {
            waterMissing = true;
            return;
        }
        serverPlayer.m_8999_(level, pos.m_123341_() + 0.5, level.m_5736_() + 12.0, pos.m_123343_() + 0.5, 0.0f, 30.0f);
        waterArrived = true;
    }

    /** Whether any ocean biome shows within 160 blocks, sampled on a 40-block grid. */
    private static boolean oceanNear(net.minecraft.server.level.ServerLevel level, net.minecraft.core.BlockPos pos) {
        // Covers a 9 x 9 grid, 81 samples, from -160 to +160 on each axis.
        for (int dz = -160; dz <= 160; dz += 40) {
            for (int dx = -160; dx <= 160; dx += 40) {
                if (level.m_204166_(pos.m_7918_(dx, 0, dz)).m_203656_(BiomeTags.f_207603_)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Teleports the player so they are looking from the given eye position in the given direction, for the next shots. */
    private static void pose(
            IntegratedServer server, LocalPlayer player,
            double eyeX, double eyeY, double eyeZ, float yaw, float pitch) {
        poseYaw = yaw;
        posePitch = pitch;
        posed = true;
        server.execute(() -> {
            net.minecraft.server.level.ServerPlayer serverPlayer = server.m_6846_().m_11259_(player.m_20148_());
            if (serverPlayer != null) {
                // The eye height is subtracted so the eye, not the feet, ends up at the requested
                // point.
                serverPlayer.m_8999_(serverPlayer.m_284548_(), eyeX, eyeY - serverPlayer.m_20192_(), eyeZ, yaw, pitch);
            }
        });
    }

    /**
     * Finds the shore water nearest the center and faces along the longest run of open water from it, storing the
     * result in {@link #waterSpot} and {@link #waterYaw}.
     */
    private static boolean findWaterView(net.minecraft.client.multiplayer.ClientLevel level, net.minecraft.core.BlockPos center) {
        net.minecraft.core.BlockPos.MutableBlockPos cursor = new net.minecraft.core.BlockPos.MutableBlockPos();
        net.minecraft.core.BlockPos best = null;
        int bestDistance = Integer.MAX_VALUE;
        for (int dz = -40; dz <= 40; dz++) {
            for (int dx = -40; dx <= 40; dx++) {
                int x = center.m_123341_() + dx;
                int z = center.m_123343_() + dz;
                int surface = waterSurface(level, cursor, x, z);
                if (surface == Integer.MIN_VALUE) {
                    continue;
                }
                // Shore water has a column without surface water 3 blocks away on some side.
                boolean bank = waterSurface(level, cursor, x + 3, z) == Integer.MIN_VALUE
                        || waterSurface(level, cursor, x - 3, z) == Integer.MIN_VALUE
                        || waterSurface(level, cursor, x, z + 3) == Integer.MIN_VALUE
                        || waterSurface(level, cursor, x, z - 3) == Integer.MIN_VALUE;
                // Squared distance is enough for comparing. On a tie, the strict less-than keeps
                // the first cell in scan order, which runs z-major from the north-west corner.
                int distance = (dx * dx) + (dz * dz);
                if (bank && distance < bestDistance) {
                    bestDistance = distance;
                    best = new net.minecraft.core.BlockPos(x, surface, z);
                }
            }
        }
        if (best == null) {
            return false;
        }
        // Face the horizontal direction with the longest contiguous water run from the shore spot.
        int bestRun = -1;
        for (int direction = 0; direction < 8; direction++) {
            double angle = direction * Math.PI / 4.0;
            int run = 0;
            for (int step = 1; step <= 28; step++) {
                // Rounding puts a diagonal step of 1 on (1, 1), so diagonal runs measure about 28
                // cells, the same count as straight ones.
                int x = best.m_123341_() + (int) Math.round(Math.cos(angle) * step);
                int z = best.m_123343_() + (int) Math.round(Math.sin(angle) * step);
                if (waterSurface(level, cursor, x, z) == Integer.MIN_VALUE) {
                    break;
                }
                run++;
            }
            // bestRun starts at -1, so direction 0 is always taken even with a run of 0. waterYaw
            // is therefore always set once a shore spot exists. On ties, the strict comparison
            // keeps the earlier direction.
            if (run > bestRun) {
                bestRun = run;
                // The player yaw that looks along this direction.
                waterYaw = (float) Math.toDegrees(Math.atan2(-Math.cos(angle), Math.sin(angle)));
            }
        }
        waterSpot = best;
        return true;
    }

    /** The y of the column's top block if it holds water, or MIN_VALUE. */
    private static int waterSurface(net.minecraft.client.multiplayer.ClientLevel level, net.minecraft.core.BlockPos.MutableBlockPos cursor, int x, int z) {
        // The heightmap value is one above the top block, hence the minus one. Only water in that
        // top block counts, so water under ice or any other block is treated as dry.
        int y = level.m_6924_(net.minecraft.world.level.levelgen.Heightmap.Types.WORLD_SURFACE, x, z) - 1;
        if (level.m_6425_(cursor.m_122178_(x, y, z)).m_205070_(FluidTags.f_13131_)) {
            return y;
        }
        return Integer.MIN_VALUE;
    }

    /** Logs the renderer's state and any pending GL error, then saves a screenshot under the given name. */
    private static void shoot(Minecraft minecraft, LocalPlayer player, String name) {
        // The error is read before the screenshot, so the logged code reflects rendering up to
        // this point and not the capture itself.
        int error = GL11C.glGetError();
        NatureClientEvents.log(
                "Debug capture {}: {} | terrain by {} | foliage sway {} | water {} | sky light {} | {} fps | position {} | GL error 0x{}",
                name, GrassRenderer.debugLine(),
                com.welnerio.vivsnature.client.render.RendererCompat.terrainRendererName(),
                com.welnerio.vivsnature.client.render.TerrainSway.isAvailable()
                        && com.welnerio.vivsnature.client.render.RendererCompat.vanillaTerrain(), WaterRenderer.isActive(),
                SkyLighting.terrainPassRan(),
                minecraft.m_260875_(), player.m_20183_(), Integer.toHexString(error));
        Screenshot.m_92295_(minecraft.f_91069_, name + ".png", minecraft.m_91385_(), component -> { });
    }

    /** Closes the client once the tour is done, first bringing a player on a nether or end trip home, putting back the mode and time the water tour changed, and restoring the FOV. */
    private static void finish(Minecraft minecraft) {
        // Several paths can call this on later ticks. The flag keeps the trip home and the close
        // to a single run.
        if (finished) {
            return;
        }
        finished = true;
        NatureClientEvents.log("Debug capture finished, closing the client");
        IntegratedServer host = minecraft.m_91092_();
        if ((homePos != null || homeTime >= 0) && host != null && minecraft.f_91074_ != null) {
            // Send the player back and wait for it before closing.
            java.util.UUID id = minecraft.f_91074_.m_20148_();
            // join blocks this thread until the server has run the trip home, so the close below
            // comes after it.
            host.m_18707_(() -> {
                net.minecraft.server.level.ServerPlayer serverPlayer = host.m_6846_().m_11259_(id);
                if (serverPlayer != null) {
                    if (homePos != null) {
                        serverPlayer.m_8999_(host.m_129783_(), homePos.f_82479_, homePos.f_82480_, homePos.f_82481_, serverPlayer.m_146908_(), 0);
                    }
                    if (homeTime >= 0) {
                        host.m_129783_().m_8615_(homeTime);
                    }
                    serverPlayer.m_143403_(homeMode);
                }
            }).join();
        }
        // savedFov is put back only when a FOV was forced. Otherwise the option is left as it is.
        // The other options the tour changed are put back first, so the save keeps the user's own.
        if (FOV > 0 && savedFov > 0) {
            minecraft.f_91066_.m_231837_().m_231514_(savedFov);
            minecraft.f_91066_.m_231817_().m_231514_(savedVsync);
            minecraft.f_91066_.m_232035_().m_231514_(savedFpsCap);
            minecraft.f_91066_.f_92126_ = savedPauseOnLostFocus;
            minecraft.f_91066_.m_92169_();
        }
        minecraft.m_91395_();
    }
}
