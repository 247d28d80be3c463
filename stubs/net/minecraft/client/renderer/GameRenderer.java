package net.minecraft.client.renderer;

import java.io.FileNotFoundException;
import java.io.IOException;

import net.irisshaders.iris.pipeline.ShaderPack;
import net.minecraft.client.Camera;
import net.minecraft.server.packs.resources.ResourceManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for Minecraft's GameRenderer: the frame's camera, the lightmap and the core shaders.
 * It draws nothing itself. The terrain shaders are what the mod joins with and pushes sway to;
 * the entity shaders only receive the mod's sky terms. Which entity shader each getter stands
 * for cannot be told from the mod (it treats all nine alike), so their names are the host's.
 * While the shader pack stand-in is in use (-Dgame.shaderpack=true), the terrain and translucent
 * getters hand out its programs instead, as Iris does.
 */
public class GameRenderer {

    private static final Logger LOGGER = LoggerFactory.getLogger("GameRenderer");

    /** Core shader names, in the order of the fields below. */
    private static final String[] NAMES = {
        "rendertype_solid", "rendertype_cutout_mipped", "rendertype_cutout", "rendertype_translucent",
        "rendertype_entity_solid", "rendertype_entity_cutout", "rendertype_entity_cutout_no_cull",
        "rendertype_entity_cutout_no_cull_z_offset", "rendertype_entity_smooth_cutout",
        "rendertype_entity_translucent", "rendertype_entity_translucent_cull",
        "rendertype_item_entity_translucent_cull", "rendertype_armor_cutout_no_cull",
    };
    /** The loaded shaders by index of {@link #NAMES}; null until loaded or when missing. */
    private static final ShaderInstance[] SHADERS = new ShaderInstance[NAMES.length];

    private final Camera camera = new Camera();
    private final LightTexture lightTexture = new LightTexture();

    /** Host: (re)loads every core shader; a missing or broken one is logged and left null. */
    public void reloadShaders(ResourceManager resources) {
        java.util.List<String> compiled = new java.util.ArrayList<>();
        for (int i = 0; i < NAMES.length; i++) {
            if (SHADERS[i] != null) {
                SHADERS[i].close();
                SHADERS[i] = null;
            }
            try {
                SHADERS[i] = new ShaderInstance(resources, NAMES[i]);
                compiled.add(NAMES[i]);
            } catch (FileNotFoundException e) {
                LOGGER.info("No core shader {} ({})", NAMES[i], e.getMessage());
            } catch (IOException | RuntimeException e) {
                LOGGER.error("Could not load core shader {}", NAMES[i], e);
            }
        }
        LOGGER.info("Core shaders compiled: {}", compiled);
        ShaderPack.reload();
    }

    /** The camera the frame is seen from. */
    public Camera m_109153_() {
        return camera;
    }

    public LightTexture m_109154_() {
        return lightTexture;
    }

    /** Solid terrain (lava is drawn with it). */
    public static ShaderInstance m_172640_() {
        return ShaderPack.terrain(SHADERS[0]);
    }

    /** Cutout terrain with mipmaps (leaves). */
    public static ShaderInstance m_172643_() {
        return ShaderPack.terrain(SHADERS[1]);
    }

    /** Cutout terrain (plants, grass). */
    public static ShaderInstance m_172646_() {
        return ShaderPack.terrain(SHADERS[2]);
    }

    /** Translucent terrain (water). */
    public static ShaderInstance m_172649_() {
        return ShaderPack.translucent(SHADERS[3]);
    }

    /** The entity shaders that take the mod's sky terms. */
    public static ShaderInstance m_172658_() {
        return SHADERS[4];
    }

    public static ShaderInstance m_172661_() {
        return SHADERS[5];
    }

    public static ShaderInstance m_172664_() {
        return SHADERS[6];
    }

    public static ShaderInstance m_172667_() {
        return SHADERS[7];
    }

    public static ShaderInstance m_172670_() {
        return SHADERS[8];
    }

    public static ShaderInstance m_172673_() {
        return SHADERS[9];
    }

    public static ShaderInstance m_172676_() {
        return SHADERS[10];
    }

    public static ShaderInstance m_172679_() {
        return SHADERS[11];
    }

    public static ShaderInstance m_172682_() {
        return SHADERS[12];
    }
}
