package net.minecraft.network.chat;

import net.minecraft.client.resources.language.I18n;

/**
 * Stand-in for Minecraft's chat Component: a literal text or a translation key, resolved through
 * {@link I18n} each time it is read, so a language reload shows at once.
 */
public final class Component {
    private final String text;
    private final boolean translate;

    private Component(String text, boolean translate) {
        this.text = text;
        this.translate = translate;
    }

    /** A translated text: the key's label from the lang files, or the key itself. */
    public static Component m_237115_(String key) {
        return new Component(key, true);
    }

    /** A literal text. */
    public static Component m_237113_(String text) {
        return new Component(text, false);
    }

    /** An empty text. */
    public static Component m_237119_() {
        return new Component("", false);
    }

    /** Host: the text to show. */
    public String getString() {
        return translate ? I18n.get(text) : text;
    }

    @Override
    public String toString() {
        return getString();
    }
}
