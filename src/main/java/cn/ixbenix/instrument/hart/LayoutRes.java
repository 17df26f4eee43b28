/*
 * Holds one static int constant that other code reads by name.
 */
package cn.ixbenix.instrument.hart;

public final class LayoutRes {
    public static final int layout = 2130903040;
}
