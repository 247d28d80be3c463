package net.minecraft.client.renderer;

/**
 * Stand-in for Minecraft's RenderType: a render layer (solid, cutout, translucent …). Only named
 * as the layer filter of BakedModel.getQuads; the stand-in draws no vanilla layers, so it has no members.
 */
public class RenderType {

    private RenderType() {}
}
