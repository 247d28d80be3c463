/*
 * Checks that the sway TerrainSway pushes each frame reaches the terrain shaders of the mod's
 * pack, and that the mod reports sway off once shaders are reloaded without that pack. The uniform
 * is read straight from GL, and the report is read from debug text lines collected by posting
 * CustomizeGuiOverlayEvent.DebugText. The test ends by reloading the normal resources, so later
 * tests get the pack's shaders back.
 */
package com.welnerio.vivsnature.client.render;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welnerio.vivsnature.TestClient;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.GameLoop;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Placeholders;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraftforge.client.event.CustomizeGuiOverlayEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.ModLoader;

import org.junit.jupiter.api.Test;
import org.lwjgl.opengl.GL20C;

/** J7: the bundled terrain_sway pack's core shaders take the sway that TerrainSway pushes each frame. */
class TerrainSwayTest {

    @Test
    void swayReachesTheTerrainShadersOfThePackAndIsOffWithoutIt() {
        Minecraft mc = TestClient.start();
        // Two frames give TerrainSway time to find the pack's shaders and push a value.
        TestClient.run(2);
        assertTrue(TerrainSway.isAvailable());
        // Applying the cutout shader uploads what TerrainSway set: the default plant and leaf sway of 1.
        ShaderInstance cutout = GameRenderer.m_172646_();
        cutout.m_173363_();
        float[] sway = new float[4];
        // The uniform location is looked up by name, as the shader object need not expose VivsSway
        // itself.
        GL20C.glGetUniformfv(cutout.m_108943_(), GL20C.glGetUniformLocation(cutout.m_108943_(), "VivsSway"), sway);
        cutout.m_173362_();
        assertArrayEquals(new float[] {1f, 1f, WindState.scrollX, WindState.scrollZ}, sway);
        assertTrue(debugText(mc).contains("foliage sway on"));

        // The same stack less the pack: no terrain shader declares the sway.
        List<Pack> packs = new ArrayList<>(List.of(Placeholders.pack()));
        packs.addAll(ModLoader.modPacks());
        // Reloads shaders from only the placeholder pack and the mod packs, leaving the sway pack
        // out.
        mc.f_91063_.reloadShaders(ResourceManager.of(packs));
        TestClient.run(1);
        assertFalse(TerrainSway.isAvailable());
        assertTrue(debugText(mc).contains("foliage sway off"));
        mc.f_91063_.reloadShaders(GameLoop.resources());
    }

    private static String debugText(Minecraft mc) {
        // f_92063_ is set before posting; the event's handlers fill the list, which is joined and
        // searched.
        mc.f_91066_.f_92063_ = true;
        List<String> left = new ArrayList<>();
        MinecraftForge.EVENT_BUS.post(new CustomizeGuiOverlayEvent.DebugText(left));
        return String.join("\n", left);
    }
}
