package net.minecraft.client.resources.metadata.animation;

import java.util.List;

/**
 * Stand-in for Minecraft's AnimationMetadataSection: the "animation" section of a texture's
 * .mcmeta, telling how a strip of frames plays.
 */
public class AnimationMetadataSection {

    /** Reads the section from a .mcmeta file. */
    public static final AnimationMetadataSectionSerializer f_119011_ = new AnimationMetadataSectionSerializer();
    /** What a texture without the section plays: its frames in order, one tick each. */
    public static final AnimationMetadataSection f_119012_ = new AnimationMetadataSection(List.of(), -1, -1, 1);

    /** One entry of the frame list; a time of -1 takes the default frame time. */
    record Frame(int index, int time) {
    }

    /** Receives each listed frame with its time in ticks. */
    @FunctionalInterface
    public interface FrameOutput {
        void accept(int index, int time);
    }

    private final List<Frame> frames;
    private final int width;
    private final int height;
    private final int frameTime;

    /** Width and height of -1 leave the frame size to the image. */
    AnimationMetadataSection(List<Frame> frames, int width, int height, int frameTime) {
        this.frames = frames;
        this.width = width;
        this.height = height;
        this.frameTime = frameTime;
    }

    /**
     * The frame size for an image of the given size. Frames are square unless the section says
     * otherwise: a missing side takes the given one, or the image's smaller side.
     */
    public FrameSize m_245821_(int imageWidth, int imageHeight) {
        int square = Math.min(imageWidth, imageHeight);
        int w = width > 0 ? width : height > 0 ? height : square;
        int h = height > 0 ? height : width > 0 ? width : square;
        return new FrameSize(w, h);
    }

    /** Hands out the listed frames in order; nothing when the section lists none. */
    public void m_174861_(FrameOutput output) {
        for (Frame frame : frames) {
            output.accept(frame.index(), frame.time() >= 0 ? frame.time() : frameTime);
        }
    }

    /** Ticks a frame lasts unless its entry says otherwise. */
    public int m_119030_() {
        return frameTime;
    }
}
