package com.veldero.ah2;

/**
 * These public arrays are mutable, and every caller shares the same instances.
 */
public final class StyleableIds {
   
   public static final int[] ATTRS_A = { R.attr.attrA1, R.attr.attrA2, R.attr.attrA3 };
   public static final int[] ATTRS_B = { R.attr.attrB1, R.attr.attrB2 };
   public static final int[] ATTRS_C = { R.attr.attrC1, R.attr.attrC2, R.attr.attrC3,
               R.attr.attrC4 };
}
