package com.welnerio.vivsnature;

import com.mojang.logging.LogUtils;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLEnvironment;

import org.slf4j.Logger;

/**
 * Entry point.
 *
 * Everything the mod does is set up on the client; on other sides the mod
 * loads without registering anything.
 */
@Mod(VivsNature.MODID)
public class VivsNature {

    /**
     * Namespace for configs, resources and the bundled pack id; changing it moves all of them.
     */
    public static final String MODID = "vivsnature";
    public static final Logger LOGGER = LogUtils.getLogger();

    public VivsNature() {
        // Client classes are only touched on the client.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            VivsNatureClient.init();
        }
    }

    /**
     * Builds an id in this mod's namespace, so loc("x") names "vivsnature:x".
     */
    public static ResourceLocation loc(String path) {
        return new ResourceLocation(MODID, path);
    }
}
