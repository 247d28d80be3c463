/*
 * Builds a settings screen from NatureConfig.SPEC. The top page (section null) shows two quick
 * sliders and an open button for each config subsection. A section page shows one row per plain
 * value: a toggle for booleans, a ValueSlider for Double or Integer values, and a disabled note
 * for anything else. Widget callbacks write straight into the ConfigValue objects and call
 * changed, which runs NatureClientEvents.applyStructuralChanges only for keys in STRUCTURAL.
 * Closing saves the spec and switches back to parent, and preview() picks between a narrow shaded
 * panel over the world and a full-width list.
 */
package com.welnerio.vivsnature.client.gui;

import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.welnerio.vivsnature.NatureConfig;
import com.welnerio.vivsnature.client.NatureClientEvents;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.ContainerObjectSelectionList;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.common.ForgeConfigSpec.ConfigValue;
import net.minecraftforge.common.ForgeConfigSpec.ValueSpec;

/**
 * Screen generated from {@link NatureConfig}'s spec. The top page holds a few quick sliders and
 * one button per config section; each section opens as its own page of toggles and sliders.
 * Changes to structural options trigger a rebuild, everything is saved when the screen closes.
 */
public final class NatureConfigScreen extends Screen {

    /**
     * Upper bound for the row width in Rows.m_5759_. A 346-wide panel gives min(310, 346 - 24) =
     * 310.
     */
    private static final int ROW_WIDTH = 310;
    /**
     * Every toggle, slider, open button and note gets this width. Row right-aligns it, so a
     * 310-wide row leaves 160 px for the label.
     */
    private static final int WIDGET_WIDTH = 150;
    /** Translation key prefix for every label, tooltip and button of this screen. */
    private static final String KEYS = "vivsnature.configuration.";

    /** Options whose change needs a structural rebuild. */
    private static final java.util.Set<String> STRUCTURAL = java.util.Set.of(
            "enabled", "grassPlantsAsBlades", "connectedSides", "bushyLeaves",
            "swayPlants", "swayLeaves", "swayBlacklist", "waterEnabled",
            "riverAltitude", "biomeShapes", "grassGrounds", "grassPlants", "tallGrassPlants", "lavaEnabled",
            "blendEnabled", "blendBlocks", "plantTintBlocks", "plantTintStrength", "spillBlocks", "waterTintBlend");

    /** Unit suffixes shown after slider values. */
    private static final java.util.Map<String, String> UNITS = java.util.Map.ofEntries(
            java.util.Map.entry("bladeHeight", " blocks"), java.util.Map.entry("bladeWidthPixels", " px"),
            java.util.Map.entry("shortGrassHeight", " blocks"), java.util.Map.entry("tallGrassHeight", " blocks"),
            java.util.Map.entry("fullDensityDistance", " blocks"), java.util.Map.entry("maxDistance", " blocks"),
            java.util.Map.entry("grassShadowDistance", " blocks"), java.util.Map.entry("directionDegrees", "°"),
            java.util.Map.entry("cardSize", " blocks"), java.util.Map.entry("cardOffset", " blocks"),
            java.util.Map.entry("leafFullDistance", " blocks"), java.util.Map.entry("leafMaxDistance", " blocks"),
            java.util.Map.entry("visibilityDepth", " blocks"), java.util.Map.entry("waveHeight", " blocks"),
            java.util.Map.entry("flowSpeed", " blocks/s"), java.util.Map.entry("riverAltitude", " blocks"),
            java.util.Map.entry("lavaWarp", " px"), java.util.Map.entry("lavaBend", " blocks"), java.util.Map.entry("blendWidth", " blocks"),
            java.util.Map.entry("denoiseFarStart", " blocks"), java.util.Map.entry("endVoidHeight", " blocks"),
            java.util.Map.entry("plantTintDistance", " blocks"), java.util.Map.entry("denoiseRadius", " blocks"),
            java.util.Map.entry("waterTintBlend", " blocks"), java.util.Map.entry("waterSoften", " blocks"),
            java.util.Map.entry("spillWidth", " px"), java.util.Map.entry("spillDistance", " blocks"),
            java.util.Map.entry("blendDistance", " blocks"), java.util.Map.entry("lavaGlowDistance", " blocks"),
            java.util.Map.entry("hazeHeight", " blocks"), java.util.Map.entry("cloudThickness", " blocks"),
            java.util.Map.entry("buildBudgetMs", " ms"));

    /** Width of the settings panel when the world stays visible beside it. */
    private static final int PANEL_WIDTH = 346;
    /** Minimum width left for the world beside the panel before the preview layout is used. */
    private static final int MIN_PREVIEW_WIDTH = 120;
    /**
     * ARGB colour filled over the panel area only in the preview layout, so the world stays
     * visible around it.
     */
    private static final int PANEL_SHADE = 0x80000000;

    /** Space kept free for the title above and the buttons below the list. */
    private static final int HEADER = 32;
    /**
     * The list ends this far above the bottom edge. The 20-high buttons at height - 28 fit inside
     * it with 8 px to spare.
     */
    private static final int FOOTER = 36;

    /**
     * Screen that m_7379_ switches back to. It may be null.
     */
    @javax.annotation.Nullable private final Screen parent;

    /** Config section shown on this page, or null for the top page. */
    @javax.annotation.Nullable private final String section;

    /**
     * Recreated on each m_7856_ call and filled by fill.
     */
    private Rows rows;

    private NatureConfigScreen(@javax.annotation.Nullable Screen parent,
                               @javax.annotation.Nullable String section) {
        // The top page uses the "title" key, and a section page uses its own section key, such as
        // KEYS + "water".
        super(section == null
                ? Component.m_237115_(KEYS + "title")
                : Component.m_237115_(KEYS + section));
        this.parent = parent;
        this.section = section;
    }

    // ── entrances ──────────────────────────────────────────────────────────────

    /** Creates the top page. */
    public static Screen create(@javax.annotation.Nullable Screen parent) {
        // A null section marks the top page in every later branch.
        return new NatureConfigScreen(parent, null);
    }

    /** Opens the top page over the current screen. */
    public static void open() {
        var mc = Minecraft.m_91087_();
        // The screen held in f_91080_ becomes the parent that m_7379_ restores.
        mc.m_91152_(create(mc.f_91080_));
    }

    /** Opens the given section as a sub page; only works from the top page. */
    public boolean openSection(String key) {
        // Section pages cannot nest, and keys whose spec entry is not a subsection are refused
        // with false. The new page takes this screen as parent, so closing it returns here.
        if (section != null
                || !(NatureConfig.SPEC.getSpec().get(key) instanceof UnmodifiableConfig)) {
            return false;
        }
        f_96541_.m_91152_(new NatureConfigScreen(this, key));
        return true;
    }

    // ── layout ─────────────────────────────────────────────────────────────────

    /** The world stays visible beside the panel when one is loaded and the window is wide enough. */
    private boolean preview() {
        // Needs f_96541_ and its f_91073_ to be non-null and a width of at least 346 + 120 = 466
        // px.
        return f_96541_ != null
                && f_96541_.f_91073_ != null
                && f_96543_ >= PANEL_WIDTH + MIN_PREVIEW_WIDTH;
    }

    private int panelWidth() {
        // In the preview layout everything is laid out within 346 px, otherwise across the full
        // width.
        return preview() ? PANEL_WIDTH : f_96543_;
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void m_7856_() {
        int panel = panelWidth();
        // The list spans the panel width, running from HEADER down to FOOTER above the bottom.
        rows = new Rows(f_96541_, panel, f_96544_,
                HEADER, f_96544_ - FOOTER);
        // Both list flags are false in the preview layout and true otherwise.
        rows.m_93488_(!preview());
        rows.m_93496_(!preview());
        // Rows must exist before fill adds to them, and both happen before the list is registered.
        fill();
        m_142416_(rows);

        int bottom = f_96544_ - 28;
        // Both buttons are centred on the panel. Reset covers centre - 104 to centre - 4 and the
        // second covers centre + 4 to centre + 104, leaving an 8 px gap.
        m_142416_(Button.m_253074_(Component.m_237115_(KEYS + "reset"), b -> reset())
                .m_252987_(panel / 2 - 104, bottom, 100, 20).m_253136_());
        // This button goes through m_7379_, so it also saves the config.
        m_142416_(Button.m_253074_(CommonComponents.f_130655_, b -> m_7379_())
                .m_252987_(panel / 2 + 4, bottom, 100, 20).m_253136_());
    }

    private void fill() {
        UnmodifiableConfig spec = NatureConfig.SPEC.getSpec();
        UnmodifiableConfig values = NatureConfig.SPEC.getValues();

        if (section == null) { // top page: quick sliders plus one button per section
            // The quick sliders write to the NatureConfig fields directly but read their ranges
            // from the spec paths blades.bladeHeight and water.visibilityDepth. The casts need
            // both paths to hold a ValueSpec.
            rows.add(slider("bladeHeight", NatureConfig.BLADE_HEIGHT,
                    (ValueSpec) spec.get(java.util.List.of("blades", "bladeHeight"))));
            rows.add(slider("visibilityDepth", NatureConfig.WATER_VISIBILITY,
                    (ValueSpec) spec.get(java.util.List.of("water", "visibilityDepth"))));
            // Only subsection entries get a button, and plain top-level values are skipped. Each
            // lambda captures its own key.
            for (var entry : spec.entrySet()) {
                if (entry.getRawValue() instanceof UnmodifiableConfig) {
                    String key = entry.getKey();
                    Button open = Button.m_253074_(Component.m_237115_(KEYS + "open"),
                                    b -> openSection(key))
                            .m_252780_(WIDGET_WIDTH).m_253136_();
                    rows.add(new Row(label(key), tooltip(key), open));
                }
            }
            return;
        }

        // If the section is missing or is not a subsection in either the spec or the value tree,
        // the page stays empty.
        if (!(spec.get(section) instanceof UnmodifiableConfig sectionSpec)
                || !(values.get(section) instanceof UnmodifiableConfig sectionValues)) {
            return;
        }
        for (var entry : sectionSpec.entrySet()) {
            String key = entry.getKey();
            // Spec and value entries are paired by key, and nested subsections inside a section
            // are skipped here.
            if (!(entry.getRawValue() instanceof ValueSpec valueSpec)
                    || !(sectionValues.get(key) instanceof ConfigValue<?> value)) {
                continue; // only plain values get a row
            }
            Row row = rowFor(key, value, valueSpec);
            if (row != null) {
                rows.add(row);
            }
        }
    }

    /** Builds the widget for one value by its type: toggles for booleans, sliders for numbers,
     *  a disabled note for anything that can only be edited in the file. */
    @javax.annotation.Nullable
    private Row rowFor(String key, ConfigValue<?> value, ValueSpec spec) {
        // The widget type follows the runtime type of the current value, not the spec. A Long, for
        // example, falls through to the note.
        Object now = value.get();
        if (now instanceof Boolean) {
            @SuppressWarnings("unchecked")
            ConfigValue<Boolean> flag = (ConfigValue<Boolean>) value;
            // Each press flips the stored value, relabels the button from the new value, and then
            // reports the change.
            Button toggle = Button.m_253074_(onOff(flag.get()), b -> {
                        flag.set(!flag.get());
                        b.m_93666_(onOff(flag.get()));
                        changed(key);
                    })
                    .m_252780_(WIDGET_WIDTH).m_253136_();
            return new Row(label(key), tooltip(key), toggle);
        }
        if (now instanceof Double || now instanceof Integer) {
            return slider(key, (ConfigValue<? extends Number>) value, spec);
        }
        Button note = Button.m_253074_(Component.m_237115_(KEYS + "in_file"), b -> { })
                .m_252780_(WIDGET_WIDTH).m_253136_();
        // Per the method comment, the note is disabled, so clicking it does nothing.
        note.f_93623_ = false;
        return new Row(label(key), tooltip(key), note);
    }

    @SuppressWarnings("unchecked")
    private Row slider(String key, ConfigValue<? extends Number> value, ValueSpec spec) {
        boolean whole = value.get() instanceof Integer;
        // null when the spec declares no range
        ForgeConfigSpec.Range<? extends Number> range = whole ? spec.<Integer>getRange() : spec.<Double>getRange();
        // Without a declared range, min is 0 and max is twice the current value but at least 1. A
        // current value of 3 gives 0..6, and 0.2 gives 0..1.
        double min = range == null ? 0.0 : range.getMin().doubleValue();
        double max = range == null ? Math.max(1.0, value.get().doubleValue() * 2.0)
                : range.getMax().doubleValue();
        // step size scales with the width of the range
        double span = max - min;
        // Integer steps are 1 up to a span of 256, otherwise 16. Double steps for spans of 1, 8,
        // 30, 100 and 500 are 0.01, 0.05, 0.25, 1 and 5.
        double step;
        if (whole) {
            step = span <= 256 ? 1.0 : 16.0;
        } else {
            step = span <= 2 ? 0.01 : span <= 10 ? 0.05 : span <= 40 ? 0.25 : span <= 200 ? 1.0 : 5.0;
        }
        // Steps below 1 show two decimals, so 0.25 reads "0.25" and a step of 1 reads "3".
        int decimals = step < 1.0 ? 2 : 0;
        String unit = UNITS.getOrDefault(key, "");
        // Formatting with Locale.ROOT always uses a dot, for example "0.50 blocks".
        String format = "%." + decimals + "f";
        // Integer values are rounded rather than truncated, so a slider value of 15.9999 stores
        // 16.
        java.util.function.Consumer<Double> set = next -> {
            if (whole) {
                ((ConfigValue<Integer>) value).set((int) Math.round(next));
            } else {
                ((ConfigValue<Double>) value).set(next);
            }
            changed(key);
        };
        // The settle callback is empty, so each snapped change is written and applied at once
        // through set.
        ValueSlider slider = new ValueSlider(
                WIDGET_WIDTH, 20, min, max, step, value.get().doubleValue(),
                v -> Component.m_237113_(String.format(java.util.Locale.ROOT, format, v) + unit),
                set::accept,
                (from, to) -> { });
        return new Row(label(key), tooltip(key), slider);
    }

    private static Component onOff(boolean on) {
        return on ? CommonComponents.f_130653_ : CommonComponents.f_130654_;
    }

    private static Component label(String key) {
        return Component.m_237115_(KEYS + key);
    }

    @javax.annotation.Nullable
    private static Component tooltip(String key) {
        String id = KEYS + key + ".tooltip";
        // Returns null when no translation exists for the tooltip key, and Row then attaches no
        // tooltip.
        return net.minecraft.client.resources.language.I18n.m_118936_(id)
                ? Component.m_237115_(id) : null;
    }

    /**
     * Other keys are only written to their ConfigValue. The top-page slider key visibilityDepth is
     * not structural.
     */
    private void changed(String key) {
        if (STRUCTURAL.contains(key)) {
            NatureClientEvents.applyStructuralChanges();
        }
    }

    /**
     * The top page resets every section, and a section page resets only its own. Only direct
     * ConfigValue children are reset, not nested subsections.
     */
    private void reset() {
        UnmodifiableConfig values = NatureConfig.SPEC.getValues();
        var sections = new java.util.ArrayList<UnmodifiableConfig>();
        if (section == null) {
            for (var entry : values.entrySet()) {
                if (entry.getRawValue() instanceof UnmodifiableConfig config) {
                    sections.add(config);
                }
            }
        } else if (values.get(section) instanceof UnmodifiableConfig config) {
            sections.add(config);
        }
        for (var config : sections) {
            for (var entry : config.entrySet()) {
                if (entry.getRawValue() instanceof ConfigValue<?> value) {
                    @SuppressWarnings({"rawtypes", "unchecked"})
                    ConfigValue raw = (ConfigValue) value;
                    raw.set(raw.getDefault());
                }
            }
        }
        // Runs even when no structural value differed from its default.
        NatureClientEvents.applyStructuralChanges();
        // Called after the values have been reset.
        m_232761_();
    }

    @Override
    public boolean m_7043_() {
        return false; // keeps the world running behind the screen
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
        // The preview layout shades only the panel strip, and the other layout calls m_280273_
        // across the whole screen.
        if (preview()) {
            graphics.m_280509_(0, 0, PANEL_WIDTH, f_96544_, PANEL_SHADE); // the world stays visible, the panel is shaded over it
        } else {
            m_280273_(graphics);
        }
        super.m_88315_(graphics, mouseX, mouseY, partialTicks);
        // Drawn after super so the title sits above the list, centred on the panel at y 12.
        graphics.m_280653_(f_96547_, f_96539_, panelWidth() / 2, 12, 0xFFFFFF);
    }

    @Override
    public void m_7379_() {
        NatureConfig.SPEC.save(); // writes the config to disk when the screen closes
        // Switches back to parent, which may be null.
        f_96541_.m_91152_(parent);
    }

    /** Scrolling list of setting rows. */
    private final class Rows extends ContainerObjectSelectionList<Row> {

        Rows(Minecraft minecraft, int width, int height, int top, int bottom) {
            // Each row is 25 px high, which holds a 20 px widget.
            super(minecraft, width, height, top, bottom, 25);
        }

        void add(Row row) {
            m_7085_(row);
        }

        @Override
        public int m_5759_() {
            // Keeps 24 px of the list width free, so a narrow list shrinks rows below 310.
            return Math.min(ROW_WIDTH, this.f_93388_ - 24);
        }

        @Override
        protected int m_5756_() {
            // Places the scrollbar 6 px right of the row's right edge. A 346-wide list gives 173 +
            // 155 + 6 = 334.
            return this.f_93388_ / 2 + m_5759_() / 2 + 6;
        }
    }

    /** One setting: its translated label on the left, its widget on the right. */
    private final class Row extends ContainerObjectSelectionList.Entry<Row> {

        private final Component label;
        private final AbstractWidget widget;

        Row(Component label, @Nullable Component tooltip, AbstractWidget widget) {
            this.label = label;
            this.widget = widget;
            if (tooltip != null) {
                // The tooltip belongs to the widget, not the label.
                widget.m_257544_(Tooltip.m_257550_(tooltip));
            }
        }

        @Override
        public void m_6311_(GuiGraphics graphics, int index, int top, int left, int width,
                           int height, int mouseX, int mouseY, boolean hovered, float partialTick) {
            // Label text sits 6 px below the row top, level with the middle of the 20 px widget.
            graphics.m_280430_(NatureConfigScreen.this.f_96547_, label, left, top + 6, 0xFFFFFF);
            // The x position is recomputed every frame to right-align the widget. With left 18 and
            // width 310 the widget starts at 178.
            widget.m_252865_(left + width - widget.m_5711_());
            widget.m_253211_(top);
            widget.m_88315_(graphics, mouseX, mouseY, partialTick);
        }

        @Override
        public List<? extends GuiEventListener> m_6702_() {
            // The widget is the only child that receives input, and the label is just drawn text.
            return List.of(widget);
        }

        @Override
        public List<? extends NarratableEntry> m_142437_() {
            // Narration also covers only the widget.
            return List.of(widget);
        }
    }
}
