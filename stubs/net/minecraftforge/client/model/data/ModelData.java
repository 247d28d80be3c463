package net.minecraftforge.client.model.data;

/** Stand-in for Forge's ModelData: extra per-block data for models; the stand-in's models take none. */
public final class ModelData {

    public static final ModelData EMPTY = new ModelData();

    private ModelData() {}
}
