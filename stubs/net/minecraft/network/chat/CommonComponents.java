package net.minecraft.network.chat;

/**
 * Stand-in for Minecraft's CommonComponents: the shared button texts. They are literals because
 * the stand-in ships no vanilla lang file to translate them from.
 */
public final class CommonComponents {
    public static final Component f_130653_ = Component.m_237113_("ON");
    public static final Component f_130654_ = Component.m_237113_("OFF");
    public static final Component f_130655_ = Component.m_237113_("Done");

    private CommonComponents() {}
}
