package net.minecraftforge.api.distmarker;

/** Stand-in for Forge's Dist: which side the game runs as, so mods set up client-only parts on the client only. */
public enum Dist {
    CLIENT,
    DEDICATED_SERVER
}
