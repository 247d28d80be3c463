package com.mojang.blaze3d.pipeline;

/** Stand-in for blaze3d's TextureTarget: a render target the caller sizes. */
public class TextureTarget extends RenderTarget {

    /** @param onOsx kept for the caller's signature; GL here needs no macOS special case */
    public TextureTarget(int width, int height, boolean useDepth, boolean onOsx) {
        super(width, height, useDepth);
    }
}
