package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;

import java.io.File;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.world.level.storage.WorldOpenFlows;

/**
 * Stand-in for the Minecraft client: the singleton that holds the window, options, renderers, the
 * client level and player, and runs tasks on the game thread. The start-up and the game loop are in
 * {@link GameLoop}; this class keeps only what the mod reads.
 */
public class Minecraft {

    /** Whether the client runs on macOS, where some GL calls take another path. */
    public static final boolean f_91002_ = System.getProperty("os.name", "").toLowerCase().contains("mac");

    private static Minecraft instance;

    /** Game directory: config/, screenshots/ live under it. */
    public final File f_91069_;
    public final Options f_91066_;
    public final GameRenderer f_91063_ = new GameRenderer();
    public final LevelRenderer f_91060_ = new LevelRenderer();
    public final ParticleEngine particleEngine = new ParticleEngine();
    public ClientLevel f_91073_;
    public LocalPlayer f_91074_;
    public MultiPlayerGameMode f_91072_;
    public Screen f_91080_;

    final Window window;
    RenderTarget mainTarget;
    final TextureManager textureManager = new TextureManager();
    final ModelManager modelManager = new ModelManager();
    final BlockRenderDispatcher blockRenderer = new BlockRenderDispatcher(modelManager);
    final BlockColors blockColors = new BlockColors();
    IntegratedServer server;
    volatile boolean running = true;
    int fps;

    private final Thread gameThread = Thread.currentThread();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    Minecraft(File gameDirectory, Window window) {
        instance = this;
        this.f_91069_ = gameDirectory;
        this.window = window;
        this.f_91066_ = new Options(gameDirectory);
    }

    /** The running client. */
    public static Minecraft m_91087_() {
        return instance;
    }

    /** Whether the level is drawn into layered targets; the stand-in has only the main target. */
    public static boolean m_91085_() {
        return false;
    }

    /** Runs the task on the game thread: now when already on it, else at the next tick. */
    public void execute(Runnable task) {
        if (Thread.currentThread() == gameThread) {
            task.run();
        } else {
            tasks.add(task);
        }
    }

    /** Queues the task for the game thread and returns when it has run. */
    public CompletableFuture<Void> m_6937_(Runnable task) {
        CompletableFuture<Void> done = new CompletableFuture<>();
        tasks.add(() -> {
            task.run();
            done.complete(null);
        });
        return done;
    }

    /** Host: runs the queued tasks, on the game thread. */
    void runTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            task.run();
        }
    }

    public TextureManager m_91097_() {
        return textureManager;
    }

    public ModelManager m_91304_() {
        return modelManager;
    }

    public BlockRenderDispatcher m_91289_() {
        return blockRenderer;
    }

    public BlockColors m_91298_() {
        return blockColors;
    }

    /** The main render target the frame is drawn into. */
    public RenderTarget m_91385_() {
        return mainTarget;
    }

    public Window m_91268_() {
        return window;
    }

    /** Frames drawn in the last second. */
    public int m_260875_() {
        return fps;
    }

    public IntegratedServer m_91092_() {
        return server;
    }

    public WorldOpenFlows m_231466_() {
        return new WorldOpenFlows(this);
    }

    /** Opens a screen (null closes the open one). */
    public void m_91152_(Screen screen) {
        GameLoop.setScreen(this, screen);
    }

    /** Stops the game loop after the current frame. */
    public void m_91395_() {
        running = false;
    }
}
