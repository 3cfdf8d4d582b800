// Stand-in for YACL's double slider: a click on the left half steps down, on the right half steps up, within the range.
package dev.isxander.yacl3.api.controller;

import dev.isxander.yacl3.api.Option;

public final class DoubleSliderControllerBuilder implements ControllerBuilder<Double> {
    private double min;
    private double max = 1.0;
    private double step = 0.1;

    public static DoubleSliderControllerBuilder create(Option<Double> option) {
        return new DoubleSliderControllerBuilder();
    }

    public DoubleSliderControllerBuilder range(double min, double max) {
        this.min = min;
        this.max = max;
        return this;
    }

    public DoubleSliderControllerBuilder step(double step) {
        this.step = step;
        return this;
    }

    /** The value moved by whole steps, kept in range and on the step grid. */
    public double stepped(double value, int steps) {
        double moved = Math.round((value + steps * step - min) / step) * step + min;
        return Math.max(min, Math.min(max, Math.round(moved * 1e9) / 1e9));
    }
}
