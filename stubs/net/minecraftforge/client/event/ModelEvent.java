package net.minecraftforge.client.event;

import java.util.Map;

import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.Event;

/** Stand-in for Forge's ModelEvent: stages of model loading on a resource reload. */
public abstract class ModelEvent extends Event {

    /**
     * Posted after the models are baked, before they are used; listeners may replace entries.
     * Block state models are keyed by ModelResourceLocation(block id, state variant), item models by
     * ModelResourceLocation(item id, "inventory").
     */
    public static class ModifyBakingResult extends ModelEvent {

        private final Map<ResourceLocation, BakedModel> models;

        public ModifyBakingResult(Map<ResourceLocation, BakedModel> models) {
            this.models = models;
        }

        public Map<ResourceLocation, BakedModel> getModels() {
            return models;
        }
    }
}
