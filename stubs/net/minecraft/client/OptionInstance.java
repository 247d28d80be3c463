package net.minecraft.client;

import java.util.function.Function;

/** Stand-in for Minecraft's OptionInstance: one named game option holding a plain value. */
public final class OptionInstance<T> {
    final String name;
    final Function<String, T> parser;
    private T value;

    /** Host: an option saved under name, read back from its text with parser. */
    public OptionInstance(String name, T initial, Function<String, T> parser) {
        this.name = name;
        this.value = initial;
        this.parser = parser;
    }

    /** The current value. */
    public T m_231551_() {
        return value;
    }

    /** Sets the value. */
    public void m_231514_(T value) {
        this.value = value;
    }
}
