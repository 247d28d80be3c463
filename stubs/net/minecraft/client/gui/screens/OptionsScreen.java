package net.minecraft.client.gui.screens;

import net.minecraft.client.CloudStatus;
import net.minecraft.client.OptionInstance;
import net.minecraft.client.Options;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraftforge.client.ConfigScreenHandler;
import net.minecraftforge.fml.ModLoader;

/**
 * Stand-in for Minecraft's options screen: field of view, render distance and clouds, and Done.
 * Closing saves the options and goes back to the screen it came from. It also stands in for
 * Forge's mod list: a "Mod config" button per mod that registered a config screen factory.
 */
public class OptionsScreen extends Screen {
    private final Screen parent;
    private final Options options;

    public OptionsScreen(Screen parent, Options options) {
        super(Component.m_237113_("Options"));
        this.parent = parent;
        this.options = options;
    }

    @Override
    protected void m_7856_() {
        int left = f_96543_ / 2 - 155;
        int right = f_96543_ / 2 + 5;
        int top = f_96544_ / 6;
        m_142416_(slider(left, top, "FOV", options.m_231837_(), 30, 110));
        m_142416_(slider(right, top, "Render Distance", options.renderDistance(), 2, 32));
        m_142416_(Button.m_253074_(clouds(), b -> {
            CloudStatus[] all = CloudStatus.values();
            options.cloudStatus().m_231514_(all[(options.m_92174_().ordinal() + 1) % all.length]);
            b.m_93666_(clouds());
        }).m_252987_(left, top + 24, 150, 20).m_253136_());
        int y = top + 24;
        for (String modId : ModLoader.namespaces()) {
            var factory = ModLoader.getExtension(modId, ConfigScreenHandler.ConfigScreenFactory.class);
            if (factory.isEmpty()) continue;
            // As the mod list's Config button: the factory builds the mod's screen over this one.
            m_142416_(Button.m_253074_(Component.m_237113_("Mod config: " + modId),
                    b -> f_96541_.m_91152_(factory.get().screenFunction().apply(f_96541_, this)))
                    .m_252987_(right, y, 150, 20).m_253136_());
            y += 24;
        }
        m_142416_(Button.m_253074_(CommonComponents.f_130655_, b -> m_7379_())
                .m_252987_(f_96543_ / 2 - 100, f_96544_ / 6 + 168, 200, 20).m_253136_());
    }

    private Component clouds() {
        return Component.m_237113_("Clouds: " + options.m_92174_());
    }

    /** A slider over whole numbers from min to max, writing to the option as it moves. */
    private static AbstractSliderButton slider(int x, int y, String name, OptionInstance<Integer> option, int min, int max) {
        return new AbstractSliderButton(x, y, 150, 20, Component.m_237119_(),
                (option.m_231551_() - min) / (double) (max - min)) {
            {
                m_5695_();
            }

            private int value() {
                return min + (int) Math.round(f_93577_ * (max - min));
            }

            @Override
            protected void m_5695_() {
                m_93666_(Component.m_237113_(name + ": " + value()));
            }

            @Override
            protected void m_5697_() {
                option.m_231514_(value());
            }
        };
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        graphics.m_280653_(f_96547_, f_96539_, f_96543_ / 2, 15, 0xFFFFFF);
    }

    @Override
    public void m_7379_() {
        options.m_92169_();
        f_96541_.m_91152_(parent);
    }
}
