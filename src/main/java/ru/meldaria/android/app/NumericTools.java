/*
 * Holds one static helper that squares a float by multiplying it by itself.
 */
package ru.meldaria.android.app;

/**
 * Numeric helpers.
 */
public final class NumericTools {

    private NumericTools() {
    }

    public static float sq(float value) {
        return value * value;
    }
}
