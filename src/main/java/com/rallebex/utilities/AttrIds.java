package com.rallebex.utilities;

import com.rallebex.customnavbar.demo.R;

/**
 * Holds the preference style attribute ids
 */
public final class AttrIds {
    /**
     * Array of supported attribute ids
     */
    public static final int[] attrIds = {R.attr.minValue, R.attr.maxValue, R.attr.interval, R.attr.unitsLeft, R.attr.unitsRight, R.attr.alphaLabel,
            R.attr.redLabel, R.attr.greenLabel, R.attr.blueLabel};
}
