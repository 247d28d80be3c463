package net.minecraft.world.entity.player;

/** Stand-in for Minecraft's Abilities: whether a player may fly and is flying. */
public class Abilities {
    public boolean f_35935_;
    /** Host: whether the player may fly (creative and spectator). */
    public boolean mayfly;

    /** Host: copies the other side's abilities, as the server sends them to the client. */
    public void copyFrom(Abilities other) {
        f_35935_ = other.f_35935_;
        mayfly = other.mayfly;
    }
}
