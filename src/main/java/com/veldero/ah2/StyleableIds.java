/*
 * Holds three fixed int arrays with three, two and four constant values.
 */
package com.veldero.ah2;

public final class StyleableIds {
   
   public static final int[] ATTRS_A = { 2130771968, 2130771969, 2130771970 };
   public static final int[] ATTRS_B = { 2130771971, 2130771972 };
   public static final int[] ATTRS_C = { 2130771973, 2130771974, 2130771975,
               2130771976 };
}
