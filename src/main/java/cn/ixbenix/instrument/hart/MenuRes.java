/*
 * Int constants for menus; MainBaseActivity inflates mainMenu for its options menu.
 */
package cn.ixbenix.instrument.hart;

public final class MenuRes {
    public static final int mainMenu = 2131492865;
    public static final int secondMenu = 2131492867;
}
