package com.welnerio.vivsnature.client.model;

import com.welnerio.vivsnature.NatureConfig;
import com.welnerio.vivsnature.VivsNature;
import com.welnerio.vivsnature.client.render.GrassBlocks;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.event.ModelEvent;
import net.minecraftforge.client.model.BakedModelWrapper;
import net.minecraftforge.client.model.data.ModelData;

/**
 * Hides the vanilla models of the configured grass plants while they are drawn as blades, so the
 * chunk mesher leaves nothing of them behind the blades.
 *
 * Runs on every model bake, which is every resource reload: turning grassPlantsAsBlades off (or
 * changing the plant lists) brings the vanilla models back at the next reload (F3+T).
 */
public final class HiddenGrassModels {

    private HiddenGrassModels() {}

    public static void onModifyBakingResult(ModelEvent.ModifyBakingResult event) {
        // Also false before the config is loaded, so an early bake keeps every vanilla model.
        if (!NatureConfig.grassPlantsAsBlades()) return;

        // Ids as text, since block state models are named "<block id>#<state>" and the text form
        // of an id is what the model names start with.
        Set<String> plants = new HashSet<>();
        for (ResourceLocation id : GrassBlocks.plantIds()) plants.add(id.toString());

        int hidden = 0;
        for (Map.Entry<ResourceLocation, BakedModel> entry : event.getModels().entrySet()) {
            if (!(entry.getKey() instanceof ModelResourceLocation)) continue;
            String name = entry.getKey().toString();
            int hash = name.indexOf('#');
            // The item model ("#inventory") stays, so the plant still shows in hand and in slots.
            if (hash < 0 || name.endsWith("#inventory") || !plants.contains(name.substring(0, hash))) continue;
            entry.setValue(new EmptyModel(entry.getValue()));
            hidden++;
        }
        VivsNature.LOGGER.info("Hid {} grass plant block models, drawn as blades instead", hidden);
    }

    /**
     * A model without quads; every other call goes to the replaced model, so breaking a hidden
     * plant still gives grass-coloured particles rather than the missing texture.
     */
    private static final class EmptyModel extends BakedModelWrapper<BakedModel> {

        EmptyModel(BakedModel replaced) {
            super(replaced);
        }

        @Override
        public List<BakedQuad> m_213637_(BlockState state, Direction face, RandomSource random) {
            return List.of();
        }

        @Override
        public List<BakedQuad> getQuads(BlockState state, Direction face, RandomSource random, ModelData data,
                                        RenderType renderType) {
            return List.of();
        }
    }
}
