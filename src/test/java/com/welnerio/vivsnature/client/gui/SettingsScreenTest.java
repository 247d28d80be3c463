package com.welnerio.vivsnature.client.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.electronwill.nightconfig.toml.TomlParser;
import com.welnerio.vivsnature.NatureConfig;
import com.welnerio.vivsnature.TestClient;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.ContainerObjectSelectionList;
import net.minecraft.client.gui.screens.OptionsScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraftforge.common.ForgeConfigSpec.ConfigValue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWKeyCallback;

/**
 * J2: the settings screen in the running client (320 x 240 window, GUI scale 1), then the rules it
 * rests on. Layout used by the clicks: list rows start at y 36 and are 25 apart, their widgets span
 * x 158 to 308 and are 20 high; Reset and Done sit at y 212, Done from x 164.
 */
class SettingsScreenTest {

    private static Minecraft mc;

    @BeforeAll
    static void start() {
        mc = TestClient.start();
        TestClient.run(2);
    }

    @BeforeEach
    void inGame() {
        mc.m_91152_(null);
    }

    @Test
    void keyOpensScreenSectionEditsAreSavedAndEveryEntranceReturnsWhereItCameFrom() throws Exception {
        key(GLFW.GLFW_KEY_N);
        TestClient.run(1);
        Screen top = assertInstanceOf(NatureConfigScreen.class, mc.f_91080_);
        List<AbstractWidget> rows = widgets(top);
        long sections = NatureConfig.SPEC.getSpec().valueMap().values().stream()
                .filter(UnmodifiableConfig.class::isInstance).count();
        assertEquals(2 + sections, rows.size()); // two quick sliders, then one Open... per section
        assertEquals("0.40 blocks", rows.get(0).getMessage().getString());
        assertEquals("Open...", rows.get(2).getMessage().getString());

        click(233, 96); // row 2: General
        TestClient.run(1); // a frame places the rows' widgets
        List<AbstractWidget> general = widgets(mc.f_91080_);
        assertEquals(List.of("ON", "ON", "ON", "Edit in config file", "Edit in config file", "Edit in config file",
                "ON", "ON", "48 blocks"), general.stream().map(w -> w.getMessage().getString()).toList());
        assertFalse(general.get(3).f_93623_); // lists are only a note
        click(233, 71); // row 1: hideUnreadyChunks
        assertEquals("OFF", general.get(1).getMessage().getString());
        mc.f_91080_.mouseScrolled(233, 100, -4); // 50 down: row 8 now at y 186
        TestClient.run(1);
        click(158 + 4 + 48 / 128.0 * 142, 195); // grassShadowDistance's handle, where 48 of 0..128 sits
        for (int i = 0; i < 3; i++) key(GLFW.GLFW_KEY_RIGHT); // a press is 128/142 of a block
        assertEquals("51 blocks", general.get(8).getMessage().getString());
        click(214, 222); // Done: saved, back to the top page
        assertSame(top, mc.f_91080_);
        CommentedConfig saved = new TomlParser().parse(Files.readString(
                mc.f_91069_.toPath().resolve("config/vivsnature-client.toml")));
        assertEquals(false, saved.get("general.hideUnreadyChunks"));
        assertEquals(51, saved.<Number>get("general.grassShadowDistance").intValue());
        click(214, 222);
        assertNull(mc.f_91080_); // the key opened it over the game

        key(GLFW.GLFW_KEY_ESCAPE);
        Screen options = assertInstanceOf(OptionsScreen.class, mc.f_91080_);
        click(320 - 106 + 50, 16); // the mod's button, top right
        assertInstanceOf(NatureConfigScreen.class, mc.f_91080_);
        key(GLFW.GLFW_KEY_ESCAPE); // closes as Done does
        assertSame(options, mc.f_91080_);
        click(240, 74); // "Mod config: vivsnature", the mod list's way in
        assertInstanceOf(NatureConfigScreen.class, mc.f_91080_);
        click(214, 222);
        assertSame(options, mc.f_91080_);
        key(GLFW.GLFW_KEY_ESCAPE);
    }

    @Test
    void sliderStepAndDecimalsFollowTheRange() {
        // section, key, start, Right presses, then the value and label; a press moves the handle a
        // pixel of its 142 wide track, 1/142 of the range, and the value snaps to min + n * step
        Object[][] cases = {
                {"blades", "bladesPerBlock", 64, 3, 67, "67"}, // whole, span 124: step 1
                {"distance", "maxDistance", 256, 10, 320, "320 blocks"}, // whole, span 992: 16 (1 gives 326)
                {"blades", "colorNoise", 0.75, 3, 0.77, "0.77"}, // span 1: 0.01
                {"shapes", "shapeVariety", 2.0, 3, 2.15, "2.15"}, // span 8: 0.05
                {"water", "visibilityDepth", 12.0, 3, 12.75, "12.75 blocks"}, // span 31.5: 0.25 from 0.5
                {"distance", "fullDensityDistance", 16.0, 3, 19.0, "19 blocks"}, // span 124: 1, no decimals
                {"leaves", "leafMaxDistance", 136.0, 4, 151.0, "151 blocks"}, // span 496: 5 from 16
        };
        for (Object[] c : cases) {
            String section = (String) c[0];
            String key = (String) c[1];
            value(section, key).set(c[2]);
            AbstractWidget slider = page(section).get(row(section, key));
            for (int i = 0; i < (int) c[3]; i++) slider.keyPressed(GLFW.GLFW_KEY_RIGHT, 0, 0);
            assertEquals(c[4], value(section, key).get(), key);
            assertEquals(c[5], slider.getMessage().getString(), key);
        }
    }

    @Test
    void resetRestoresItsOwnPageOrFromTheTopEveryPage() {
        value("blades", "colorNoise").set(0.3);
        value("wind", "strength").set(1.2);
        page("blades");
        footer(0).m_5716_(0, 0);
        assertEquals(0.75, value("blades", "colorNoise").get());
        assertEquals(1.2, value("wind", "strength").get());
        // the page is laid out again, so its slider shows the default
        assertEquals("0.75", widgets(mc.f_91080_).get(row("blades", "colorNoise")).getMessage().getString());
        page(null);
        footer(0).m_5716_(0, 0);
        assertEquals(0.4, value("wind", "strength").get());
    }

    @Test
    void onlyStructuralOptionsApplyChanges() {
        // The sway list has no row (it is edited in the file); a change to it in memory is applied,
        // and the chunks remeshed, by the next structural change only.
        NatureConfig.SWAY_BLACKLIST.set(List.of("minecraft:fern", "test:" + System.nanoTime()));
        int rebuilds = mc.f_91060_.rebuilds;
        List<AbstractWidget> water = page("water");
        water.get(row("water", "reflectScene")).m_5716_(0, 0);
        assertEquals(rebuilds, mc.f_91060_.rebuilds);
        water.get(row("water", "waterEnabled")).m_5716_(0, 0);
        assertEquals(rebuilds + 1, mc.f_91060_.rebuilds);
    }

    /** Presses and lets go of a key through the window's key callback, as GLFW delivers it. */
    private static void key(int key) {
        long window = mc.m_91268_().handle();
        GLFWKeyCallback input = GLFW.glfwSetKeyCallback(window, null);
        GLFW.glfwSetKeyCallback(window, input);
        input.invoke(window, key, 0, GLFW.GLFW_PRESS, 0);
        input.invoke(window, key, 0, GLFW.GLFW_RELEASE, 0);
    }

    /** A left click on the open screen, in GUI units, as the mouse handler passes it on. */
    private static void click(double x, double y) {
        Screen screen = mc.f_91080_;
        screen.mouseClicked(x, y, 0);
        screen.mouseReleased(x, y, 0);
    }

    /** Opens the top page, or a section page over it as its Open... button does; returns its rows' widgets. */
    private static List<AbstractWidget> page(String section) {
        mc.m_91152_(NatureConfigScreen.create(null));
        if (section != null) ((NatureConfigScreen) mc.f_91080_).openSection(section);
        return widgets(mc.f_91080_);
    }

    private static List<AbstractWidget> widgets(Screen screen) {
        List<AbstractWidget> widgets = new ArrayList<>();
        for (var row : ((ContainerObjectSelectionList<?>) screen.children().get(0)).children()) {
            widgets.add((AbstractWidget) row.m_6702_().get(0));
        }
        return widgets;
    }

    /** Reset (0) or Done (1) under the list. */
    private static Button footer(int index) {
        return (Button) mc.f_91080_.children().get(1 + index);
    }

    /** A section page has a row per value, in the spec's order. */
    private static int row(String section, String key) {
        return new ArrayList<>(((UnmodifiableConfig) NatureConfig.SPEC.getSpec().get(section)).valueMap().keySet())
                .indexOf(key);
    }

    @SuppressWarnings("unchecked")
    private static ConfigValue<Object> value(String section, String key) {
        return (ConfigValue<Object>) NatureConfig.SPEC.getValues().get(List.of(section, key));
    }
}
