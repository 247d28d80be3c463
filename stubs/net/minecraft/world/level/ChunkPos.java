package net.minecraft.world.level;

/** Stand-in for Minecraft's ChunkPos: a chunk's x and z, and the packed long keys the mod uses. */
public class ChunkPos {
    public final int f_45578_;
    public final int f_45579_;

    public ChunkPos(int x, int z) {
        f_45578_ = x;
        f_45579_ = z;
    }

    /** Packs x in the low 32 bits and z in the high 32 bits. */
    public static long m_45589_(int x, int z) {
        return (x & 0xFFFFFFFFL) | ((z & 0xFFFFFFFFL) << 32);
    }

    public static int m_45592_(long key) {
        return (int) key;
    }

    public static int m_45602_(long key) {
        return (int) (key >>> 32);
    }

    /** Lowest block x in the chunk. */
    public int m_45604_() {
        return f_45578_ << 4;
    }

    public int m_45605_() {
        return f_45579_ << 4;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ChunkPos p && p.f_45578_ == f_45578_ && p.f_45579_ == f_45579_;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(m_45589_(f_45578_, f_45579_));
    }

    @Override
    public String toString() {
        return "[" + f_45578_ + ", " + f_45579_ + "]";
    }
}
