/*
 * Linearly interpolates between two packed ARGB colours, one channel at a time.
 */
package com.weltario.components.magicindicator.buildins;

/**
 * This class provides a static method {@link #eval(float, int, int)} to evaluate argb transformation.
 */
public class ArgbEvaluatorHolder {

    public static int eval(float fraction, int startValue, int endValue) {
        // Shifting and then masking with 0xFF isolates each 8-bit channel, so the sign bit of a
        // high alpha does not leak in.
        int startA = startValue >> 24 & 0xFF;
        int startR = startValue >> 16 & 0xFF;
        int startG = startValue >> 8 & 0xFF;
        int startB = startValue >> 0 & 0xFF;
        int endA = endValue >> 24 & 0xFF;
        int endR = endValue >> 16 & 0xFF;
        int endG = endValue >> 8 & 0xFF;
        int endB = endValue >> 0 & 0xFF;
        // Each channel moves by fraction of its distance, truncated toward zero, so alpha 0 to 255
        // at fraction 0.5 gives 0 + (int) 127.5 = 127.
        return (startA + (int) (fraction * (float) (endA - startA))) << 24 |
                (startR + (int) (fraction * (float) (endR - startR))) << 16 |
                (startG + (int) (fraction * (float) (endG - startG))) << 8 |
                (startB + (int) (fraction * (float) (endB - startB))) << 0;
    }
}
