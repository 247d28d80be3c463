package net.minecraft.client.player;

import java.util.UUID;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Stand-in for Minecraft's LocalPlayer: the player on the client. Each tick it moves by its
 * motion; while flying (or a spectator) the motion dies away, otherwise it falls and lands on the
 * collision box of the block below. The server sets its game mode and abilities.
 */
public class LocalPlayer extends Entity {
    private final Abilities abilities = new Abilities();
    private GameType gameMode;

    public LocalPlayer(ClientLevel level, UUID id, GameType gameMode) {
        super(level, id, 0.6f, 1.62f);
        this.gameMode = gameMode;
    }

    public Abilities m_150110_() {
        return abilities;
    }

    @Override
    public boolean m_5833_() {
        return gameMode == GameType.SPECTATOR;
    }

    public GameType gameMode() {
        return gameMode;
    }

    public void setGameMode(GameType gameMode) {
        this.gameMode = gameMode;
    }

    public ClientLevel clientLevel() {
        return (ClientLevel) level;
    }

    @Override
    public void tick() {
        xo = x;
        yo = y;
        zo = z;
        if (abilities.f_35935_ || m_5833_()) {
            m_6034_(x + motionX, y + motionY, z + motionZ);
            motionX *= 0.6;
            motionY *= 0.6;
            motionZ *= 0.6;
            return;
        }
        motionY = (motionY - 0.08) * 0.98;
        double nextY = y + motionY;
        // Land on the first collision box met on the way down (the feet's own block included).
        int bx = (int) Math.floor(x + motionX);
        int bz = (int) Math.floor(z + motionZ);
        for (int by = (int) Math.floor(y); motionY <= 0 && by >= (int) Math.floor(nextY); by--) {
            BlockPos feet = new BlockPos(bx, by, bz);
            BlockState ground = level.m_8055_(feet);
            if (ground.m_60812_(level, feet).m_83281_()) continue;
            double top = by + ground.m_60812_(level, feet).m_83297_(Direction.Axis.Y);
            if (nextY <= top) {
                nextY = top;
                motionY = 0;
            }
            break;
        }
        m_6034_(x + motionX, nextY, z + motionZ);
        motionX *= 0.55;
        motionZ *= 0.55;
    }
}
