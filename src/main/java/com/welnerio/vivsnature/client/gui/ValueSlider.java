package com.welnerio.vivsnature.client.gui;

import java.util.function.DoubleConsumer;
import java.util.function.DoubleFunction;

import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * A slider over a numeric range that snaps to a step and labels itself with the snapped value.
 *
 * Each change is reported right away; {@link Settled} is called once per gesture
 * (press to release, or a single keyboard change) with the value before and after it.
 */
final class ValueSlider extends AbstractSliderButton {

    private final double min;
    private final double max;
    private final double step;
    private final DoubleFunction<Component> label;
    private final DoubleConsumer onChange;
    private final Settled onSettled;

    private double current;
    private double gestureStart;
    private boolean inGesture;
    /** True while the mouse holds the slider; changes made without a drag settle immediately. */
    private boolean dragging;

    ValueSlider(int width, int height, double min, double max, double step, double initial,
                DoubleFunction<Component> label, DoubleConsumer onChange, Settled onSettled) {
        super(0, 0, width, height, Component.m_237119_(),
                max > min ? Mth.m_14008_((initial - min) / (max - min), 0.0, 1.0) : 0.0);
        this.min = min;
        this.max = max;
        this.step = step;
        this.label = label;
        this.onChange = onChange;
        this.onSettled = onSettled;
        // The super constructor runs before these fields exist, so the label is built here once
        // they are set.
        this.current = initial; // fields must be set before the label is built
        this.m_5695_();
    }

    /** Slider position to value on the step grid, clamped to the range. */
    private double snapped() {
        double raw = min + this.f_93577_ * (max - min);
        // Positions snap to min plus a whole number of steps, so a range starting at 0.3 with step
        // 0.25 lands on 0.55, 0.8 and so on.
        double snapped = min + Math.round((raw - min) / step) * step;
        snapped = Math.round(snapped * 1_000_000.0) / 1_000_000.0; // drop floating-point residue
        // Clamping keeps a last partial step from passing max, such as 1.0 rounding up to 1.05
        // when the step is 0.05 and the range ends at 1.02.
        return Mth.m_14008_(snapped, min, max);
    }

    @Override
    protected void m_5695_() {
        m_93666_(label.apply(snapped()));
    }

    @Override
    protected void m_5697_() {
        double next = snapped();
        // Moves within one step produce no change or callback.
        if (next == current) {
            return; // unchanged after snapping
        }
        if (!inGesture) {
            inGesture = true;
            // The value before the first change is kept so the settled callback spans the whole
            // gesture.
            gestureStart = current;
        }
        current = next;
        onChange.accept(next);
        // Keyboard changes come without a press, so each settles at once.
        if (!dragging) {
            settle();
        }
    }

    /** A mouse gesture stays open while dragging and settles on release. */
    @Override
    public void m_5716_(double mouseX, double mouseY) {
        dragging = true;
        super.m_5716_(mouseX, mouseY);
    }

    @Override
    public void m_7691_(double mouseX, double mouseY) {
        super.m_7691_(mouseX, mouseY);
        dragging = false;
        // Release always settles; a press and release with no change reports nothing because no
        // gesture started.
        settle();
    }

    private void settle() {
        if (inGesture) {
            inGesture = false;
            // A drag that returns to its start value reports nothing.
            if (gestureStart != current) {
                onSettled.accept(gestureStart, current);
            }
        }
    }

    /** Receives the value before and after a finished gesture. */
    interface Settled {
        void accept(double from, double to);
    }
}
