package net.minecraft.client;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.imageio.ImageIO;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackSource;

/**
 * Stand-in for vanilla's own resource pack: the textures the mod reads are placeholders made on
 * request, a flat colour each (block textures), a few shaded frames for the animated fluids, and a
 * fixed pattern of cells for the clouds. It sits at the bottom of the pack stack.
 */
public final class Placeholders implements PackResources {

    /** Flat colours (RGB) of block textures by path; others are grey. */
    static final Map<String, Integer> COLORS = Map.ofEntries(
            Map.entry("grass_block_top", 0x7cb342), Map.entry("grass_block_side", 0x8d6e43),
            Map.entry("grass", 0x6aa23a), Map.entry("tall_grass_top", 0x6aa23a), Map.entry("tall_grass_bottom", 0x6aa23a),
            Map.entry("fern", 0x5f9434), Map.entry("dirt", 0x866043), Map.entry("stone", 0x7d7d7d),
            Map.entry("sand", 0xdbd3a0), Map.entry("oak_log", 0x6b5430), Map.entry("oak_leaves", 0x4a7d2a),
            Map.entry("snow", 0xf5fbfb), Map.entry("moss_block", 0x5a7a2c), Map.entry("sugar_cane", 0x8fc05a),
            Map.entry("poppy", 0xc0392b), Map.entry("dandelion", 0xf1c40f), Map.entry("water_still", 0x3f76e4),
            Map.entry("water_flow", 0x3f76e4), Map.entry("lava_still", 0xd9621a), Map.entry("lava_flow", 0xcf5a14),
            Map.entry("netherrack", 0x6e3535), Map.entry("end_stone", 0xdbdea0), Map.entry("gravel", 0x847f7e));

    /** Frames of the animated fluid placeholders, stacked top to bottom. */
    static final int FLUID_FRAMES = 4;

    private Placeholders() {}

    public static Pack pack() {
        return Pack.m_245429_("vanilla", Component.m_237113_("Default (stand-in)"), true, id -> new Placeholders(),
                PackType.CLIENT_RESOURCES, Pack.Position.BOTTOM, PackSource.f_10528_);
    }

    /** RGB of a block texture, by its path without folder or ending ("grass_block_top"). */
    public static int color(String texture) {
        return COLORS.getOrDefault(texture, 0x8a8a8a);
    }

    @Override
    public String packId() {
        return "vanilla";
    }

    @Override
    public boolean has(PackType type, ResourceLocation location) {
        return type == PackType.CLIENT_RESOURCES && "minecraft".equals(location.getNamespace())
                && (texture(location.getPath()) != null || isFluidMeta(location.getPath()));
    }

    @Override
    public InputStream open(PackType type, ResourceLocation location) throws IOException {
        if (!has(type, location)) throw new FileNotFoundException(location.toString());
        String path = location.getPath();
        if (isFluidMeta(path)) {
            return new ByteArrayInputStream("{\"animation\":{\"frametime\":2}}".getBytes(StandardCharsets.UTF_8));
        }
        return new ByteArrayInputStream(png(texture(path)));
    }

    @Override
    public InputStream openRoot(String fileName) throws IOException {
        if (!"pack.mcmeta".equals(fileName)) throw new FileNotFoundException(fileName);
        return new ByteArrayInputStream("{\"pack\":{\"pack_format\":15,\"description\":\"stand-in\"}}"
                .getBytes(StandardCharsets.UTF_8));
    }

    /** The image a path names, or null. */
    private static BufferedImage texture(String path) {
        if (path.equals("textures/environment/clouds.png")) return clouds();
        if (!path.startsWith("textures/block/") || !path.endsWith(".png")) return null;
        String name = path.substring("textures/block/".length(), path.length() - 4);
        boolean fluid = isFluid(name);
        int frames = fluid ? FLUID_FRAMES : 1;
        BufferedImage image = new BufferedImage(16, 16 * frames, BufferedImage.TYPE_INT_ARGB);
        int rgb = color(name);
        for (int y = 0; y < 16 * frames; y++) {
            // Each frame of a fluid is a shade lighter than the one before, so its animation shows,
            // with a checker of lighter cells that moves down a cell a frame, so warping shows.
            int shade = fluid ? (y / 16) * 12 : 0;
            for (int x = 0; x < 16; x++) {
                int cell = fluid ? ((x >> 2) + ((y % 16 + 16 - (y / 16) * 4) >> 2)) & 1 : 0;
                image.setRGB(x, y, 0xff000000 | lighten(rgb, shade + cell * 40));
            }
        }
        return image;
    }

    private static boolean isFluid(String name) {
        return name.startsWith("water_") || name.startsWith("lava_");
    }

    private static boolean isFluidMeta(String path) {
        return path.startsWith("textures/block/") && path.endsWith(".png.mcmeta")
                && isFluid(path.substring("textures/block/".length()));
    }

    private static int lighten(int rgb, int amount) {
        int r = Math.min(255, (rgb >> 16 & 255) + amount);
        int g = Math.min(255, (rgb >> 8 & 255) + amount);
        int b = Math.min(255, (rgb & 255) + amount);
        return r << 16 | g << 8 | b;
    }

    /** White cells where a fixed hash says so, clear elsewhere, as clouds seen from below. */
    private static BufferedImage clouds() {
        BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < 256; y++) {
            for (int x = 0; x < 256; x++) {
                int cell = (x / 8) * 73856093 ^ (y / 8) * 19349663;
                boolean cloud = Math.floorMod(cell * 0x9e3779b1, 100) < 30;
                image.setRGB(x, y, cloud ? 0xffffffff : 0);
            }
        }
        return image;
    }

    private static byte[] png(BufferedImage image) {
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            ImageIO.write(image, "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
