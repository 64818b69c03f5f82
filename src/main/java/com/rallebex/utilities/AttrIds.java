package com.rallebex.utilities;

/**
 * Holds the preference style attribute ids
 */
public final class AttrIds {
    /**
     * Array of supported attribute ids
     */
    public static final int[] attrIds = {2130771968, 2130771969, 2130771970, 2130771971, 2130771972, 2130771973,
            2130771974, 2130771975, 2130771976};
}
