/*
 * Process-wide, mutable page choice; nothing here resets it after use.
 */
package cn.ixbenix.instrument.hart.ui.fragment;

/**
 * The page a failure handler chose to read next; -1 when none.
 */
public final class PageNavigator {
    public static int targetPage = -1;

    private PageNavigator() {
    }
}
