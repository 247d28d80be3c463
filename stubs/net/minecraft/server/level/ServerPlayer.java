package net.minecraft.server.level;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.level.GameType;

/**
 * Stand-in for Minecraft's ServerPlayer: the server's copy of the one client player. Each server
 * tick it takes the client's position (the client moves itself); teleports, game mode and
 * abilities go the other way, to the client player.
 */
public class ServerPlayer extends Entity {
    public final ServerPlayerGameMode f_8941_;
    private final Abilities abilities = new Abilities();
    private final LocalPlayer client;

    public ServerPlayer(ServerLevel level, LocalPlayer client) {
        super(level, client.m_20148_(), client.m_20205_(), client.m_20192_());
        this.client = client;
        this.f_8941_ = new ServerPlayerGameMode(client.gameMode());
        abilities.copyFrom(client.m_150110_());
        moveTo(client.m_20185_(), client.m_20186_(), client.m_20189_(), client.m_146908_(), client.m_146909_());
    }

    public ServerLevel m_284548_() {
        return (ServerLevel) level;
    }

    public Abilities m_150110_() {
        return abilities;
    }

    @Override
    public boolean m_5833_() {
        return f_8941_.m_9290_() == GameType.SPECTATOR;
    }

    /** Sends the abilities to the client. */
    public void m_6885_() {
        client.m_150110_().copyFrom(abilities);
    }

    /** Changes the game mode (spectators fly; creative players may) and tells the client; false when unchanged. */
    public boolean m_143403_(GameType mode) {
        if (f_8941_.m_9290_() == mode) return false;
        f_8941_.set(mode);
        abilities.mayfly = true;
        if (mode == GameType.SPECTATOR) abilities.f_35935_ = true;
        client.setGameMode(mode);
        m_6885_();
        return true;
    }

    /** Moves the player within its level, client too. */
    public void m_6021_(double x, double y, double z) {
        m_8999_(m_284548_(), x, y, z, yRot, xRot);
    }

    /** Moves the player to a position in a level (another dimension included), client too. */
    public void m_8999_(ServerLevel to, double x, double y, double z, float yaw, float pitch) {
        if (to != level) {
            level = to;
            m_284548_().server().moveClient(client, to);
        }
        moveTo(x, y, z, yaw, pitch);
        client.moveTo(x, y, z, yaw, pitch);
        client.m_20334_(0, 0, 0);
    }

    /** Host: takes the client's position and heading, as its movement reaches the server. */
    public void followClient() {
        xo = x;
        yo = y;
        zo = z;
        m_6034_(client.m_20185_(), client.m_20186_(), client.m_20189_());
        yRot = client.m_146908_();
        xRot = client.m_146909_();
    }
}
