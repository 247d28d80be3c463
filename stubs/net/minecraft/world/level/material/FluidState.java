package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Stand-in for Minecraft's FluidState: the fluid in a block and how full it is (amount 0 to 8). */
public class FluidState {
    public static final FluidState EMPTY = new FluidState(Fluids.EMPTY, 0);

    private final Fluid type;
    private final int amount;

    public FluidState(Fluid type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Fluid m_76152_() {
        return type;
    }

    public boolean m_76178_() {
        return type == Fluids.EMPTY;
    }

    /** Surface height within the block: a full (source) block is 8/9 high. */
    public float m_76182_() {
        return amount / 9.0f;
    }

    public boolean m_205070_(TagKey<Fluid> tag) {
        return type.tags.contains(tag);
    }

    /**
     * Horizontal direction the fluid runs, unit length or zero: the sum of the height drops to the
     * neighbours that hold the same fluid, so it runs from full cells to thinner ones.
     */
    public Vec3 m_76179_(Level level, BlockPos pos) {
        double x = 0, z = 0;
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        for (Direction side : Direction.Plane.HORIZONTAL) {
            FluidState other = level.m_8055_(at.m_122178_(pos.m_123341_() + side.m_122429_(), pos.m_123342_(),
                    pos.m_123343_() + side.m_122431_())).m_60819_();
            if (other.type == type) {
                float drop = m_76182_() - other.m_76182_();
                x += side.m_122429_() * drop;
                z += side.m_122431_() * drop;
            }
        }
        double length = Math.sqrt(x * x + z * z);
        return length < 1e-6 ? new Vec3(0, 0, 0) : new Vec3(x / length, 0, z / length);
    }

    /** Host: how full the cell is, 0 to 8. */
    public int amount() {
        return amount;
    }
}
