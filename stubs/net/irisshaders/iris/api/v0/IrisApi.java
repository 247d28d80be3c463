package net.irisshaders.iris.api.v0;

import net.irisshaders.iris.pipeline.ShaderPack;

/**
 * Stand-in for Iris's public API (v0), the part other mods reach by reflection: whether a shader
 * pack is in use and whether its shadow pass is being drawn. The host's pack stand-in answers.
 */
public final class IrisApi {

    private static final IrisApi INSTANCE = new IrisApi();

    private IrisApi() {}

    public static IrisApi getInstance() {
        return INSTANCE;
    }

    public boolean isShaderPackInUse() {
        return ShaderPack.inUse();
    }

    public boolean isRenderingShadowPass() {
        return ShaderPack.renderingShadows();
    }
}
