/*
 * Holds one static int constant that other code reads by name.
 */
package cn.ixbenix.instrument.hart;

public final class DrawableRes {
    public static final int icon = 2130837504;
}
