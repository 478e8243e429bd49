package com.weltario.components.hirayclay;

import androidx.annotation.FloatRange;
import androidx.annotation.IntRange;

/**
 * <配置 类>
 */
public class Config {
    @IntRange(from = 2)
    public int space = 60;                  // living card space
    @FloatRange(from = 0, to = 1)
    public float scaleRatio;
    public int maxStackCount = 3;        // max stack card number
    public int initialStackCount = 0;    // initial stack card number
    @FloatRange(from = 0, to = 1)
    public float secondaryScale;            // the scale ratio of the second card
    public Align align;
    /**
     * The default of 1 is the lower bound of the allowed range.
     */
    @FloatRange(from = 1, to = 2)
    public float parallex = 1;

}
